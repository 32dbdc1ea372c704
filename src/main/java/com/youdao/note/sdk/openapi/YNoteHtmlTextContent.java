/*
 * Content object of type 2 that holds one HTML string, stored in a Bundle under the html-text key
 * with the object id appended, so several objects can share one Bundle.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

public class YNoteHtmlTextContent extends YNoteContentObject {
    
    public static final String YNOTE_CONTENT_HTML_TEXT = "com.youdao.note.openapi.content.htmltext";
    
    private String mText;
    
    public YNoteHtmlTextContent() {
    	
    }
    
    public YNoteHtmlTextContent(String htmltext) {
        mText = htmltext;
    }
    
    @Override
    public int getType() {
        return 2;
    }
    
    /**
     * 设置HTML文本
     *
     * @param htmltext html text
     */
    public void setHtmlText(String htmltext) {
    	mText = htmltext;
    }
    
    /**
     * 读取HTML文本
     *
     * @return html text.
     */
    public String getHtmlText() {
        return mText;
    }
    
	@Override
    public void fromBundle(Bundle data) {
        // The id must be set before this call; if the key is absent, the text becomes null.
        mText = data.getString(YNOTE_CONTENT_HTML_TEXT + getId());
    }

    @Override
    public void toBundle(Bundle data) {
        data.putString(YNOTE_CONTENT_HTML_TEXT+getId(), mText);
    }

}
