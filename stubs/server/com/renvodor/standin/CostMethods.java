/*
 * Backend stand-in (see Backend): the CRM server's methods for car costs, driving history, ranking,
 * periodic reports and the message centre (mobile.query_car_cost, query_cost_list, commit_car_cost,
 * query_trip_by_date, query_month_report, query_paiming, query_week_review, query_inbox), and the
 * report, message and avatar pages they point at.
 * Kept in user.mData: "costs" (maps "id", "type", "date" yyyy-MM-dd, "location", "amount" Double); "inbox" (the
 * messages sent to the user: "id", "title", "content", "time", "messageIsRead" 0/1); "reviews" (the weekly reports:
 * "start", "end", "mileage", "gallon", "cost", "isread" "0"/"1"; made from the trips when asked, see reviews()).
 * Trips are read from user.mData "trips" as OBDService uploads them (the fields of TripRecord.toString by name:
 * "tripStamp" epoch seconds of the start, "hardwareStamp", "duration" s, "distance" km, "gallon" L,
 * "idleGallon" L, "avgVoltage", "avgECT", "maxVSS"; numbers or number texts).
 */
package com.renvodor.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.renvodor.standin.Backend.User;

public class CostMethods {

	static final List<String> TYPES = Arrays.asList("wash", "park", "insurance", "maintain", "weizhang", "traffic");

