/*
 * Backend stand-in (see Backend): the CRM server's OBD methods: the trips that OBDService uploads
 * (mobile.obd_commit_trip) and the monthly self-check computed from them (mobile.query_monthly_check,
 * mobile.commit_monthly_check).
 * Each user's trips are kept in user.mData "trips", a List<Map<String, Object>>, one map per trip:
 * hardwareStamp, tripStamp (Long, seconds; tripStamp is local epoch time), duration, idleDuration (Double, s),
 * distance (Double, km), gallon, idleGallon (Double, L), avgVoltage (Double, V), avgECT (Double, degrees C),
 * optRPM, optVSS, optMPG, maxVSS (Double), acc1..acc3, dec1..dec3 (Integer), dtc (String, codes joined by ",",
 * "" for none). The check reads these keys as numbers or number texts. The last check's time is user.mData
 * "lastMonthlyCheck" (java.util.Date), as the car state reads it.
 */
package com.renvodor.standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;

import com.renvodor.standin.Backend.User;

public class ObdMethods {

	/** The fields of one trip in the upload string, in their order (the last two carry "dtc=" and "ig="). */
	private static final String[] TRIP_FIELDS = { "hardwareStamp", "tripStamp", "duration", "distance", "gallon",
			"avgVoltage", "avgECT", "optRPM", "optVSS", "optMPG", "maxVSS", "idleDuration", "acc1", "acc2", "acc3",
			"dec1", "dec2", "dec3", "dtc", "idleGallon" };

	static void install(final Backend backend) {
		backend.add("mobile.obd_commit_trip", (user, p) -> {
			List<Map<String, Object>> trips = trips(signedIn(user));
			List<Map<String, Object>> parsed = new ArrayList<Map<String, Object>>();
			for (String line : String.valueOf(p[0]).split("\\+\\+")) {
				if (!line.isEmpty()) {
					parsed.add(parseTrip(line));
				}
			}
			trips.addAll(parsed);
			return Boolean.TRUE;
		});
		backend.add("mobile.query_monthly_check", (user, p) -> monthlyCheck(trips(signedIn(user))));
		backend.add("mobile.commit_monthly_check", (user, p) -> {
			signedIn(user).mData.put("lastMonthlyCheck", new Date());
			return Boolean.TRUE;
		});
	}

	private static User signedIn(User user) throws XmlRpcException {
		if (user == null) {
			throw Backend.fault(401, "请先登录");
		}
		return user;
	}

	/** The user's uploaded trips, oldest upload first. */
	@SuppressWarnings("unchecked")
	public static synchronized List<Map<String, Object>> trips(User user) {
		List<Map<String, Object>> trips = (List<Map<String, Object>>) user.mData.get("trips");
		if (trips == null) {
			trips = java.util.Collections.synchronizedList(new ArrayList<Map<String, Object>>());
			user.mData.put("trips", trips);
		}
		return trips;
	}

	private static Map<String, Object> parseTrip(String line) throws XmlRpcException {
		String[] parts = line.trim().split(" ");
		if (parts.length != TRIP_FIELDS.length) {
			throw Backend.fault(500, "数据格式错误！");
		}
		Map<String, Object> trip = new HashMap<String, Object>();
		try {
			for (int i = 0; i < parts.length; i++) {
				String name = TRIP_FIELDS[i];
				String value = parts[i];
				if (i >= 18) {
					value = value.substring(value.indexOf('=') + 1);
				}
				if (i < 2) {
					trip.put(name, Long.valueOf(value));
				} else if (i >= 12 && i < 18) {
					trip.put(name, Integer.valueOf(value));
				} else if (i == 18) {
					trip.put(name, value);
				} else {
					trip.put(name, Double.valueOf(value));
				}
			}
		} catch (NumberFormatException e) {
			throw Backend.fault(500, "数据格式错误！");
		}
		return trip;
	}

	private static double num(Map<String, Object> trip, String key) {
		Object value = trip.get(key);
		return value == null ? 0 : Double.parseDouble(String.valueOf(value));
	}

	/** The check of this month's trips: numbered titles (they set the order) over b64 descriptions. */
	private static Map<String, Object> monthlyCheck(List<Map<String, Object>> all) {
		Calendar start = Calendar.getInstance();
		start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 0, 0);
		long from = start.getTimeInMillis() / 1000;
		double distance = 0, gallon = 0, voltage = 0, ect = 0;
		int count = 0;
		double acc = 0, dec = 0;
		Set<String> codes = new LinkedHashSet<String>();
		synchronized (all) {
			for (Map<String, Object> trip : all) {
				if (num(trip, "tripStamp") < from) {
					continue;
				}
				count++;
				distance += num(trip, "distance");
				gallon += num(trip, "gallon");
				voltage += num(trip, "avgVoltage");
				ect += num(trip, "avgECT");
				acc += num(trip, "acc2") + num(trip, "acc3");
				dec += num(trip, "dec2") + num(trip, "dec3");
				for (String code : String.valueOf(trip.containsKey("dtc") ? trip.get("dtc") : "").split(",")) {
					if (!code.isEmpty()) {
						codes.add(code);
					}
				}
			}
		}
		Map<String, Object> check = new HashMap<String, Object>();
		if (count == 0) {
			check.put(Backend.b64("1"), Backend.b64("本月尚无行驶记录，连接OBD适配器行驶后再自检"));
			return check;
		}
		voltage /= count;
		ect /= count;
		check.put(Backend.b64("1"), Backend.b64(String.format(Locale.US, "本月行驶%.1f公里，共%d次行程", distance, count)));
		check.put(Backend.b64("2"), Backend.b64(distance > 0
				? String.format(Locale.US, "平均油耗%.1f升/百公里", gallon / distance * 100) : "平均油耗--"));
		check.put(Backend.b64("3"), Backend.b64(String.format(Locale.US, "电瓶平均电压%.1fV，%s", voltage,
				voltage < 12.5 ? "电压偏低，请检查电瓶" : "正常")));
		check.put(Backend.b64("4"), Backend.b64(String.format(Locale.US, "冷却液平均温度%.0f℃，%s", ect,
				ect > 105 ? "温度偏高，请检查冷却系统" : "正常")));
		check.put(Backend.b64("5"), Backend.b64(codes.isEmpty() ? "未发现故障码"
				: "发现故障码" + String.join(",", codes) + "，请尽快检修"));
		check.put(Backend.b64("6"), Backend.b64("急加速" + (int) acc + "次，急减速" + (int) dec + "次"));
		return check;
	}
}
