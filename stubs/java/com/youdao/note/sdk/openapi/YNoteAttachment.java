/*
 * Stand-in for com.youdao.note.sdk.openapi.YNoteAttachment of the YNote (Youdao Note) open SDK:
 * an attached file (type 4), kept by its local path.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

public class YNoteAttachment extends YNoteContentObject {

	private static final String YNOTE_CONTENT_ATTACHMENT_PATH = "com.youdao.note.openapi.content.attachmentpath";

	private String mPath;

	public YNoteAttachment() {
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public void toBundle(Bundle data) {
		data.putString(YNOTE_CONTENT_ATTACHMENT_PATH + getId(), mPath);
	}

	@Override
	public void fromBundle(Bundle data) {
		mPath = data.getString(YNOTE_CONTENT_ATTACHMENT_PATH + getId());
	}
}
