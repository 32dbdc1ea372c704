/*
 * Builds one user entry from an XML-RPC map: index as int, score as float, nickname and city
 * Base64-decoded, and photo URL kept as sent.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class PaimingUser {
	public int userIndex;
	public String userPhotoUrl;
	public String userNickName;
	public String userCity;
	public float userScore;

	public PaimingUser(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, Object> paimingUserMap = (Map) obj;
		try {
			// userIndex must be whole-number text ("3", not "3.0"), and userScore must be float
			// text ("98.5"). Otherwise, or if either key is missing, XMLRPCFault 500 is thrown.
			userIndex = Integer.parseInt(String.valueOf(paimingUserMap.get("userIndex")));
			userPhotoUrl = String.valueOf(paimingUserMap.get("userPhotoUrl"));
			userNickName = Base64Util.decode(String.valueOf(paimingUserMap.get("userNickName")));
			userCity = Base64Util.decode(String.valueOf(paimingUserMap.get("userCity")));
			userScore = Float.parseFloat(String.valueOf(paimingUserMap.get("userScore")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}
}
