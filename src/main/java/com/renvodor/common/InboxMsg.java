/*
 * Builds one inbox message from an XML-RPC map: title and content go through Base64Util.decode,
 * time and url stay raw text, and the read flag is parsed as an int. Non-map input or a bad flag
 * becomes an XMLRPCFault with code 500.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class InboxMsg
{
	public String messageTitle;
	public String messageTime;
	public String messageContent;
	public String messageUrl;
	public int messageIsRead;

	public InboxMsg(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map)) {
			throw new XMLRPCFault("数据格式错误！", 500);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) obj;

		try {
			messageTitle = Base64Util.decode(String.valueOf(map.get("messageTitle")));
			messageTime = String.valueOf(map.get("messageTime"));
			messageContent = Base64Util.decode(String.valueOf(map.get("messageContent")));
			messageUrl = String.valueOf(map.get("messageUrl"));
			// Needs integer text: "1" gives 1, while "true" or a missing key throws and becomes a
			// fault.
			messageIsRead = Integer.parseInt(String.valueOf(map.get("messageIsRead")));
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}
}
