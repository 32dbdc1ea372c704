/*
 * Content object of type 1 that holds plain text, written to and read from a Bundle under the
 * plain-text key suffixed with the object id.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

public class YNotePlainTextContent extends YNoteContentObject {

    public static final String YNOTE_CONTENT_PLAINTEXT = "com.youdao.note.openapi.content.plaintext";

    private String mText;

    public YNotePlainTextContent() {

    }

    public YNotePlainTextContent(String plaintext) {
        mText = plaintext;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * 设置无格式文本
     *
     * @param plainText plain text
     */
    public void setPlainText(String plainText) {
        this.mText = plainText;
    }

    /**
     * 读取无格式文本
     *
     * @return plain text
     */
    public String getPlainText() {
        return mText;
    }

    @Override
    public void fromBundle(Bundle data) {
        // Reads the key for the id set beforehand; if no such key exists, the text becomes null.
        mText = data.getString(YNOTE_CONTENT_PLAINTEXT + getId());
    }

    @Override
    public void toBundle(Bundle data) {
        data.putString(YNOTE_CONTENT_PLAINTEXT+getId(), mText);
    }

}
