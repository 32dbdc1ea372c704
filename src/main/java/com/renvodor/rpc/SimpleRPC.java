/*
 * Turns typed client calls into remote procedure requests. Each public wrapper formats its
 * arguments as strings, Base64 text, formatted dates or raw bytes. It then passes them, with a
 * method id, to call. call looks the id up in a static table of RPCMethod descriptors and hands
 * the descriptor plus arguments to the inherited myCall. The static block fills that table once
 * and then creates the shared instance that getInstance returns. Local rejections go to the single
 * callback held in the inherited mCallback, so whatever callback is set when call runs receives
 * them.
 */
package com.renvodor.rpc;

import android.util.SparseArray;

import com.renvodor.entity.AppUser;
import com.renvodor.entity.Platform;
import com.renvodor.util.Base64Util;
import com.renvodor.util.DateUtil;
import com.renvodor.util.StringUtil;

import java.util.Date;

import org.xmlrpc.android.XMLRPCFault;

/**
 * Relies on AsyncRPC for the mCallback field, the myCall transport and the SERVER_CLOUD constant
 * used in the table.
 */
public class SimpleRPC extends AsyncRPC {
	/**
	 * Shared instance. It is assigned at the end of the static block, after mRPCMethodArray is
	 * filled.
	 */
	private static SimpleRPC mSimpleRPC;

	/**
	 * Request kinds stored in each RPCMethod. call compares only against TYPE_COMMIT, and only for
	 * the demo check.
	 */
	public static final int TYPE_COMMIT = 1;
	public static final int TYPE_QUERY = 2;
	public static final int TYPE_REQUEST = 3;

	/**
	 * Method ids are keys into mRPCMethodArray, not array positions, so the gap between 40 and 101
	 * does no harm. A new id needs a table entry, or call reports a 404 fault instead of sending.
	 */
	public static final int METHOD_LOGIN_BY_MOBILE = 0;
	public static final int METHOD_LOGOUT = 1;
	public static final int METHOD_FIND_PASSWORD = 2;

	public static final int METHOD_QUERY_CAR_STATE = 3;
	public static final int METHOD_QUERY_TRIP_BY_DATE = 4;
	public static final int METHOD_QUERY_MONTH_REPORT = 5;
	public static final int METHOD_QUERY_REMIND_INFO = 6;

	public static final int METHOD_CHECK_VERSION = 7;
	public static final int METHOD_BIND_HARDWARE = 8;

	public static final int METHOD_COMMIT_REMIND_INFO = 9;
	public static final int METHOD_COMMIT_MILEAGE = 10;

	public static final int METHOD_QUERY_MAINTAIN = 11;
	public static final int METHOD_OBD_QUERY_DTC = 12;

	public static final int METHOD_QUERY_MONTHLY_CHECK = 13;
	public static final int METHOD_COMMIT_MONTHLY_CHECK = 14;

	public static final int METHOD_OBD_COMMIT_TRIP = 15;

	public static final int METHOD_REQUEST_SMS_AUTH = 16;

	public static final int METHOD_REGISTER_BY_MOBILE = 17;

	public static final int METHOD_COMMIT_USER = 18;
	public static final int METHOD_QUERY_CARSERIAL = 19;
	public static final int METHOD_COMMIT_CAR = 20;

	public static final int METHOD_QUERY_WEIZHANG_CITY = 21;
	public static final int METHOD_QUERY_WEIZHANG = 22;
	public static final int METHOD_QUERY_WEEK_REVIEW = 23;

	public static final int METHOD_QUERY_CAR_COST = 24;
	public static final int METHOD_QUERY_COST_LIST = 25;
	public static final int METHOD_COMMIT_CAR_COST = 26;

	public static final int METHOD_QUERY_USER_STATE = 27;
	public static final int METHOD_QUERY_HUIZHANG = 28;
	public static final int METHOD_QUERY_JIFEN_MALL = 29;
	public static final int METHOD_QUERY_JIFEN_HISTORY = 30;
	public static final int METHOD_QUERY_JIFEN_TASK = 31;
	public static final int METHOD_QUERY_UNUSED_JIFENQUAN = 32;
	public static final int METHOD_QUERY_USED_JIFENQUAN = 33;
	public static final int METHOD_QUERY_OUTDATE_JIFENQUAN = 34;
	public static final int METHOD_QUERY_CHOUJIANGQUAN = 35;

