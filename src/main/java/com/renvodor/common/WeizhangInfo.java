/*
 * Builds one traffic-violation record from an XML-RPC map value. The time, address and reason
 * fields pass through Base64Util.decode, while the fine and the points are kept as plain strings.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.io.Serializable;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

/**
 * 违章信息
 *
 */
public class WeizhangInfo implements Serializable {
	
	private static final long serialVersionUID = -8224872219084710089L;
	
	/**
	 * 违章时间
	 */
	public String weiTime;
	
	/**
	 * 违章地址
	 */
	public String weiAddress;
	
	/**
	 * 违章事由
	 */
	public String weiAction;
	
	/**
	 * 罚款金额
	 */
	public String weiMoney;
	
	/**
	 * 扣分
	 */
	public String weiMark;
	
	/**
	 * Any input that is not a Map is rejected with fault code 500, the same fault the catch below
	 * raises.
	 */
	public WeizhangInfo(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map<?, ?>)){
			throw new XMLRPCFault("数据格式错误！", 500);
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> weiInfo = (Map<String, Object>)obj;
		
		try {
			this.weiTime = Base64Util.decode(String.valueOf(weiInfo.get("weiTime")));
			this.weiAddress = Base64Util.decode(String.valueOf(weiInfo.get("weiAddress")));
			this.weiAction = Base64Util.decode(String.valueOf(weiInfo.get("weiAction")));
			// Unlike the three fields above, this one is not decoded, and a missing key becomes
			// the text "null" through String.valueOf.
			this.weiMoney = String.valueOf(weiInfo.get("weiMoney"));
			this.weiMark = String.valueOf(weiInfo.get("weiMark"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}
}
