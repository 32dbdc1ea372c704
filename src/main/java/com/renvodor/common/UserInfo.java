/*
 * Parses a user profile and car record from an XML-RPC map into final fields. Most text fields are
 * Base64-decoded and a few are kept raw. Numbers are parsed, the birthday is parsed as a date, and
 * the avatar is taken as raw bytes. Any number or date failure is rethrown as XMLRPCFault 500.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;
import com.renvodor.util.DateUtil;
import com.renvodor.util.StringUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class UserInfo {
	public final String mCredential = null;

	public final String mSinaWeibo = null;
	public final String mTencentWeibo = null;

	public final String mHardwareSerial = null;
	public final String mYNote = null;

	public final String mNickName;
	public final String mSign;
	public final String mCity;
	public final String mGender;
	public final Date mBirthday;
	public final byte[] mAvatar;

	public final String mCarNo;
	public final String mVIN;
	public final String mEngineNo;
	public final String mBrand;
	public final String mModel; // 对应于车系serial
	public final String mTrim;
	public final float mDisplacement; // disp
	public final String mFuelType; // 燃料类型
	public final float mCapacity; // 油箱容量
	public final float mFuelPrice; // 燃油单价
	public final float mMPG;

	public final int mScore;

	public UserInfo(Object userObject) throws XMLRPCFault {
		// The argument is cast without a type check. A non-Map throws ClassCastException, and null
		// throws NullPointerException at the first get; neither is wrapped in XMLRPCFault.
		Map<String, Object> userMap = (Map) userObject;
		try {
			mNickName = Base64Util.decode(String.valueOf(userMap.get("screenName")));
			mSign = Base64Util.decode(String.valueOf(userMap.get("signature")));
			mCity = Base64Util.decode(String.valueOf(userMap.get("city")));
			mGender = Base64Util.decode(String.valueOf(userMap.get("gender")));
			// A missing birthday, like an empty one, leaves mBirthday null.
			String birthday = userMap.get("birthday") == null ? null : String.valueOf(userMap.get("birthday"));
			if (StringUtil.isEmpty(birthday))
				mBirthday = null;
			else
				mBirthday = DateUtil.mFormatDate.parse(birthday);
			// The avatar value must be a byte[] or absent; an absent one leaves mAvatar null.
			mAvatar = ((byte[]) userMap.get("avatar"));

			mCarNo = Base64Util.decode(String.valueOf(userMap.get("carNo")));
			// VIN, engine number and fuel type are stored without decoding, and an absent key
			// yields the text "null".
			mVIN = String.valueOf(userMap.get("VIN"));
			mEngineNo = String.valueOf(userMap.get("engineNo"));
			mBrand = Base64Util.decode(String.valueOf(userMap.get("carBrand")));
			mModel = Base64Util.decode(String.valueOf(userMap.get("carSerial")));
			mTrim = Base64Util.decode(String.valueOf(userMap.get("carTrim")));
			// Each float must parse, e.g. "1.6" gives 1.6f. A missing key gives "null" and aborts
			// construction.
			mDisplacement = Float.valueOf(String.valueOf(userMap.get("displacement")));

			mFuelType = String.valueOf(userMap.get("fuelType"));
			mCapacity = Float.valueOf(String.valueOf(userMap.get("fuelTankCapacity")));
			mFuelPrice = Float.valueOf(String.valueOf(userMap.get("fuelPrice")));

			mMPG = Float.valueOf(String.valueOf(userMap.get("MPG")));
			// driveScore must be whole-number text: "85" works, but "85.0" throws and becomes
			// XMLRPCFault.
			mScore = Integer.valueOf(String.valueOf(userMap.get("driveScore")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		} catch (ParseException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}
}
