/*
 * Reads update details from an XML-RPC map of strings: version name and URL as sent, release
 * message Base64-decoded, and an integer version code.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.io.Serializable;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class Version implements Serializable {
	private static final long serialVersionUID = 4533807746954082593L;

	public final String mVersion;
	public final int mVersionCode;
	public final String mUrl;
	public final String mUpdate;

	public Version(Object versionObject) throws XMLRPCFault {
		Map<String, String> versionMap = (Map) versionObject;
		mVersion = versionMap.get("version");

		int versionCode = 0;
		try {
			// A missing key passes null, which Integer.valueOf also rejects with
			// NumberFormatException, so it too yields 0.
			versionCode = Integer.valueOf(versionMap.get("versionCode"));
		} catch (NumberFormatException ne) {
			// 无效的版本号按0处理
		}
		mVersionCode = versionCode;

		mUrl = versionMap.get("url");
		mUpdate = Base64Util.decode(versionMap.get("message"));
	}
}
