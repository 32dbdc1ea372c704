/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the WeChat open SDK. The WeChat app is
 * not here: the API takes every request, reports it as sent and keeps the last one in sLastReq;
 * registered app ids are kept in sRegisteredAppIds.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** The last request handed to sendReq, for a test to read. */
	public static volatile BaseReq sLastReq;
	/** The app ids handed to registerApp. */
	public static final java.util.Set<String> sRegisteredAppIds = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				sRegisteredAppIds.add(appId);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				sLastReq = req;
				return true;
			}
		};
	}
}
