/*
 * Builds one record from an XML-RPC map. The title and state are Base64-decoded, while the serial
 * number and URL are kept as sent.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenquanChoujiang {
	public String choujiangTitle;
	public String choujiangSerialNumber;
	public String choujiangState;
	public String choujiangUrl;

	public JifenquanChoujiang(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, String> jfmap = (Map) obj;
		// Absent keys are not rejected here: String.valueOf turns them into the text "null". Only
		// a NumberFormatException inside this block becomes XMLRPCFault 500.
		try {
			this.choujiangTitle = Base64Util.decode(String.valueOf(jfmap.get("choujiangTitle")));
			this.choujiangSerialNumber = String.valueOf(jfmap.get("choujiangSerialNumber"));
			this.choujiangState = Base64Util.decode(String.valueOf(jfmap.get("choujiangState")));
			this.choujiangUrl = String.valueOf(jfmap.get("choujiangUrl"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}

}
