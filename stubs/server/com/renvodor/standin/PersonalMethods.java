/*
 * Backend stand-in (see Backend): the CRM server's points and medals methods: the user's state and the daily
 * sign-in, the medals, the points mall (with its offer pages and pictures), the points tasks with the
 * recommender's account, the points history, the coupon and lottery-ticket lists, and sharing.
 * Kept per user in user.mData: "coin" (Integer), "jifenHistory" (maps "date" yyyy-MM-dd, "text", "value"
 * Integer; oldest first), "huizhangEarned" (medal indexes), "qiandaoDate" (yyyy-MM-dd of the last sign-in)
 * with "qiandaoDays" (the run of days up to it), "shareDate", "tuijian" (the recommender's account),
 * "rewarded" (one-off tasks already paid), "jifenquan" (coupons: maps "title", "serial", "finishDate",
 * "usedDate" once used) and "choujiangquan" (lottery tickets: maps "title", "serial", "state"). Coupons
 * and tickets come from the mall's own pages, outside the app. What the user earns goes into
 * user.mData "event" (AccountMethods.takeEvent), handed out with the next user struct or user state.
 * Tasks done in other areas (the car set, the serial bound) are paid when the user's points are next read.
 */
package com.renvodor.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.renvodor.standin.Backend.User;

public class PersonalMethods {

	/** Medals: name | what earns it | points | rule; a medal's index (and picture) is its row. */
	static final String[] MEDALS = {
		"坚持不懈|连续签到7天|50|streak",
		"爱车达人|完成车辆设置|20|car",
		"产品用户|绑定产品序列号|20|serial",
		"推荐达人|推荐3位好友|50|recommend",
		"积分富翁|积分达到1000|100|coin",
	};

	/** Points tasks: target | title | points | daily. */
	static final String[] TASKS = {
		"qiandao|每日签到|5|1",
		"tuijian|填写推荐人|20|0",
		"carsetting|完成车辆设置|20|0",
		"bindserial|绑定产品|50|0",
		"share|分享|5|1",
		"recommend|推荐好友|30|0",
	};

	/** The mall's offers: template | title | note | points | flag | picture colour. */
	static final String[] OFFERS = {
		"0|洗车券|普洗一次，合作门店通用|100|1|3A7BD5",
		"0|保养工时8折券|到店保养工时费八折|300|2|2E9E5B",
		"1|加油卡抽奖|每周开奖，100元加油卡|50|0|D9822B",
		"1|车载香薰|送到家的车载香薰一瓶|500|0|8E44AD",
	};

	static void install(final Backend backend) {
		for (int i = 0; i < OFFERS.length; i++) {
			String[] offer = OFFERS[i].split("\\|");
			backend.page("/mall/" + i + ".png", picture(Integer.parseInt(offer[5], 16)));
			backend.page("/mall/" + i + ".html", html(offer[1], offer[2] + "<br>兑换需" + offer[3] + "积分"));
		}
		backend.route("/choujiang/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String serial = path.substring("/choujiang/".length()).replace(".html", "");
			for (User user : backend.mUsers.values()) {
				for (Map<String, Object> ticket : list(user, "choujiangquan")) {
					if (serial.equals(ticket.get("serial"))) {
						Backend.reply(exchange, 200, "text/html; charset=utf-8",
								html(String.valueOf(ticket.get("title")), serial + " " + ticket.get("state")));
						return;
					}
				}
			}
			Backend.reply(exchange, 404, "text/plain", ("no ticket " + serial).getBytes(StandardCharsets.UTF_8));
		});

