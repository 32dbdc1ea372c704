/*
 * Holds a note's title, content id, editable flag and an ordered list of content objects, and
 * flattens them into an Android Bundle and back. addObject numbers each object in insertion order,
 * and each object uses that number as the suffix of its own Bundle keys. toBundle also writes a
 * type key for each index, so that fromBundle can rebuild the right subclass at that index.
 * fromBundle expects a Bundle laid out by toBundle.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class YNoteContent extends IYNoteContent {

    /**
     * 版本一包含独立笔记插入信息
     */
    private static final String YNOTE_CONTENT_VERSION1_CONTENT_TITLE = "com.youdao.note.openapi.content.title";
    private static final String YNOTE_CONTENT_VERSION1_CONTENT_ID = "com.youdao.note.openapi.content.id";
    private static final String YNOTE_CONTENT_VERSION1_CONTENT_YNOTE_EDITABLE = "com.youdao.note.openapi.content.ynote.editable";
    
    private static final String YNOTE_CONTENT_VERSION1_CONTENTOBJECT_NUMBER = "com.youdao.note.openapi.content.object.number";
    private static final String YNOTE_CONTENT_VERSION1_CONTENTOBJECT_TYPE = "com.youdao.note.openapi.content.object.type";
    
    /**
     * getObjects returns this same list instance, so changes made through it show up in toBundle.
     */
    private List<YNoteContentObject> mContentObjects = new ArrayList<YNoteContentObject>();
    /**
     * Next id to hand out and the count written to the Bundle; only addObject and fromBundle
     * change it, and it is never taken from the list size.
     */
    private int mObjectNum = 0;
    private String mTitle = "";//内容标题
    private String mContentId = "";//内容唯一标识
    private boolean mYNoteEditable = true;//是否允许有道云笔记编辑

    /**
     * 插入YNoteContentObject对象，包括YNotePlainTextContent、YNoteHtmlTextContent、YNoteImageContent、YNoteAttachment
     * @param object 插入的内容对象
     * @return is successful
     */
    public synchronized boolean addObject(YNoteContentObject object) {
        boolean success = false;
        try {
                // The id is taken before the add, so the first object gets 0, the second 1, and so
                // on. A null object makes setId throw, the catch swallows it, and the method
                // returns false with the list and the count unchanged.
                object.setId(mObjectNum);
                mContentObjects.add(object);
                ++mObjectNum;
                success = true;
        }
        catch (Exception e) {
        }
        return success;
    }

    /**
     * 取得独立笔记所连接的YNoteContentObject列表
     * @return contentobject.
     */
    public List<YNoteContentObject> getObjects() {
        return mContentObjects;
    }
    
    /**
     * 设置内容标题
     * @param title The title
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * 读取内容标题
     * @return title.
     */
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * 设置内容唯一标识
     * @param id the id
     */
    public void setContentId(String id) {
        this.mContentId = id;
    }

    /**
     * 读取内容唯一标识
     * @return id.
     */
    public String getContentId() {
        return this.mContentId;
    }

    /**
     * 设置是否可以有道云笔记编辑
     * @param editable whether the content is editable
     */
    public void setYNoteEditable(boolean editable) {
        this.mYNoteEditable = editable;
    }

    /**
     * 取得内容是否可以有道云笔记编辑
     * @return The boolean
     */
    public boolean isYNoteEditable() {
        return this.mYNoteEditable;
    }

    /**
     * Get the version of this note
     * @return 版本号
     */
    @Override
    public int getContentVersion() {
        return 1;
    }

    @Override
    public void toBundle(Bundle data) {
        data.putString(YNOTE_CONTENT_VERSION1_CONTENT_TITLE, mTitle);
        data.putString(YNOTE_CONTENT_VERSION1_CONTENT_ID, mContentId);
        data.putBoolean(YNOTE_CONTENT_VERSION1_CONTENT_YNOTE_EDITABLE, mYNoteEditable);
        
        // Position counter for the type keys; the objects' own keys use their ids, so the two
        // match while ids equal list positions, as addObject and fromBundle set them.
        int objectNum = 0;

        data.putInt(YNOTE_CONTENT_VERSION1_CONTENTOBJECT_NUMBER, mObjectNum);
        
        if(mContentObjects!=null) {
            for (YNoteContentObject object : mContentObjects) {
                // Example: a plain-text object followed by an image writes type0 = 1 and type1 =
                // 3, and the objects themselves add plaintext0, imagepath1 and imageuri1.
                data.putInt(YNOTE_CONTENT_VERSION1_CONTENTOBJECT_TYPE+objectNum, object.getType());
                object.toBundle(data);
                ++objectNum;
            }
        }
    }

    @Override
    public void fromBundle(Bundle data) {
        // Bundle getters give null, false or 0 for absent keys, so an empty Bundle yields a null
        // title and id, a non-editable flag and no objects.
        mTitle = data.getString(YNOTE_CONTENT_VERSION1_CONTENT_TITLE);
        mContentId = data.getString(YNOTE_CONTENT_VERSION1_CONTENT_ID);
        mYNoteEditable = data.getBoolean(YNOTE_CONTENT_VERSION1_CONTENT_YNOTE_EDITABLE);

        int objectType = 0;

        mObjectNum = data.getInt(YNOTE_CONTENT_VERSION1_CONTENTOBJECT_NUMBER);
        
        // Rebuilt objects are appended to whatever the list already holds.
        for(int i=0; i<mObjectNum; i++) {
            objectType = data.getInt(YNOTE_CONTENT_VERSION1_CONTENTOBJECT_TYPE+i);
            
            // Each case sets id i before calling fromBundle, so the object reads the keys written
            // for that index; a type with no case, such as 5, adds nothing, though mObjectNum
            // still counts that index.
            switch(objectType) {
            case 1: // 无格式文本
                YNotePlainTextContent planComment = new YNotePlainTextContent();
                planComment.setId(i);
                planComment.fromBundle(data);
                mContentObjects.add(planComment);
                break;
            case 2: // HTML文本
                YNoteHtmlTextContent htmlComment = new YNoteHtmlTextContent();
                htmlComment.setId(i);
                htmlComment.fromBundle(data);
                mContentObjects.add(htmlComment);
                break;
            case 3: // 图片
                YNoteImageContent imageContent = new YNoteImageContent();
                imageContent.setId(i);
                imageContent.fromBundle(data);
                mContentObjects.add(imageContent);
                break;
            case 4: // 附件
                YNoteAttachment fileContent = new YNoteAttachment();
                fileContent.setId(i);
                fileContent.fromBundle(data);
                mContentObjects.add(fileContent);
                break;
            }
        }
    }
}