	public static final int METHOD_QUERY_PAIMING = 36;
	public static final int METHOD_QUERY_INBOX = 37;

	public static final int METHOD_QIANDAO = 38;
	public static final int METHOD_REGISTER_TUIJIAN_ACCOUNT = 39;
	public static final int METHOD_SHARE = 40;

	/**
	 * These three ids have table entries but no wrapper here. call is protected, so only this
	 * class, subclasses or the package can send them.
	 */
	public static final int METHOD_YNOTE_REGISTER = 101;
	public static final int METHOD_YNOTE_LOGIN = 102;
	public static final int METHOD_YNOTE_BIND = 103;

	/**
	 * Lookup table from method id to descriptor, filled once in the static block. It is public and
	 * mutable, so an entry replaced or removed elsewhere changes what call sends for that id.
	 */
	public static final SparseArray<RPCMethod> mRPCMethodArray = new SparseArray<RPCMethod>();

	private SimpleRPC() {
	}

	/**
	 * Class initialization already runs the static block that assigns mSimpleRPC, so by the time
	 * this runs the check normally finds that instance and returns it.
	 */
	public static SimpleRPC getInstance() {
		if (mSimpleRPC == null) {
			mSimpleRPC = new SimpleRPC();
		}
		return mSimpleRPC;
	}

	/**
	 * Replaces the callback for every user of the shared instance and returns this for chaining,
	 * e.g. getInstance().setCallBack(cb).queryInbox(1, 20).
	 */
	public SimpleRPC setCallBack(SimpleRPCCallback callback) {
		mCallback = callback;
		return this;
	}

	/**
	 * Checks the id and the demo state, then packs the descriptor and the arguments into one array
	 * for myCall.
	 */
	protected void call(int methodID, Object... params) {
		Object[] objs;

		// the first slot is reserved for the method descriptor
		if (params == null) {
			// params is null only if a caller passes a null array explicitly. A call with no
			// arguments gives an empty array, takes the other branch and also yields length 1.
			objs = new Object[1];
		} else {
			// Arguments shift up by one, e.g. login("a", "b", id) yields [descriptor, "a", "b",
			// id] of length 4.
			objs = new Object[1 + params.length];

			int i = 0;
			for (Object obj : params) {
				objs[i + 1] = obj;
				++i;
			}
		}

		// An id with no entry yields null, as SparseArray.get does for a missing key.
		RPCMethod method = mRPCMethodArray.get(methodID);
		if (method == null) {
			if (mCallback != null) {
				// On either local rejection the callback gets onResponse and then RPCFault, and
				// nothing reaches myCall. With no callback set, the rejection is silent.
				mCallback.onResponse();
				mCallback.RPCFault(new XMLRPCFault("未找到该方法", 404));
			}
			return;
		} else if (AppUser.mIsDemo && method.mNeedAuth
				&& method.mType == TYPE_COMMIT) {
			// Demo accounts are stopped only for entries that are both TYPE_COMMIT and
			// auth-flagged: bind hardware and the remind info, mileage, monthly check, user and
			// car commits. commitCarCost is registered as TYPE_QUERY and so is not blocked.
			if (mCallback != null) {
				mCallback.onResponse();
				mCallback.RPCFault(new XMLRPCFault("Demo账号无法执行该操作", 403));
			}
			return;
		}

		// The descriptor is stored only after both checks pass, so a rejected call leaves no
		// request behind.
		objs[0] = method;
		myCall(objs);
	}

	/**
	 * Appends AppUser.mGexinID as read at call time. registerByMobile does the same.
	 */
	public void login(String username, String password) {
		this.call(METHOD_LOGIN_BY_MOBILE, username, password,
				AppUser.mGexinID);
	}

