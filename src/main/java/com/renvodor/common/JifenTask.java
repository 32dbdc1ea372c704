/*
 * Builds one task from an XML-RPC map. The title is Base64-decoded, the value and target stay raw
 * text, and flag and daily become ints.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenTask {
	public String jifenTitle;
	public String jifenValue;
	public String jifenTarget;
	public int flag;
	public int daily;

	public JifenTask(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, Object> jmap = (Map) obj;
		try {
			jifenTitle = Base64Util.decode(String.valueOf(jmap.get("jifenTitle")));
			jifenValue = String.valueOf(jmap.get("jifenValue"));
			jifenTarget = String.valueOf(jmap.get("jifenTarget"));
			// flag and daily must be integer text, e.g. "1". A missing key gives "null", which
			// parseInt rejects, and the catch turns that into XMLRPCFault 500.
			flag = Integer.parseInt(String.valueOf(jmap.get("flag")));
			daily = Integer.parseInt(String.valueOf(jmap.get("daily")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}

	}
}
