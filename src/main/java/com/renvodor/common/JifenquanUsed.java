/*
 * Builds one record from an XML-RPC map, Base64-decoding the title and used date and keeping the
 * serial number as sent.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenquanUsed {
	public String jifenTitle;
	public String jifenSerialNumber;
	public String jifenUsedDate;

	public JifenquanUsed(Object obj) throws XMLRPCFault {
		// Only a Map is accepted. Anything else, including null, throws XMLRPCFault 500 before any
		// field is set.
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, String> jfmap = (Map) obj;
		try {
			this.jifenTitle = Base64Util.decode(String.valueOf(jfmap.get("jifenTitle")));
			this.jifenSerialNumber = String.valueOf(jfmap.get("jifenSerialNumber"));
			this.jifenUsedDate = Base64Util.decode(String.valueOf(jfmap.get("jifenUsedDate")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}

	}

}
