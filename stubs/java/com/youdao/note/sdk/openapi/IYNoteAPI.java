/*
 * Stand-in for com.youdao.note.sdk.openapi.IYNoteAPI of the YNote (Youdao Note) open SDK.
 */
package com.youdao.note.sdk.openapi;

public interface IYNoteAPI {
	boolean isRegistered();

	boolean registerApp();
}
