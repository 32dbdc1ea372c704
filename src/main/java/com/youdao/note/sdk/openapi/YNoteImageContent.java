/*
 * Content object of type 3 for an image, given by a Uri, a local path or both. The Uri is kept in
 * string form so that toBundle and fromBundle can store it beside the path, each under a key
 * suffixed with the object id.
 */
package com.youdao.note.sdk.openapi;

import android.net.Uri;
import android.os.Bundle;

public class YNoteImageContent extends YNoteContentObject {

    /**
     * 包含图片信息
     */
    public static final String YNOTE_CONTENT_IMAGE_PATH = "com.youdao.note.openapi.content.imagepath";
    public static final String YNOTE_CONTENT_IMAGE_URI = "com.youdao.note.openapi.content.imageuri";

    private String mUri;
    private String mPath;

    public YNoteImageContent() {

    }

    public YNoteImageContent(Uri image, String imagePath) {
        setUri(image);
        mPath = imagePath;
    }

    public YNoteImageContent(Uri imageuri) {
        setUri(imageuri);
    }

    public YNoteImageContent(String imagePath) {
        mPath = imagePath;
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     * 设置插入图片Uri地址
     *
     * @param image Uri of image
     */
    public void setUri(Uri image) {
        // A null Uri is ignored, and any earlier value stays in place.
        if(image!=null) {
            mUri = image.toString();
        }
    }

    /**
     * 读取Uri地址
     *
     * @return uri of image
     */
    public Uri getUri() {
        // Parses the stored string on each call, so every call returns a new Uri; returns null
        // when no Uri was set.
        return mUri==null ? null : Uri.parse(mUri);
    }

    /**
     * 设置插入图片本地地址
     *
     * @param image path of image
     */
    public void setPath(String image) {
        mPath = image;
    }

    /**
     * 读取图片插入地址
     *
     * @return path of image
     */
    public String getPath() {
        return mPath;
    }

    @Override
    public void fromBundle(Bundle data) {
        // Either key may be absent, and the matching field is then null.
        mPath = data.getString(YNOTE_CONTENT_IMAGE_PATH + getId());
        mUri = data.getString(YNOTE_CONTENT_IMAGE_URI + getId());
    }

    @Override
    public void toBundle(Bundle data) {
        data.putString(YNOTE_CONTENT_IMAGE_PATH + getId(), mPath);
        data.putString(YNOTE_CONTENT_IMAGE_URI + getId(), mUri);
    }

}