		backend.add("mobile.query_user_state", (user, p) -> {
			settle(backend, user);
			return state(user);
		});
		backend.add("mobile.qiandao", (user, p) -> {
			settle(backend, user);
			if (!done(user, "qiandao")) {
				int days = streak(user) + 1;
				user.mData.put("qiandaoDate", LocalDate.now().toString());
				user.mData.put("qiandaoDays", days);
				reward(backend, user, "qiandao");
			}
			return state(user);
		});
		backend.add("mobile.query_huizhang", (user, p) -> {
			settle(backend, user);
			List<Integer> earned = earned(user);
			Object[] answer = new Object[MEDALS.length];
			for (int i = 0; i < MEDALS.length; i++) {
				String[] medal = MEDALS[i].split("\\|");
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("huizhangName", Backend.b64(medal[0]));
				item.put("huizhangDetail", Backend.b64(medal[1]));
				item.put("huizhangCoin", medal[2]);
				item.put("huizhangProgress", String.valueOf(earned.contains(i) ? 100 : progress(backend, user, medal[3])));
				item.put("huizhangIndex", String.valueOf(i));
				item.put("huizhangTypeIndex", String.valueOf(i));
				answer[i] = item;
			}
			return answer;
		});
		backend.add("mobile.query_jifen_mall", (user, p) -> {
			Object[] answer = new Object[OFFERS.length];
			for (int i = 0; i < OFFERS.length; i++) {
				String[] offer = OFFERS[i].split("\\|");
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("template", Integer.valueOf(offer[0]));
				item.put("title", Backend.b64(offer[1]));
				item.put("note", Backend.b64(offer[2]));
				item.put("coin", offer[3]);
				item.put("flag", Integer.valueOf(offer[4]));
				item.put("thumbUrl", Backend.HOST + "/mall/" + i + ".png");
				item.put("url", Backend.HOST + "/mall/" + i + ".html");
				answer[i] = item;
			}
			return answer;
		});
		backend.add("mobile.query_jifen_task", (user, p) -> {
			settle(backend, user);
			Object[] answer = new Object[TASKS.length];
			for (int i = 0; i < TASKS.length; i++) {
				String[] task = TASKS[i].split("\\|");
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("jifenTarget", task[0]);
				item.put("jifenTitle", Backend.b64(task[1]));
				item.put("jifenValue", task[2]);
				item.put("daily", Integer.valueOf(task[3]));
				item.put("flag", done(user, task[0]) ? 1 : 0);
				answer[i] = item;
			}
			return answer;
		});
		backend.add("mobile.register_tuijian_account", (user, p) -> {
			String account = String.valueOf(p[0]).trim();
			if (account.isEmpty()) {
				throw Backend.fault(400, "推荐人账号为空");
			}
			if (user.mData.containsKey("tuijian")) {
				throw Backend.fault(409, "已填写过推荐人");
			}
			User recommender = backend.findUser(account);
			if (recommender == null || recommender == user) {
				throw Backend.fault(404, "推荐人账号不存在");
			}
			user.mData.put("tuijian", account);
			reward(backend, user, "tuijian");
			reward(backend, recommender, "recommend");
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("event", AccountMethods.takeEvent(user));
			return answer;
		});
		backend.add("mobile.query_jifen_history", (user, p) -> {
			int page = Integer.parseInt(String.valueOf(p[0]));
			int size = Integer.parseInt(String.valueOf(p[1]));
			List<Map<String, Object>> history = list(user, "jifenHistory");
			List<Object> answer = new ArrayList<Object>();
			for (int i = history.size() - 1 - page * size; i >= 0 && answer.size() < size; i--) {
				Map<String, Object> entry = history.get(i);
				int value = (Integer) entry.get("value");
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("jifenDate", Backend.b64(String.valueOf(entry.get("date"))));
				item.put("jifenText", Backend.b64(String.valueOf(entry.get("text"))));
				item.put("jifenValue", (value > 0 ? "+" : "") + value);
				answer.add(item);
			}
			return answer.toArray();
		});
		backend.add("mobile.query_unused_jifenquan", (user, p) -> coupons(user, "unused"));
		backend.add("mobile.query_used_jifenquan", (user, p) -> coupons(user, "used"));
		backend.add("mobile.query_outdate_jifenquan", (user, p) -> coupons(user, "outdate"));
		backend.add("mobile.query_choujiangquan", (user, p) -> {
			List<Object> answer = new ArrayList<Object>();
			for (Map<String, Object> ticket : list(user, "choujiangquan")) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("choujiangTitle", Backend.b64(String.valueOf(ticket.get("title"))));
				item.put("choujiangSerialNumber", ticket.get("serial"));
				item.put("choujiangState", Backend.b64(String.valueOf(ticket.get("state"))));
				item.put("choujiangUrl", Backend.HOST + "/choujiang/" + ticket.get("serial") + ".html");
				answer.add(item);
			}
			return answer.toArray();
		});
		backend.add("mobile.share", (user, p) -> {
			settle(backend, user);
			if (!done(user, "share")) {
				user.mData.put("shareDate", LocalDate.now().toString());
				reward(backend, user, "share");
			}
			return Boolean.TRUE;
		});
	}

	/** Changes the user's points and notes it in the history (an offer bought gives a negative value). */
	public static void addPoints(User user, String text, int points) {
		user.mData.put("coin", coin(user) + points);
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("date", LocalDate.now().toString());
		entry.put("text", text);
		entry.put("value", points);
		list(user, "jifenHistory").add(entry);
	}

	/** Pays a task's points, tells the user through the event, then awards the medals now reached. */
	@SuppressWarnings("unchecked")
	static void reward(Backend backend, User user, String target) {
		for (String row : TASKS) {
			String[] task = row.split("\\|");
			if (task[0].equals(target)) {
				int points = Integer.parseInt(task[2]);
				addPoints(user, task[1], points);
				Map<String, Object> jifen = (Map<String, Object>) event(user).get("jifen");
				int before = jifen == null ? 0 : (Integer) jifen.get("coinChanged");
				jifen = new HashMap<String, Object>();
				jifen.put("action", Backend.b64(task[1]));
				jifen.put("coinChanged", before + points);
				event(user).put("jifen", jifen);
			}
		}
		medals(backend, user);
	}

	/** Awards every medal whose rule is now met; a medal's points may meet another's rule. */
	static void medals(Backend backend, User user) {
		List<Integer> earned = earned(user);
		for (int i = 0; i < MEDALS.length; i++) {
			String[] medal = MEDALS[i].split("\\|");
			if (!earned.contains(i) && progress(backend, user, medal[3]) >= 100) {
				earned.add(i);
				addPoints(user, "获得徽章" + medal[0], Integer.parseInt(medal[2]));
				Map<String, Object> huizhang = new HashMap<String, Object>();
				huizhang.put("huizhangName", Backend.b64(medal[0]));
				huizhang.put("huizhangCoin", medal[2]);
				huizhang.put("huizhangIndex", String.valueOf(i));
				event(user).put("huizhang", huizhang);
				i = -1;
			}
		}
	}

	/** Pays the one-off tasks that other areas complete (the car set, the serial bound). */
	@SuppressWarnings("unchecked")
	static void settle(Backend backend, User user) {
		if (!user.mData.containsKey("rewarded")) {
			user.mData.put("rewarded", new HashSet<String>());
		}
		Set<String> rewarded = (Set<String>) user.mData.get("rewarded");
		for (String target : new String[] { "carsetting", "bindserial" }) {
			if (done(user, target) && rewarded.add(target)) {
				reward(backend, user, target);
			}
		}
		medals(backend, user);
	}

	static boolean done(User user, String target) {
		String today = LocalDate.now().toString();
		switch (target) {
		case "qiandao":
			return today.equals(user.mData.get("qiandaoDate"));
		case "share":
			return today.equals(user.mData.get("shareDate"));
		case "tuijian":
			return user.mData.containsKey("tuijian");
		case "carsetting":
			return user.mData.containsKey("trimId");
		case "bindserial":
			return user.mData.get("SN") != null && String.valueOf(user.mData.get("SN")).length() > 0;
		default:
			// "recommend" pays again for every friend who names this account
			return false;
		}
	}

	/** How far the user is towards a medal's rule, in percent. */
	static int progress(Backend backend, User user, String rule) {
		switch (rule) {
		case "streak":
			return streak(user) * 100 / 7;
		case "car":
			return done(user, "carsetting") ? 100 : 0;
		case "serial":
			return done(user, "bindserial") ? 100 : 0;
		case "recommend":
			int friends = 0;
			for (User other : backend.mUsers.values()) {
				if (user.mMobile.equals(other.mData.get("tuijian"))) {
					friends++;
				}
			}
			return friends * 100 / 3;
		default:
			return coin(user) * 100 / 1000;
		}
	}

	/** Days signed in on end up to today or yesterday; 0 once a day is missed. */
	static int streak(User user) {
		Object last = user.mData.get("qiandaoDate");
		if (last == null || LocalDate.parse(String.valueOf(last)).isBefore(LocalDate.now().minusDays(1))) {
			return 0;
		}
		return (Integer) user.mData.get("qiandaoDays");
	}

	/** The user-state answer of mobile.query_user_state and mobile.qiandao. */
	static Map<String, Object> state(User user) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("coin", String.valueOf(coin(user)));
		answer.put("huizhang", String.valueOf(earned(user).size()));
		answer.put("qiandaoFlag", LocalDate.now().toString().equals(user.mData.get("qiandaoDate")) ? 1 : 0);
		answer.put("qiandaoDays", String.valueOf(streak(user)));
		answer.put("event", AccountMethods.takeEvent(user));
		return answer;
	}

	/** Coupons that are "unused" (still valid), "used" or "outdate" (expired unused). */
	static Object[] coupons(User user, String kind) {
		LocalDate today = LocalDate.now();
		List<Object> answer = new ArrayList<Object>();
		for (Map<String, Object> coupon : list(user, "jifenquan")) {
			LocalDate finish = LocalDate.parse(String.valueOf(coupon.get("finishDate")));
			String state = coupon.containsKey("usedDate") ? "used" : finish.isBefore(today) ? "outdate" : "unused";
			if (!state.equals(kind)) {
				continue;
			}
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("jifenTitle", Backend.b64(String.valueOf(coupon.get("title"))));
			item.put("jifenSerialNumber", coupon.get("serial"));
			if (kind.equals("used")) {
				item.put("jifenUsedDate", Backend.b64(String.valueOf(coupon.get("usedDate"))));
			} else {
				item.put("jifenFinishDate", Backend.b64(finish.toString()));
			}
			if (kind.equals("unused")) {
				item.put("jifenRemainDays", String.valueOf(ChronoUnit.DAYS.between(today, finish)));
			}
			answer.add(item);
		}
		return answer.toArray();
	}

	static int coin(User user) {
		Object coin = user.mData.get("coin");
		return coin == null ? 0 : (Integer) coin;
	}

	@SuppressWarnings("unchecked")
	static List<Integer> earned(User user) {
		if (!user.mData.containsKey("huizhangEarned")) {
			user.mData.put("huizhangEarned", new ArrayList<Integer>());
		}
		return (List<Integer>) user.mData.get("huizhangEarned");
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> list(User user, String key) {
		if (!user.mData.containsKey(key)) {
			user.mData.put(key, new ArrayList<Map<String, Object>>());
		}
		return (List<Map<String, Object>>) user.mData.get(key);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> event(User user) {
		if (!user.mData.containsKey("event")) {
			user.mData.put("event", new HashMap<String, Object>());
		}
		return (Map<String, Object>) user.mData.get("event");
	}

	static byte[] html(String title, String body) {
		return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** A plain picture of one colour, as the mall's offer pictures. */
	static byte[] picture(int rgb) {
		BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 120, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
