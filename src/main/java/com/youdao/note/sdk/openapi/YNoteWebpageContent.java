/*
 * Content object of type 5 that holds a page URL and its HTML, each stored in a Bundle under its
 * own key with the object id appended.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

public class YNoteWebpageContent extends YNoteContentObject {

    public static final String YNOTE_CONTENT_WEBPAGE = "com.youdao.note.openapi.content.webpage";
    public static final String YNOTE_CONTENT_WEBPAGE_URL = "com.youdao.note.openapi.content.webpage.url";// url路径
    public static final String YNOTE_CONTENT_WEBPAGE_TEXT = "com.youdao.note.openapi.content.webpage.text";//网页内容
    private String mUrl = null;// url路径
    private String mWebPage = null;// 网页内容，htmlCode

    @Override
    public int getType() {
        return 5;
    }

    /**
     * 设置url路径
     *
     * @param url page's Url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * 读取url路径
     *
     * @return page's Url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置网页内容
     *
     * @param page 网页的htmlCode
     */
    public void setWebpageHtml(String page) {
        mWebPage = page;
    }

    /**
     * 读取网页内容数据
     *
     * @return page.
     */
    public String getWebpageHtml() {
        return mWebPage;
    }

    @Override
    public void fromBundle(Bundle data) {
        // Both keys depend on the id, so the id must be set before this call.
        mUrl = data.getString(YNOTE_CONTENT_WEBPAGE_URL+getId());
        mWebPage = data.getString(YNOTE_CONTENT_WEBPAGE_TEXT+getId());
    }

    @Override
    public void toBundle(Bundle data) {
        // Null fields are left out rather than written, and fromBundle reads them back as null
        // either way.
        if(mUrl!=null) {
            data.putString(YNOTE_CONTENT_WEBPAGE_URL+getId(), mUrl);
        }

        if(mWebPage!=null) {
            data.putString(YNOTE_CONTENT_WEBPAGE_TEXT+getId(), mWebPage);
        }
    }
}
