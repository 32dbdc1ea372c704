/*
 * Backend stand-in (see Backend): the CRM server's car-centre methods. The car state is computed from what the
 * user's record holds: the mileage typed by hand ("mileage" Double km, "mileageTime" Date), the trips the OBD device
 * uploaded ("trips", as ObdMethods keeps them: "tripStamp", "duration", "idleDuration", "distance", "gallon",
 * "avgVoltage", "avgECT", "maxVSS", "acc1".."acc3", "dec1".."dec3", "dtc"; the last is the latest trip), the cost
 * records ("costs", as CostMethods keeps them: "date" yyyy-MM-dd, "amount" Double), the weekly reports and inbox
 * messages of CostMethods ("isread", "messageIsRead"), the last monthly check ("lastMonthlyCheck" Date), and what
 * this class keeps: the violations ("weizhang": maps "time", "address", "action", "money", "mark") and the
 * reminders ("remind": tag -> map "date" yyyy-MM-dd, "off" Boolean).
 * The maintenance plan, the DTC explanations and the violation cities are catalogue data the server holds.
 */
package com.renvodor.standin;

import static com.renvodor.standin.CostMethods.num;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

import com.renvodor.standin.Backend.User;

public class CarCenterMethods {

	/** The reminder keys in the order the app numbers them (position 0 to 3). */
	static final String[] REMIND_TAGS = { "carCheck", "driveLicenseCheck", "driveLicenseChange", "rental" };
	/** A reminder alerts from this many days before its date. */
	static final int REMIND_DAYS = 30;
	/** The standard maintenance interval of the plan, in km. */
	static final int MAINTAIN_STEP = 5000;
	static final int MAINTAIN_PLAN_END = 60000;

	/** code -> maker, Chinese definition, part, background, solution. */
	private static final Map<String, String[]> DTC = new HashMap<String, String[]>();

	static {
		DTC.put("P0101", new String[] { "通用", "空气流量计电路范围/性能问题", "燃油和空气计量系统", "空气流量计信号超出正常范围，混合气浓度失准。", "清洁或更换空气流量计。" });
		DTC.put("P0117", new String[] { "通用", "冷却液温度传感器电路低输入", "冷却液温度传感器", "传感器电压过低，水温读数不可信。", "检查传感器及线束。" });
		DTC.put("P0171", new String[] { "通用", "系统过稀(第1排)", "燃油和空气计量系统", "氧传感器检测到混合气过稀，可能进气泄漏或供油不足。", "检查进气管路和燃油压力。" });
		DTC.put("P0300", new String[] { "通用", "检测到随机/多个气缸失火", "点火系统", "多个气缸出现失火，动力下降、抖动。", "检查火花塞、点火线圈和喷油嘴。" });
		DTC.put("P0420", new String[] { "通用", "催化转化器效率低于阈值(第1排)", "排放控制系统", "三元催化器转化效率下降，尾气超标。", "检查或更换三元催化器。" });
		DTC.put("P0520", new String[] { "通用", "机油压力传感器/开关电路故障", "机油压力传感器", "机油压力信号异常，可能缺机油。", "检查机油液位和压力传感器。" });
		DTC.put("P0700", new String[] { "通用", "变速箱控制系统故障", "变速箱控制模块", "变速箱控制单元记录了故障。", "读取变速箱模块故障码并检修。" });
	}