	public void logout() {
		this.call(METHOD_LOGOUT);
	}

	/**
	 * Appends Platform.mDeviceToken as read when called, as requestSmsAuth does.
	 */
	public void findPassword(String mobile) {
		this.call(METHOD_FIND_PASSWORD, mobile, Platform.mDeviceToken);
	}

	public void queryCarState() {
		this.call(METHOD_QUERY_CAR_STATE);
	}

	public void queryTripByDate(String date) {
		this.call(METHOD_QUERY_TRIP_BY_DATE, date);
	}

	/**
	 * DateUtil.mFormatMonth reduces the date to a month string before sending.
	 */
	public void queryMonthReport(Date date) {
		this.call(METHOD_QUERY_MONTH_REPORT, DateUtil.mFormatMonth.format(date));
	}

	public void queryRemindInfo() {
		this.call(METHOD_QUERY_REMIND_INFO);
	}

	public void checkVersion() {
		this.call(METHOD_CHECK_VERSION);
	}

	public void bindHardware(String serial) {
		this.call(METHOD_BIND_HARDWARE, serial);
	}

	/**
	 * The number is sent as a decimal string, e.g. 1 becomes "1". A null checkDate sends one
	 * argument instead of two.
	 */
	public void commitRemindInfo(int checkInsurance, Date checkDate) {
		if (checkDate == null) {
			this.call(METHOD_COMMIT_REMIND_INFO,
					String.valueOf(checkInsurance));
		} else {
			this.call(METHOD_COMMIT_REMIND_INFO,
					String.valueOf(checkInsurance),
					DateUtil.mFormatDate.format(checkDate));
		}
	}

	public void commitMileage(int mileage, float oil, Date oilTime) {
		// Without an oil time, the request carries only the mileage, as for commitRemindInfo.
		if (oilTime == null) {
			this.call(METHOD_COMMIT_MILEAGE, String.valueOf(mileage));
		} else {
			// With an oil time, all three values go as strings. For example, 12000 and 6.5f become
			// "12000" and "6.5", followed by the date formatted by mFormatDate.
			this.call(METHOD_COMMIT_MILEAGE, String.valueOf(mileage),
					String.valueOf(oil), DateUtil.mFormatDate.format(oilTime));
		}
	}

	public void queryMaintain() {
		this.call(METHOD_QUERY_MAINTAIN);
	}

	/**
	 * A null array still sends one argument, the empty string, so the request always carries one
	 * parameter. Otherwise StringUtil.implode joins the codes with a comma.
	 */
	public void queryDTC(String[] dtcs) {
		if (dtcs == null) {
			this.call(METHOD_OBD_QUERY_DTC, "");
		} else {
			this.call(METHOD_OBD_QUERY_DTC, StringUtil.implode(dtcs, ","));
		}
	}

	public void queryMonthlyCheck() {
		this.call(METHOD_QUERY_MONTHLY_CHECK);
	}

	public void commitMonthlyCheck() {
		this.call(METHOD_COMMIT_MONTHLY_CHECK);
	}

	public void requestSmsAuth(String phoneNum) {
		this.call(METHOD_REQUEST_SMS_AUTH, phoneNum, Platform.mDeviceToken);
	}

	public void registerByMobile(String phoneNum, String password, String code) {
		this.call(METHOD_REGISTER_BY_MOBILE, phoneNum, password, code,
				AppUser.mGexinID);
	}

	/**
	 * The four text fields are Base64-encoded through Base64Util. The birthday is formatted, or
	 * sent as an empty string when null. carImage is passed on as the raw byte array.
	 */
	public void commitUser(String realName, String hometown, String gender,
			Date birthday, String frameNo, byte[] carImage) {
		this.call(METHOD_COMMIT_USER, Base64Util.encode(realName),
				Base64Util.encode(hometown), Base64Util.encode(gender),
				birthday == null ? "" : DateUtil.mFormatDate.format(birthday),
				Base64Util.encode(frameNo), carImage);
	}

	public void queryCarSerial(String brand) {
		this.call(METHOD_QUERY_CARSERIAL, Base64Util.encode(brand));
	}

