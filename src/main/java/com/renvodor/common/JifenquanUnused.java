/*
 * Builds one record from an XML-RPC map. The title and finish date are Base64-decoded, while the
 * remaining days and serial number are kept as text.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenquanUnused {
	public String jifenRemainDays;
	public String jifenTitle;
	public String jifenSerialNumber;
	public String jifenFinishDate;

	public JifenquanUnused(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, String> jfmap = (Map) obj;
		try {
			// jifenRemainDays stays a String and is never parsed here. A non-numeric or missing
			// value ("null") therefore passes without a fault.
			this.jifenRemainDays = String.valueOf(jfmap.get("jifenRemainDays"));
			this.jifenTitle = Base64Util.decode(String.valueOf(jfmap.get("jifenTitle")));
			this.jifenSerialNumber = String.valueOf(jfmap.get("jifenSerialNumber"));
			this.jifenFinishDate = Base64Util.decode(String.valueOf(jfmap.get("jifenFinishDate")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}

	}

}
