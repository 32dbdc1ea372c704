/*
 * Stand-in for com.youdao.note.sdk.openapi.YNoteAPIFactory of the YNote (Youdao Note) open SDK.
 * The YNote app is not here: registering an app key only records it for this process.
 */
package com.youdao.note.sdk.openapi;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class YNoteAPIFactory {

	private static final Set<String> sRegisteredKeys = Collections.synchronizedSet(new HashSet<String>());

	public static IYNoteAPI getYNoteAPI(Context context, final String appKey) {
		return new IYNoteAPI() {
			@Override
			public boolean isRegistered() {
				return sRegisteredKeys.contains(appKey);
			}

			@Override
			public boolean registerApp() {
				sRegisteredKeys.add(appKey);
				return true;
			}
		};
	}
}