	/**
	 * Only plateNo is Base64-encoded; the other five strings are sent unchanged.
	 */
	public void commitCar(String plateNo, String engineNo, String VIN,
			String carSerial, String cityID, String brand) {
		this.call(METHOD_COMMIT_CAR, Base64Util.encode(plateNo), engineNo, VIN,
				carSerial, cityID, brand);
	}

	public void queryWeizhangCity() {
		this.call(METHOD_QUERY_WEIZHANG_CITY);
	}

	public void queryWeizhang(String cityName) {
		this.call(METHOD_QUERY_WEIZHANG, Base64Util.encode(cityName));
	}

	/**
	 * Sends the METHOD_QUERY_WEEK_REVIEW id, which the table maps to mobile.query_week_review. The
	 * page values go as decimal strings, like the other paged queries.
	 */
	public void queryMonthReview(int currentPage, int pageSize) {
		this.call(METHOD_QUERY_WEEK_REVIEW, String.valueOf(currentPage),
				String.valueOf(pageSize));
	}

	public void queryJifenMall() {
		this.call(METHOD_QUERY_JIFEN_MALL);
	}

	public void queryJifenHistory(int currentPage, int pageSize) {
		this.call(METHOD_QUERY_JIFEN_HISTORY, String.valueOf(currentPage),
				String.valueOf(pageSize));
	}

	public void queryJifenTask() {
		this.call(METHOD_QUERY_JIFEN_TASK);
	}

	public void queryUnusedJifenquan() {
		this.call(METHOD_QUERY_UNUSED_JIFENQUAN);
	}

	public void queryUsedJifenquan() {
		this.call(METHOD_QUERY_USED_JIFENQUAN);
	}

	public void queryOutdateJifenquan() {
		this.call(METHOD_QUERY_OUTDATE_JIFENQUAN);
	}

	public void queryChoujiangquan() {
		this.call(METHOD_QUERY_CHOUJIANGQUAN);
	}

	public void queryPaiming(String month, String period) {
		this.call(METHOD_QUERY_PAIMING, month, period);
	}

	public void queryInbox(int currentPage, int pageSize) {
		this.call(METHOD_QUERY_INBOX, String.valueOf(currentPage),
				String.valueOf(pageSize));
	}

	public void queryCarCost(String date) {
		this.call(METHOD_QUERY_CAR_COST, date);
	}

	public void queryCostList(String month, String costType, int currentPage,
			int pageSize) {
		this.call(METHOD_QUERY_COST_LIST, month, costType,
				String.valueOf(currentPage), String.valueOf(pageSize));
	}

	/**
	 * All five arguments go unchanged. The entry is TYPE_QUERY without auth, so the demo check in
	 * call lets it through.
	 */
	public void commitCarCost(String costType, String id, String date,
			String location, String cost) {
		this.call(METHOD_COMMIT_CAR_COST, costType, id, date, location, cost);
	}

	public void queryUserState() {
		this.call(METHOD_QUERY_USER_STATE);
	}

	public void queryHuizhang() {
		this.call(METHOD_QUERY_HUIZHANG);
	}

	public void qiandao() {
		this.call(METHOD_QIANDAO);
	}

	public void share() {
		this.call(METHOD_SHARE);
	}

	public void registerTuijianAccount(String mobile) {
		this.call(METHOD_REGISTER_TUIJIAN_ACCOUNT, mobile);
	}