	static void install(final Backend backend) {
		final AtomicInteger costIds = backend.shared("costIds", new AtomicInteger());
		postMessage(backend, "欢迎使用爱车管家", "感谢您的使用。如有疑问请拨打客服电话 <a href=\"tel:4008001234\">400-800-1234</a>。");

		backend.add("mobile.query_car_cost", (user, p) -> {
			String year = String.valueOf(p[0]);
			Map<String, Object> answer = new HashMap<String, Object>();
			for (String type : TYPES) {
				double sum = 0;
				for (Map<String, Object> cost : costs(user)) {
					if (type.equals(cost.get("type")) && String.valueOf(cost.get("date")).startsWith(year)) {
						sum += (Double) cost.get("amount");
					}
				}
				answer.put(type, String.valueOf(Math.round(sum)));
			}
			double gallon = 0, idleGallon = 0;
			for (Map<String, Object> trip : trips(user)) {
				if (day(trip).startsWith(year)) {
					gallon += num(trip, "gallon");
					idleGallon += num(trip, "idleGallon");
				}
			}
			answer.put("idleGallon", String.valueOf(Math.round(idleGallon * price(user))));
			answer.put("driveGallon", String.valueOf(Math.round((gallon - idleGallon) * price(user))));
			return answer;
		});
		backend.add("mobile.query_cost_list", (user, p) -> {
			String period = String.valueOf(p[0]);
			String type = String.valueOf(p[1]);
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			double total = 0;
			for (Map<String, Object> cost : costs(user)) {
				if (type.equals(cost.get("type")) && String.valueOf(cost.get("date")).startsWith(period)) {
					found.add(cost);
					total += (Double) cost.get("amount");
				}
			}
			Collections.sort(found, (a, b) -> {
				int byDate = String.valueOf(b.get("date")).compareTo(String.valueOf(a.get("date")));
				return byDate != 0 ? byDate : Integer.valueOf(String.valueOf(b.get("id"))) - Integer.valueOf(String.valueOf(a.get("id")));
			});
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> cost : page(found, p[2], p[3])) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("id", cost.get("id"));
				row.put("type", cost.get("type"));
				row.put("date", cost.get("date"));
				row.put("location", cost.get("location"));
				row.put("cost", text((Double) cost.get("amount")));
				rows.add(row);
			}
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("totalCost", String.valueOf(Math.round(total)));
			answer.put("dataArray", rows.toArray());
			return answer;
		});
		backend.add("mobile.commit_car_cost", (user, p) -> {
			String type = String.valueOf(p[0]);
			String id = String.valueOf(p[1]);
			String amount = String.valueOf(p[4]);
			if (!TYPES.contains(type)) {
				throw Backend.fault(400, "请选择花费类别");
			}
			Map<String, Object> record = null;
			for (Map<String, Object> cost : costs(user)) {
				if (cost.get("id").equals(id)) {
					record = cost;
				}
			}
			if (!id.isEmpty() && record == null) {
				throw Backend.fault(404, "该记录不存在");
			}
			if (amount.isEmpty()) {
				if (record == null) {
					throw Backend.fault(400, "请填写花费金额");
				}
				costs(user).remove(record);
				return id;
			}
			double value;
			try {
				value = Double.parseDouble(amount);
				format("yyyy-MM-dd").parse(String.valueOf(p[2]));
			} catch (NumberFormatException | ParseException e) {
				throw Backend.fault(400, "花费金额或日期有误");
			}
			if (value < 0) {
				throw Backend.fault(400, "花费金额或日期有误");
			}
			if (record == null) {
				record = new HashMap<String, Object>();
				record.put("id", String.valueOf(costIds.incrementAndGet()));
				costs(user).add(record);
			}
			record.put("type", type);
			record.put("date", String.valueOf(p[2]));
			record.put("location", String.valueOf(p[3]));
			record.put("amount", value);
			return record.get("id");
		});
		backend.add("mobile.query_trip_by_date", (user, p) -> {
			String date = String.valueOf(p[0]);
			List<Map<String, Object>> day = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> trip : trips(user)) {
				if (day(trip).equals(date)) {
					day.add(trip);
				}
			}
			Collections.sort(day, (a, b) -> Double.compare(num(a, "tripStamp"), num(b, "tripStamp")));
			double price = price(user);
			double distance = 0, gallon = 0, idleGallon = 0, duration = 0;
			List<Object> rows = new ArrayList<Object>();
			SimpleDateFormat clock = format("HH:mm");
			long lastStop = -1;
			for (Map<String, Object> trip : day) {
				long start = (long) num(trip, "tripStamp") * 1000;
				long stop = start + (long) (num(trip, "duration") * 1000);
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("tripID", String.valueOf(trip.get("hardwareStamp")));
				row.put("startTime", clock.format(new Date(start)));
				row.put("stopTime", clock.format(new Date(stop)));
				row.put("stayTime", Backend.b64(lastStop < 0 ? "--" : span((start - lastStop) / 1000.0)));
				row.put("duration", Backend.b64(span(num(trip, "duration"))));
				row.put("distance", num(trip, "distance"));
				row.put("gallon", num(trip, "gallon"));
				row.put("cost", round(num(trip, "gallon") * price));
				row.put("mpg", mpg(num(trip, "gallon"), num(trip, "distance")));
				row.put("speed", speed(num(trip, "distance"), num(trip, "duration")));
				row.put("maxVSS", num(trip, "maxVSS"));
				row.put("idleGallon", num(trip, "idleGallon"));
				row.put("idleCost", round(num(trip, "idleGallon") * price));
				row.put("avgVoltage", num(trip, "avgVoltage"));
				// the upload carries the trip's average coolant temperature only
				row.put("peakECT", num(trip, "avgECT"));
				rows.add(row);
				lastStop = stop;
				distance += num(trip, "distance");
				gallon += num(trip, "gallon");
				idleGallon += num(trip, "idleGallon");
				duration += num(trip, "duration");
			}
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("distance", round(distance));
			answer.put("gallon", round(gallon));
			answer.put("idleGallon", round(idleGallon));
			answer.put("cost", round(gallon * price));
			answer.put("idleCost", round(idleGallon * price));
			answer.put("mpg", mpg(gallon, distance));
			answer.put("speed", speed(distance, duration));
			answer.put("duration", Backend.b64(span(duration)));
			answer.put("trip", rows.toArray());
			return answer;
		});
		backend.add("mobile.query_month_report", (user, p) -> {
			Calendar month = Calendar.getInstance();
			try {
				month.setTime(format("yyyy-MM").parse(String.valueOf(p[0])));
			} catch (ParseException e) {
				throw Backend.fault(400, "月份格式错误");
			}
			double[] now = monthFigures(user, month, true);
			Calendar before = (Calendar) month.clone();
			before.add(Calendar.MONTH, -1);
			double[] last = monthFigures(user, before, false);
			String[] names = { "totalMileage", "dayMileage", "totalGallon", "monthMPG", "totalCost", "dayCost" };
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("date", String.valueOf(p[0]));
			for (int i = 0; i < names.length; i++) {
				answer.put(names[i], round(now[i]));
				answer.put(names[i] + "Change", last[i] == 0 ? 0.0 : round((now[i] - last[i]) * 100 / last[i]));
			}
			TreeMap<Integer, double[]> days = new TreeMap<Integer, double[]>();
			String prefix = String.valueOf(p[0]);
			for (Map<String, Object> trip : trips(user)) {
				if (day(trip).startsWith(prefix)) {
					int dayNum = Integer.parseInt(day(trip).substring(8));
					if (!days.containsKey(dayNum)) {
						days.put(dayNum, new double[2]);
					}
					days.get(dayNum)[0] += num(trip, "distance");
					days.get(dayNum)[1] += num(trip, "gallon");
				}
			}
			List<Object> detail = new ArrayList<Object>();
			for (Map.Entry<Integer, double[]> entry : days.entrySet()) {
				double[] sums = entry.getValue();
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("dayNum", entry.getKey());
				row.put("dayMileage", round(sums[0]));
				row.put("dayGallon", round(sums[1]));
				row.put("dayMPG", mpg(sums[1], sums[0]));
				row.put("dayCost", round(sums[1] * price(user)));
				detail.add(row);
			}
			answer.put("dayDetail", detail.toArray());
			return answer;
		});
		backend.add("mobile.query_paiming", (user, p) -> {
			String range = String.valueOf(p[0]);
			String metric = String.valueOf(p[1]);
			if (!Arrays.asList("mileage", "gallon", "cost").contains(metric)) {
				throw Backend.fault(400, "排名类别错误");
			}
			final boolean lowFirst = !metric.equals("mileage");
			List<Object[]> ranked = new ArrayList<Object[]>();
			for (User other : backend.mUsers.values()) {
				boolean inRange = range.equals("all") || String.valueOf(other.mProfile.get("city")).equals(String.valueOf(user.mProfile.get("city")));
				Double score = score(other, metric);
				if (inRange && score != null) {
					ranked.add(new Object[] { other, score });
				}
			}
			Collections.sort(ranked, (a, b) -> lowFirst ? Double.compare((Double) a[1], (Double) b[1]) : Double.compare((Double) b[1], (Double) a[1]));
			List<Object> rows = new ArrayList<Object>();
			int myIndex = -1;
			for (Object[] entry : ranked) {
				int index = 1;
				for (Object[] better : ranked) {
					if (lowFirst ? (Double) better[1] < (Double) entry[1] : (Double) better[1] > (Double) entry[1]) {
						index++;
					}
				}
				User other = (User) entry[0];
				if (other == user) {
					myIndex = index;
				}
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("userIndex", index);
				row.put("userPhotoUrl", other.mProfile.get("avatar") instanceof byte[] ? Backend.HOST + "/paiming/avatar/" + other.mId : "");
				row.put("userNickName", other.mProfile.get("screenName"));
				row.put("userCity", other.mProfile.get("city"));
				row.put("userScore", round((Double) entry[1]));
				rows.add(row);
			}
			Double myScore = score(user, metric);
			Map<String, String> rules = new HashMap<String, String>();
			rules.put("mileage", "按本月行驶里程排名，里程多者在前");
			rules.put("gallon", "按本月百公里油耗排名，油耗低者在前");
			rules.put("cost", "按本年度用车花费排名，花费少者在前");
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("myIndex", myIndex);
			answer.put("myScore", myScore == null ? 0.0 : round(myScore));
			answer.put("total", ranked.size());
			answer.put("rule", Backend.b64(rules.get(metric)));
			answer.put("dataArray", rows.toArray());
			return answer;
		});
		backend.add("mobile.query_week_review", (user, p) -> {
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> week : page(reviews(user), p[0], p[1])) {
				Map<String, Object> row = new HashMap<String, Object>(week);
				row.put("url", Backend.HOST + "/report/" + user.mId + "/" + week.get("start") + ".html");
				rows.add(row);
			}
			return rows.toArray();
		});
		backend.add("mobile.query_inbox", (user, p) -> {
			List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>(list(user, "inbox"));
			Collections.reverse(newest);
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> message : page(newest, p[0], p[1])) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("messageTitle", Backend.b64(String.valueOf(message.get("title"))));
				row.put("messageContent", Backend.b64(String.valueOf(message.get("content")).replaceAll("<[^>]*>", "")));
				row.put("messageTime", message.get("time"));
				row.put("messageUrl", Backend.HOST + "/inbox/" + user.mId + "/" + message.get("id") + ".html");
				row.put("messageIsRead", message.get("messageIsRead"));
				rows.add(row);
			}
			return rows.toArray();
		});

		backend.route("/report/", exchange -> {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			User user = backend.mUsers.get(Integer.valueOf(parts[2]));
			String start = parts[3].replace(".html", "");
			for (Map<String, Object> week : reviews(user)) {
				if (week.get("start").equals(start)) {
					week.put("isread", "1");
					page(exchange, week.get("start") + "至" + week.get("end") + "简报",
							"<p>行驶里程：" + week.get("mileage") + " KM</p><p>耗油量：" + week.get("gallon")
							+ " L</p><p>燃油花费：" + week.get("cost") + " 元</p>");
					return;
				}
			}
			Backend.reply(exchange, 404, "text/plain", "no report".getBytes("UTF-8"));
		});
		backend.route("/inbox/", exchange -> {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			User user = backend.mUsers.get(Integer.valueOf(parts[2]));
			String id = parts[3].replace(".html", "");
			for (Map<String, Object> message : list(user, "inbox")) {
				if (message.get("id").equals(id)) {
					message.put("messageIsRead", 1);
					page(exchange, String.valueOf(message.get("title")), "<p>" + message.get("content") + "</p>");
					return;
				}
			}
			Backend.reply(exchange, 404, "text/plain", "no message".getBytes("UTF-8"));
		});
		backend.route("/paiming/avatar/", exchange -> {
			User user = backend.mUsers.get(Integer.valueOf(exchange.getRequestURI().getPath().replace("/paiming/avatar/", "")));
			Backend.reply(exchange, 200, "image/png", (byte[]) user.mProfile.get("avatar"));
		});
	}

	/** A message from the operator to every user there is, shown newest first in the message centre. */
	public static void postMessage(Backend backend, String title, String content) {
		AtomicInteger ids = backend.shared("messageIds", new AtomicInteger());
		for (User user : backend.mUsers.values()) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("id", String.valueOf(ids.incrementAndGet()));
			message.put("title", title);
			message.put("content", content);
			message.put("time", format("yyyy-MM-dd HH:mm").format(new Date()));
			message.put("messageIsRead", 0);
			list(user, "inbox").add(message);
		}
	}

	static List<Map<String, Object>> costs(User user) {
		return list(user, "costs");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(User user, String key) {
		if (!user.mData.containsKey(key)) {
			user.mData.put(key, new ArrayList<Map<String, Object>>());
		}
		return (List<Map<String, Object>>) user.mData.get(key);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> trips(User user) {
		Object trips = user.mData.get("trips");
		return trips == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) trips;
	}

	/**
	 * The user's weekly reports, newest first: one for each week (Monday to Sunday) that has ended and has
	 * trips, made or brought up to date from the trips as a report run would (a report keeps its "isread").
	 */
	public static synchronized List<Map<String, Object>> reviews(User user) {
		Calendar monday = Calendar.getInstance();
		monday.setFirstDayOfWeek(Calendar.MONDAY);
		TreeMap<String, double[]> weeks = new TreeMap<String, double[]>(Collections.reverseOrder());
		SimpleDateFormat date = format("yyyy-MM-dd");
		for (Map<String, Object> trip : trips(user)) {
			monday.setTimeInMillis((long) num(trip, "tripStamp") * 1000);
			monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			String start = date.format(monday.getTime());
			if (!weeks.containsKey(start)) {
				weeks.put(start, new double[2]);
			}
			weeks.get(start)[0] += num(trip, "distance");
			weeks.get(start)[1] += num(trip, "gallon");
		}
		Map<Object, Map<String, Object>> made = new HashMap<Object, Map<String, Object>>();
		for (Map<String, Object> report : list(user, "reviews")) {
			made.put(report.get("start"), report);
		}
		List<Map<String, Object>> reports = list(user, "reviews");
		reports.clear();
		String today = date.format(new Date());
		for (Map.Entry<String, double[]> week : weeks.entrySet()) {
			Calendar sunday = Calendar.getInstance();
			try {
				sunday.setTime(date.parse(week.getKey()));
			} catch (ParseException e) {
				throw new IllegalStateException(e);
			}
			sunday.add(Calendar.DATE, 6);
			String end = date.format(sunday.getTime());
			if (end.compareTo(today) < 0) {
				Map<String, Object> report = made.containsKey(week.getKey()) ? made.get(week.getKey()) : new HashMap<String, Object>();
				report.put("start", week.getKey());
				report.put("end", end);
				report.put("mileage", String.valueOf(round(week.getValue()[0])));
				report.put("gallon", String.valueOf(round(week.getValue()[1])));
				report.put("cost", String.valueOf(round(week.getValue()[1] * price(user))));
				if (!report.containsKey("isread")) {
					report.put("isread", "0");
				}
				reports.add(report);
			}
		}
		return reports;
	}

	/** totalMileage, dayMileage, totalGallon, monthMPG, totalCost, dayCost of the month (days so far when current). */
	private static double[] monthFigures(User user, Calendar month, boolean toToday) {
		String prefix = format("yyyy-MM").format(month.getTime());
		double mileage = 0, gallon = 0;
		for (Map<String, Object> trip : trips(user)) {
			if (day(trip).startsWith(prefix)) {
				mileage += num(trip, "distance");
				gallon += num(trip, "gallon");
			}
		}
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (toToday && prefix.equals(format("yyyy-MM").format(new Date()))) {
			days = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		}
		double cost = gallon * price(user);
		return new double[] { mileage, mileage / days, gallon, mpg(gallon, mileage), cost, cost / days };
	}

	/** The user's figure for a ranking, or null when the user has none to be ranked by. */
	private static Double score(User user, String metric) {
		String month = format("yyyy-MM").format(new Date());
		String year = month.substring(0, 4);
		double mileage = 0, gallon = 0, yearGallon = 0;
		for (Map<String, Object> trip : trips(user)) {
			if (day(trip).startsWith(month)) {
				mileage += num(trip, "distance");
				gallon += num(trip, "gallon");
			}
			if (day(trip).startsWith(year)) {
				yearGallon += num(trip, "gallon");
			}
		}
		if (metric.equals("cost")) {
			double cost = yearGallon * price(user);
			for (Map<String, Object> record : costs(user)) {
				if (String.valueOf(record.get("date")).startsWith(year)) {
					cost += (Double) record.get("amount");
				}
			}
			return cost > 0 ? cost : null;
		}
		if (mileage <= 0) {
			return null;
		}
		return metric.equals("mileage") ? mileage : mpg(gallon, mileage);
	}

	private static <T> List<T> page(List<T> all, Object page, Object size) {
		int count = Integer.parseInt(String.valueOf(size));
		int from = Integer.parseInt(String.valueOf(page)) * count;
		return all.subList(Math.min(from, all.size()), Math.min(from + count, all.size()));
	}

	private static void page(com.sun.net.httpserver.HttpExchange exchange, String title, String body) throws IOException {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
		Backend.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private static String day(Map<String, Object> trip) {
		return format("yyyy-MM-dd").format(new Date((long) num(trip, "tripStamp") * 1000));
	}

	static double num(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? 0 : Double.parseDouble(String.valueOf(value));
	}

	private static double price(User user) {
		return Double.parseDouble(String.valueOf(user.mProfile.get("fuelPrice")));
	}

	private static double mpg(double gallon, double distance) {
		return distance > 0 ? round(gallon * 100 / distance) : 0.0;
	}

	private static double speed(double distance, double seconds) {
		return seconds > 0 ? round(distance * 3600 / seconds) : 0.0;
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private static String text(double amount) {
		return new BigDecimal(String.valueOf(amount)).stripTrailingZeros().toPlainString();
	}

	private static String span(double seconds) {
		long minutes = Math.round(seconds / 60);
		return minutes >= 60 ? minutes / 60 + "小时" + minutes % 60 + "分钟" : minutes + "分钟";
	}

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA);
	}
}
