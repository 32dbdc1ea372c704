/*
 * Backend stand-in (see Backend): the account methods of the cloud server (log in, register with an SMS code,
 * find a password, log out, device token) and the CRM server's mobile.login, which answers the user struct.
 */
package com.renvodor.standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.renvodor.standin.Backend.User;

public class AccountMethods {

	/** The demo account that res/values/settings.xml names (demo_mobile, demo_password). */
	public static final String DEMO_MOBILE = "13800000000";
	public static final String DEMO_PASSWORD = "123456";

	private static final SecureRandom RANDOM = new SecureRandom();

	static void install(final Backend backend) {
		final Map<String, String> smsCodes = backend.shared("smsCodes", new HashMap<String, String>());
		seed(backend.newUser(DEMO_MOBILE, DEMO_PASSWORD), "演示用户");

		backend.add("mobile.login_by_mobile", (user, p) -> {
			User found = backend.findUser(String.valueOf(p[0]));
			if (found == null || !found.mPassword.equals(String.valueOf(p[1]))) {
				throw Backend.fault(401, "手机号或密码错误");
			}
			found.mData.put("gexinID", p.length > 2 ? p[2] : "");
			return session(backend, found);
		});
		backend.add("mobile.request_sms_auth", (user, p) -> {
			String mobile = String.valueOf(p[0]);
			if (backend.findUser(mobile) != null) {
				throw Backend.fault(409, "该手机号已注册");
			}
			String code = String.valueOf(100000 + RANDOM.nextInt(900000));
			smsCodes.put(mobile, code);
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("authCode", code);
			return answer;
		});
		backend.add("mobile.register_by_mobile", (user, p) -> {
			String mobile = String.valueOf(p[0]);
			String code = smsCodes.get(mobile);
			if (code == null || !code.equals(String.valueOf(p[2]))) {
				throw Backend.fault(403, "验证码错误");
			}
			if (backend.findUser(mobile) != null) {
				throw Backend.fault(409, "该手机号已注册");
			}
			smsCodes.remove(mobile);
			User created = backend.newUser(mobile, String.valueOf(p[1]));
			seed(created, mobile);
			created.mData.put("gexinID", p.length > 3 ? p[3] : "");
			return session(backend, created);
		});
		backend.add("mobile.find_password", (user, p) -> {
			User found = backend.findUser(String.valueOf(p[0]));
			if (found == null) {
				throw Backend.fault(404, "该手机号未注册");
			}
			return Backend.b64("密码已通过短信发送到 " + found.mMobile);
		});
		backend.add("mobile.logout", (user, p) -> {
			backend.mSession = null;
			return Boolean.TRUE;
		});
		backend.add("mobile.update_device_token", (user, p) -> {
			if (user != null) {
				user.mData.put("gexinID", p[0]);
			}
			return Boolean.TRUE;
		});
		backend.add("mobile.login", (user, p) -> {
			if (user == null) {
				throw Backend.fault(401, "请先登录");
			}
			return userStruct(user);
		});
	}

	/** The cloud's login answer: where the user's CRM server is, and who the user is. */
	static Map<String, Object> session(Backend backend, User user) {
		backend.mSession = user;
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("CRMAddress", user.crmAddress());
		answer.put("UID", String.valueOf(user.mId));
		answer.put("account", user.mMobile);
		answer.put("accessToken", UUID.randomUUID().toString());
		answer.put("SN", String.valueOf(user.mData.containsKey("SN") ? user.mData.get("SN") : ""));
		answer.put("YNoteID", String.valueOf(user.mData.containsKey("YNoteID") ? user.mData.get("YNoteID") : ""));
		return answer;
	}

	/** The user struct of mobile.login, with the events gathered since the last answer. */
	public static Map<String, Object> userStruct(User user) {
		Map<String, Object> answer = new HashMap<String, Object>(user.mProfile);
		answer.put("event", takeEvent(user));
		return answer;
	}

	/** Hands out and clears what the user earned since the last answer ("jifen", "huizhang"). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> takeEvent(User user) {
		Map<String, Object> event = (Map<String, Object>) user.mData.remove("event");
		return event == null ? new HashMap<String, Object>() : event;
	}

	public static void seed(User user, String name) {
		Map<String, Object> profile = user.mProfile;
		profile.put("screenName", Backend.b64(name));
		profile.put("signature", Backend.b64(""));
		profile.put("city", Backend.b64(""));
		profile.put("gender", Backend.b64("男"));
		profile.put("birthday", "");
		profile.put("carNo", Backend.b64(""));
		profile.put("VIN", "");
		profile.put("engineNo", "");
		profile.put("carBrand", Backend.b64(""));
		profile.put("carSerial", Backend.b64(""));
		profile.put("carTrim", Backend.b64(""));
		profile.put("displacement", "0");
		profile.put("fuelType", "93");
		profile.put("fuelTankCapacity", "0");
		profile.put("fuelPrice", "7.5");
		profile.put("MPG", "0");
		profile.put("driveScore", "0");
	}
}