	static void install(final Backend backend) {
		backend.add("mobile.query_car_state", (user, p) -> carState(backend, signedIn(user)));
		backend.add("mobile.commit_mileage", (user, p) -> {
			signedIn(user);
			int mileage = Integer.parseInt(String.valueOf(p[0]));
			if (mileage <= 0) {
				throw Backend.fault(400, "请输入当前里程");
			}
			user.mData.put("mileage", Double.valueOf(mileage));
			user.mData.put("mileageTime", new Date());
			return carState(backend, user);
		});
		backend.add("mobile.query_maintain", (user, p) -> {
			signedIn(user);
			return maintainPlan();
		});
		backend.add("mobile.obd_query_dtc", (user, p) -> {
			List<Object> answer = new ArrayList<Object>();
			for (String code : String.valueOf(p[0]).split(",")) {
				code = code.trim();
				if (code.isEmpty()) {
					continue;
				}
				String[] info = DTC.get(code);
				if (info == null) {
					info = unknownDTC(code);
				}
				answer.add(code);
				for (String text : info) {
					answer.add(Backend.b64(text));
				}
			}
			return answer.toArray();
		});
		backend.add("mobile.query_weizhang", (user, p) -> {
			List<Object> answer = new ArrayList<Object>();
			for (Map<String, Object> record : list(signedIn(user), "weizhang")) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("weiTime", Backend.b64(String.valueOf(record.get("time"))));
				row.put("weiAddress", Backend.b64(String.valueOf(record.get("address"))));
				row.put("weiAction", Backend.b64(String.valueOf(record.get("action"))));
				row.put("weiMoney", String.valueOf(record.get("money")));
				row.put("weiMark", String.valueOf(record.get("mark")));
				answer.add(row);
			}
			return answer.toArray();
		});
		backend.add("mobile.query_weizhang_city", (user, p) -> {
			// The cities whose traffic police the server asks, in the car-model shape the app parses.
			Map<String, Object> answer = new HashMap<String, Object>();
			for (String city : new String[] { "北京市", "上海市", "广州市", "深圳市" }) {
				Map<String, Object> trim = new HashMap<String, Object>();
				trim.put("trimID", city);
				trim.put("trimName", Backend.b64(city));
				trim.put("displacement", "0");
				trim.put("fuelType", "");
				trim.put("fuelTankCapacity", "0");
				Map<String, Object> years = new HashMap<String, Object>();
				years.put("", new Object[] { trim });
				answer.put(Backend.b64(city), years);
			}
			return answer;
		});
		backend.add("mobile.query_remind_info", (user, p) -> {
			Map<String, Object> answer = new HashMap<String, Object>();
			Map<String, Map<String, Object>> reminds = reminds(signedIn(user));
			for (String tag : REMIND_TAGS) {
				Map<String, Object> remind = reminds.get(tag);
				if (remind != null) {
					Map<String, Object> entry = new HashMap<String, Object>();
					entry.put("date", remind.get("date"));
					entry.put("flag", alerts(remind) ? "1" : "0");
					answer.put(tag, entry);
				}
			}
			return answer;
		});
		backend.add("mobile.commit_remind_info", (user, p) -> {
			int position = Integer.parseInt(String.valueOf(p[0]));
			if (position < 0 || position >= REMIND_TAGS.length) {
				throw Backend.fault(400, "没有该项提醒");
			}
			Map<String, Map<String, Object>> reminds = reminds(signedIn(user));
			Map<String, Object> remind = reminds.get(REMIND_TAGS[position]);
			if (p.length > 1) {
				remind = new HashMap<String, Object>();
				remind.put("date", String.valueOf(p[1]));
				remind.put("off", Boolean.FALSE);
				reminds.put(REMIND_TAGS[position], remind);
			} else if (remind != null) {
				// Only the position: the user switches the alert off and keeps the date.
				remind.put("off", Boolean.TRUE);
			}
			return remind != null && alerts(remind) ? "1" : "0";
		});
	}

	private static User signedIn(User user) throws XmlRpcException {
		if (user == null) {
			throw Backend.fault(401, "请先登录");
		}
		return user;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(User user, String key) {
		Object value = user.mData.get(key);
		return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
	}

	@SuppressWarnings("unchecked")
	static synchronized Map<String, Map<String, Object>> reminds(User user) {
		if (!user.mData.containsKey("remind")) {
			user.mData.put("remind", new HashMap<String, Map<String, Object>>());
		}
		return (Map<String, Map<String, Object>>) user.mData.get("remind");
	}

	/** A reminder alerts when it is on and its date is at most REMIND_DAYS away (or past). */
	static boolean alerts(Map<String, Object> remind) {
		if (Boolean.TRUE.equals(remind.get("off"))) {
			return false;
		}
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(String.valueOf(remind.get("date")));
			return date.getTime() - System.currentTimeMillis() <= REMIND_DAYS * 86400000L;
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	private static String[] unknownDTC(String code) {
		String system;
		switch (code.charAt(0)) {
		case 'P':
			system = "动力系统";
			break;
		case 'B':
			system = "车身系统";
			break;
		case 'C':
			system = "底盘系统";
			break;
		case 'U':
			system = "网络通信系统";
			break;
		default:
			system = "未知系统";
		}
		return new String[] { "通用", system + "故障(" + code + ")", system, "该故障码暂未收录详细说明。", "请到维修站检查。" };
	}

	/** The standard plan: every 5,000 km oil and filter, more at each 10k, 20k, 40k and 60k. */
	static Map<String, Object> maintainPlan() {
		Map<String, Object> plan = new LinkedHashMap<String, Object>();
		for (int km = MAINTAIN_STEP; km <= MAINTAIN_PLAN_END; km += MAINTAIN_STEP) {
			List<String> change = new ArrayList<String>();
			List<String> check = new ArrayList<String>();
			change.add("机油");
			change.add("机油滤清器");
			check.add("轮胎");
			check.add("刹车片");
			if (km % 10000 == 0) {
				check.add("冷却液");
				check.add("蓄电池");
			}
			if (km % 20000 == 0) {
				change.add("空气滤清器");
				change.add("空调滤清器");
			}
			if (km % 40000 == 0) {
				change.add("火花塞");
				change.add("燃油滤清器");
				change.add("刹车油");
			}
			if (km % 60000 == 0) {
				change.add("变速箱油");
			}
			Map<String, Object> actions = new HashMap<String, Object>();
			actions.put(Backend.b64("更换"), b64All(change));
			actions.put(Backend.b64("检查"), b64All(check));
			plan.put(km / 1000 + "k", actions);
		}
		return plan;
	}

	private static Object[] b64All(List<String> texts) {
		Object[] out = new Object[texts.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = Backend.b64(texts.get(i));
		}
		return out;
	}

	/** The user's figures that the ranks compare: day mileage, L/100km, year cost. */
	private static double[] figures(User user) {
		List<Map<String, Object>> trips = ObdMethods.trips(user);
		double distance = 0;
		double gallon = 0;
		long first = Long.MAX_VALUE;
		int year = Calendar.getInstance().get(Calendar.YEAR);
		double yearGallon = 0;
		for (Map<String, Object> trip : trips) {
			distance += num(trip, "distance");
			gallon += num(trip, "gallon");
			long stamp = (long) num(trip, "tripStamp") * 1000;
			first = Math.min(first, stamp);
			if (yearOf(stamp) == year) {
				yearGallon += num(trip, "gallon");
			}
		}
		double days = trips.isEmpty() ? 1 : Math.max(1, Math.ceil((System.currentTimeMillis() - first) / 86400000.0));
		double yearCost = yearGallon * fuelPrice(user);
		for (Map<String, Object> cost : CostMethods.costs(user)) {
			if (String.valueOf(cost.get("date")).startsWith(year + "-")) {
				yearCost += num(cost, "amount");
			}
		}
		return new double[] { distance / days, distance > 0 ? gallon / distance * 100 : 0, yearCost };
	}

	private static double fuelPrice(User user) {
		Object price = user.mProfile.get("fuelPrice");
		return price == null ? 0 : Double.parseDouble(String.valueOf(price));
	}

	private static int yearOf(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.YEAR);
	}

	/** The share of the other users with this figure whose figure is worse than the user's (0 to 1). */
	private static double rank(Backend backend, User user, int figure, boolean lowerIsBetter) {
		double mine = figures(user)[figure];
		if (mine <= 0) {
			return 0;
		}
		int worse = 0;
		int others = 0;
		for (User other : backend.mUsers.values()) {
			double theirs = figures(other)[figure];
			if (other == user || theirs <= 0) {
				continue;
			}
			others++;
			if (lowerIsBetter ? theirs > mine : theirs < mine) {
				worse++;
			}
		}
		return others == 0 ? 1 : (double) worse / others;
	}

	/** Per-trip habit scores: duration, acceleration, deceleration, speed, idling (0 to 100). */
	private static double[] habits(Map<String, Object> trip) {
		double duration = num(trip, "duration");
		double maxVSS = num(trip, "maxVSS");
		return new double[] {
				duration <= 7200 ? 100 : Math.max(0, 100 - (duration - 7200) / 360),
				Math.max(0, 100 - num(trip, "acc1") * 2 - num(trip, "acc2") * 5 - num(trip, "acc3") * 10),
				Math.max(0, 100 - num(trip, "dec1") * 2 - num(trip, "dec2") * 5 - num(trip, "dec3") * 10),
				maxVSS <= 120 ? 100 : Math.max(0, 100 - (maxVSS - 120) * 2),
				duration > 0 ? Math.max(0, 100 - num(trip, "idleDuration") * 100 / duration) : 100 };
	}

	private static double change(double now, double before) {
		return before == 0 ? 0 : (now - before) * 100 / before;
	}

	/** The car-state struct of mobile.query_car_state and mobile.commit_mileage. */
	public static Map<String, Object> carState(Backend backend, User user) {
		SimpleDateFormat shortTime = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.CHINA);
		List<Map<String, Object>> trips = ObdMethods.trips(user);
		Map<String, Object> state = new HashMap<String, Object>();

		// Mileage: the last reading typed by hand plus what the trips after it drove.
		Date mileageTime = (Date) user.mData.get("mileageTime");
		double mileage = user.mData.containsKey("mileage") ? ((Number) user.mData.get("mileage")).doubleValue() : 0;
		Date updated = mileageTime;
		Calendar now = Calendar.getInstance();
		double totalMileage = 0;
		double monthMileage = 0;
		double monthGallon = 0;
		for (Map<String, Object> trip : trips) {
			long stamp = (long) num(trip, "tripStamp") * 1000;
			totalMileage += num(trip, "distance");
			if (mileageTime == null || stamp > mileageTime.getTime()) {
				mileage += num(trip, "distance");
				if (updated == null || stamp > updated.getTime()) {
					updated = new Date(stamp);
				}
			}
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(stamp);
			if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
				monthMileage += num(trip, "distance");
				monthGallon += num(trip, "gallon");
			}
		}
		state.put("currentMileage", Double.valueOf(mileage));
		state.put("mileageUpdateTime", updated == null ? "" : shortTime.format(updated));
		state.put("totalMileage", Double.valueOf(totalMileage));

		double[] figures = figures(user);
		state.put("dayMileage", Double.valueOf(figures[0]));
		state.put("mpg", Double.valueOf(figures[1]));
		state.put("yearCost", Double.valueOf(figures[2]));
		state.put("paimingDayMileage", Double.valueOf(rank(backend, user, 0, false)));
		state.put("paimingMPG", Double.valueOf(rank(backend, user, 1, true)));
		state.put("paimingYearCost", Double.valueOf(rank(backend, user, 2, true)));

		String month = new SimpleDateFormat("yyyy-MM-", Locale.CHINA).format(now.getTime());
		double monthCost = monthGallon * fuelPrice(user);
		for (Map<String, Object> cost : CostMethods.costs(user)) {
			if (String.valueOf(cost.get("date")).startsWith(month)) {
				monthCost += num(cost, "amount");
			}
		}
		state.put("monthMileage", Double.valueOf(monthMileage));
		state.put("monthGallon", Double.valueOf(monthGallon));
		state.put("monthCost", Double.valueOf(monthCost));
		Object trimMPG = user.mProfile.get("MPG");
		state.put("trimMPG", trimMPG == null || Double.parseDouble(String.valueOf(trimMPG)) <= 0 ? "-" : String.valueOf(trimMPG));

		// Next maintenance: the next step of the plan; the days at the user's daily mileage.
		int next = MAINTAIN_STEP - (int) mileage % MAINTAIN_STEP;
		state.put("nextMaintainMileage", Integer.valueOf(next));
		state.put("nextMaintainDays", Integer.valueOf(figures[0] > 0 ? (int) Math.ceil(next / figures[0]) : 0));
		// The plan holds no prices.
		state.put("nextMaintainPrice", Double.valueOf(0));

		// Readings, faults and habits of the latest trip; changes against the trip before.
		Map<String, Object> last = trips.isEmpty() ? new HashMap<String, Object>() : trips.get(trips.size() - 1);
		Map<String, Object> before = trips.size() < 2 ? new HashMap<String, Object>() : trips.get(trips.size() - 2);
		state.put("dtc", last.containsKey("dtc") ? String.valueOf(last.get("dtc")) : "");
		state.put("dtcUpdateTime", trips.isEmpty() ? "00/00/00 00:00" : shortTime.format(new Date((long) num(last, "tripStamp") * 1000)));
		state.put("ect", Integer.valueOf((int) Math.round(num(last, "avgECT"))));
		state.put("ectChange", Double.valueOf(trips.size() < 2 ? 0 : change(num(last, "avgECT"), num(before, "avgECT"))));
		state.put("voltage", Double.valueOf(num(last, "avgVoltage")));
		state.put("voltageChange", Double.valueOf(trips.size() < 2 ? 0 : change(num(last, "avgVoltage"), num(before, "avgVoltage"))));
		double[] habits = trips.isEmpty() ? new double[5] : habits(last);
		double[] habitsBefore = trips.size() < 2 ? habits : habits(before);
		String[] names = { "TD", "Acc", "Dec", "Vss", "Idle" };
		double score = 0;
		double scoreBefore = 0;
		for (int i = 0; i < names.length; i++) {
			state.put("driveScore" + names[i], Integer.valueOf((int) Math.round(habits[i])));
			state.put("driveScore" + names[i] + "Change", Double.valueOf(change(habits[i], habitsBefore[i])));
			score += habits[i] / names.length;
			scoreBefore += habitsBefore[i] / names.length;
		}
		state.put("driveScore", Integer.valueOf((int) Math.round(score)));
		state.put("driveScoreChange", Double.valueOf(change(score, scoreBefore)));

		// Counters.
		state.put("weizhangCount", Integer.valueOf(list(user, "weizhang").size()));
		int flagged = 0;
		for (Map<String, Object> remind : reminds(user).values()) {
			if (alerts(remind)) {
				flagged++;
			}
		}
		state.put("notification", Integer.valueOf(flagged));
		List<Map<String, Object>> reviews = CostMethods.reviews(user);
		int unread = 0;
		for (Map<String, Object> review : reviews) {
			if ("0".equals(String.valueOf(review.get("isread")))) {
				unread++;
			}
		}
		state.put("unreadReview", Integer.valueOf(unread));
		state.put("totalReview", Integer.valueOf(reviews.size()));
		List<Map<String, Object>> inbox = list(user, "inbox");
		unread = 0;
		for (Map<String, Object> message : inbox) {
			if (num(message, "messageIsRead") != 1) {
				unread++;
			}
		}
		state.put("inboxUnread", Integer.valueOf(unread));
		state.put("inboxTotal", Integer.valueOf(inbox.size()));
		Date checked = (Date) user.mData.get("lastMonthlyCheck");
		state.put("lastMonthlyCheckTime", checked == null ? "" : shortTime.format(checked));
		return state;
	}
}
