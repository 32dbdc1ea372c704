/*
 * Builds one content entry from an XML-RPC map: title and note go through Base64Util.decode,
 * template and flag are parsed as ints, and the rest stay raw text. Non-map input or bad int text
 * becomes an XMLRPCFault with code 500.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class JifenContent
{
	public int template;
	public String title;
	public String note;
	public String coin;
	public String thumbUrl;
	public String url;
	public int flag;

	public JifenContent(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map)) {
			throw new XMLRPCFault("数据格式错误！", 500);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) obj;

		try {
			template = Integer.parseInt(String.valueOf(map.get("template")));
			title = Base64Util.decode(String.valueOf(map.get("title")));
			note = Base64Util.decode(String.valueOf(map.get("note")));
			// coin is not parsed, so any text is accepted, including "null" for a missing key.
			coin = String.valueOf(map.get("coin"));
			thumbUrl = String.valueOf(map.get("thumbUrl"));
			url = String.valueOf(map.get("url"));
			flag = Integer.parseInt(String.valueOf(map.get("flag")));
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}
}
