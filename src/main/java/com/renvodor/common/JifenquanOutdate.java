/*
 * Builds one record from an XML-RPC map, Base64-decoding the title and finish date and keeping the
 * serial number as sent. A non-Map argument throws XMLRPCFault 500.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenquanOutdate {
	public String jifenTitle;
	public String jifenSerialNumber;
	public String jifenFinishDate;

	public JifenquanOutdate(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, String> jfmap = (Map) obj;
		try {
			this.jifenTitle = Base64Util.decode(String.valueOf(jfmap.get("jifenTitle")));
			// The serial number is not decoded, so it is stored exactly as the server's text.
			this.jifenSerialNumber = String.valueOf(jfmap.get("jifenSerialNumber"));
			this.jifenFinishDate = Base64Util.decode(String.valueOf(jfmap.get("jifenFinishDate")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}

	}
}