	static {
		// Each entry gives the type, the id, the remote method name, an empty string, the auth
		// flag and, for some entries, the server type. The type together with the auth flag drives
		// the demo check in call.
		mRPCMethodArray.put(
				SimpleRPC.METHOD_REQUEST_SMS_AUTH,
				new RPCMethod(TYPE_REQUEST,
						SimpleRPC.METHOD_REQUEST_SMS_AUTH,
						"mobile.request_sms_auth", "", false, SERVER_CLOUD));
		// The key passed to put must equal the id given to RPCMethod, since call looks up by key
		// and then forwards the descriptor carrying its own id.
		mRPCMethodArray.put(
				SimpleRPC.METHOD_REGISTER_BY_MOBILE,
				new RPCMethod(TYPE_REQUEST,
						SimpleRPC.METHOD_REGISTER_BY_MOBILE,
						"mobile.register_by_mobile", "", false,
						SERVER_CLOUD));
		mRPCMethodArray.put(
				SimpleRPC.METHOD_LOGIN_BY_MOBILE,
				new RPCMethod(TYPE_REQUEST,
						SimpleRPC.METHOD_LOGIN_BY_MOBILE,
						"mobile.login_by_mobile", "", false, SERVER_CLOUD));
		// Logout needs auth but is TYPE_REQUEST, so demo accounts can still call it.
		mRPCMethodArray.put(SimpleRPC.METHOD_LOGOUT, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_LOGOUT,
				"mobile.logout", "", true, SERVER_CLOUD));
		// Find password is TYPE_COMMIT without auth, so it also passes the demo check.
		mRPCMethodArray.put(SimpleRPC.METHOD_FIND_PASSWORD, new RPCMethod(
				TYPE_COMMIT, SimpleRPC.METHOD_FIND_PASSWORD,
				"mobile.find_password", "", false, SERVER_CLOUD));
		mRPCMethodArray.put(SimpleRPC.METHOD_CHECK_VERSION, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_CHECK_VERSION,
				"mobile.check_version", "", false, SERVER_CLOUD));
		// Bind hardware is the first entry that is both TYPE_COMMIT and auth-flagged, so demo
		// accounts get the 403 fault for it.
		mRPCMethodArray.put(SimpleRPC.METHOD_BIND_HARDWARE, new RPCMethod(
				TYPE_COMMIT, SimpleRPC.METHOD_BIND_HARDWARE,
				"mobile.bind_sn", "", true, SERVER_CLOUD));
		mRPCMethodArray.put(SimpleRPC.METHOD_YNOTE_REGISTER, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_YNOTE_REGISTER,
				"ynote.register", "", false, SERVER_CLOUD));
		mRPCMethodArray.put(SimpleRPC.METHOD_YNOTE_LOGIN, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_YNOTE_LOGIN,
				"ynote.login", "", false, SERVER_CLOUD));
		mRPCMethodArray.put(SimpleRPC.METHOD_YNOTE_BIND, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_YNOTE_BIND,
				"ynote.bind", "", true, SERVER_CLOUD));

		// From here on, entries use the constructor without the server type.
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_CAR_STATE, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_CAR_STATE,
				"mobile.query_car_state", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_TRIP_BY_DATE, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_TRIP_BY_DATE,
				"mobile.query_trip_by_date", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_MONTH_REPORT, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_MONTH_REPORT,
				"mobile.query_month_report", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_REMIND_INFO, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_REMIND_INFO,
				"mobile.query_remind_info", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_COMMIT_REMIND_INFO, new RPCMethod(
				TYPE_COMMIT, SimpleRPC.METHOD_COMMIT_REMIND_INFO,
				"mobile.commit_remind_info", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_COMMIT_MILEAGE, new RPCMethod(
				TYPE_COMMIT, SimpleRPC.METHOD_COMMIT_MILEAGE,
				"mobile.commit_mileage", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_MAINTAIN, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_MAINTAIN,
				"mobile.query_maintain", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_OBD_QUERY_DTC, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_OBD_QUERY_DTC,
				"mobile.obd_query_dtc", "", false));
		// The monthly check query and commit differ in type: only the commit below can be refused
		// for a demo account.
		mRPCMethodArray
				.put(SimpleRPC.METHOD_QUERY_MONTHLY_CHECK, new RPCMethod(
						TYPE_REQUEST,
						SimpleRPC.METHOD_QUERY_MONTHLY_CHECK,
						"mobile.query_monthly_check", "", true));
		mRPCMethodArray
				.put(SimpleRPC.METHOD_COMMIT_MONTHLY_CHECK, new RPCMethod(
						TYPE_COMMIT,
						SimpleRPC.METHOD_COMMIT_MONTHLY_CHECK,
						"mobile.commit_monthly_check", "", true));
		// Registered, but no wrapper in this class sends this id.
		mRPCMethodArray.put(SimpleRPC.METHOD_OBD_COMMIT_TRIP, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_OBD_COMMIT_TRIP,
				"mobile.obd_commit_trip", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_COMMIT_USER, new RPCMethod(
				TYPE_COMMIT, SimpleRPC.METHOD_COMMIT_USER,
				"mobile.commit_user", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_COMMIT_CAR, new RPCMethod(
				TYPE_COMMIT, SimpleRPC.METHOD_COMMIT_CAR,
				"mobile.commit_car", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_CARSERIAL, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_CARSERIAL,
				"mobile.query_car_serial", "", false));
		// Registered as TYPE_COMMIT without auth, so demo accounts can still run this query.
		mRPCMethodArray
				.put(SimpleRPC.METHOD_QUERY_WEIZHANG_CITY, new RPCMethod(
						TYPE_COMMIT,
						SimpleRPC.METHOD_QUERY_WEIZHANG_CITY,
						"mobile.query_weizhang_city", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_WEIZHANG, new RPCMethod(
				TYPE_REQUEST, SimpleRPC.METHOD_QUERY_WEIZHANG,
				"mobile.query_weizhang", "", true));
		// From here to the end every entry is TYPE_QUERY, so none of them can be refused by the
		// demo check.
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_WEEK_REVIEW, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_WEEK_REVIEW,
				"mobile.query_week_review", "", true));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_CAR_COST, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_CAR_COST,
				"mobile.query_car_cost", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_COST_LIST, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_COST_LIST,
				"mobile.query_cost_list", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_COMMIT_CAR_COST, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_COMMIT_CAR_COST,
				"mobile.commit_car_cost", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_USER_STATE, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_USER_STATE,
				"mobile.query_user_state", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_HUIZHANG, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_HUIZHANG,
				"mobile.query_huizhang", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_JIFEN_MALL, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_JIFEN_MALL,
				"mobile.query_jifen_mall", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_JIFEN_TASK, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_JIFEN_TASK,
				"mobile.query_jifen_task", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_JIFEN_HISTORY, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_JIFEN_HISTORY,
				"mobile.query_jifen_history", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_UNUSED_JIFENQUAN,
				new RPCMethod(TYPE_QUERY,
						SimpleRPC.METHOD_QUERY_UNUSED_JIFENQUAN,
						"mobile.query_unused_jifenquan", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_USED_JIFENQUAN,
				new RPCMethod(TYPE_QUERY,
						SimpleRPC.METHOD_QUERY_USED_JIFENQUAN,
						"mobile.query_used_jifenquan", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_OUTDATE_JIFENQUAN,
				new RPCMethod(TYPE_QUERY,
						SimpleRPC.METHOD_QUERY_OUTDATE_JIFENQUAN,
						"mobile.query_outdate_jifenquan", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_CHOUJIANGQUAN,
				new RPCMethod(TYPE_QUERY,
						SimpleRPC.METHOD_QUERY_CHOUJIANGQUAN,
						"mobile.query_choujiangquan", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_PAIMING, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_PAIMING,
				"mobile.query_paiming", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QUERY_INBOX, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QUERY_INBOX,
				"mobile.query_inbox", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_QIANDAO, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_QIANDAO,
				"mobile.qiandao", "", false));
		mRPCMethodArray.put(
				SimpleRPC.METHOD_REGISTER_TUIJIAN_ACCOUNT,
				new RPCMethod(TYPE_QUERY,
						SimpleRPC.METHOD_REGISTER_TUIJIAN_ACCOUNT,
						"mobile.register_tuijian_account", "", false));
		mRPCMethodArray.put(SimpleRPC.METHOD_SHARE, new RPCMethod(
				TYPE_QUERY, SimpleRPC.METHOD_SHARE, "mobile.share",
				"", false));
		// Created last, after the table is complete, so every lookup made through the instance
		// from getInstance sees all entries.
		mSimpleRPC = new SimpleRPC();
	}
}
