/*
 * Stand-in for com.youdao.note.sdk.openapi.IYNoteContent of the YNote (Youdao Note) open SDK:
 * base of a note content that is written to and read from a Bundle.
 */
package com.youdao.note.sdk.openapi;

import android.os.Bundle;

public abstract class IYNoteContent {

	public abstract int getContentVersion();

	public abstract void toBundle(Bundle data);

	public abstract void fromBundle(Bundle data);
}
