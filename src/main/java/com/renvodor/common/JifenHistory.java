/*
 * Builds one points-history record from an XML-RPC map. The date and text are Base64-decoded, and
 * the value is kept as raw text.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenHistory {
	public String jifenDate;
	public String jifenText;
	public String jifenValue;

	public JifenHistory(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, Object> jmap = (Map) obj;
		// A missing key turns into the text "null". Any NumberFormatException raised here is
		// reported as XMLRPCFault 500.
		try {
			jifenDate = Base64Util.decode(String.valueOf(jmap.get("jifenDate")));
			jifenText = Base64Util.decode(String.valueOf(jmap.get("jifenText")));
			jifenValue = String.valueOf(jmap.get("jifenValue"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}

	}
}
