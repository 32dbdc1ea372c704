/*
 * Backend stand-in (see Backend): the settings methods of the CRM server (save the profile, look up
 * a brand's car series and trims in the catalogue, save the car) and the cloud server's binding of
 * an OBD adapter's serial to the account.
 */
package com.renvodor.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renvodor.standin.Backend.User;

public class SettingsMethods {

	/**
	 * The car catalogue: brand | series | model year | trim | displacement (L) | fuel grade |
	 * tank (L) | rated consumption (L/100km). A trim's id is 1001 plus its row.
	 */
	static final String[] CATALOGUE = {
		"奥迪|奥迪A4L|2014款|1.8 TFSI 舒适型|1.8|97|65|7.5",
		"奥迪|奥迪A4L|2014款|2.0 TFSI 技术型|2.0|97|65|7.9",
		"奥迪|奥迪Q5|2013款|2.0 TFSI 进取型|2.0|97|75|9.1",
		"宝马|宝马3系|2014款|320Li 时尚型|2.0|97|60|7.2",
		"宝马|宝马5系|2014款|525Li 豪华设计套装|2.0|97|70|7.9",
		"奔驰|奔驰C级|2013款|C 260 时尚型|1.8|97|66|7.6",
		"本田|雅阁|2014款|2.0L EX 豪华版|2.0|93|65|7.0",
		"本田|雅阁|2013款|2.4L LX 舒适版|2.4|93|65|8.3",
		"本田|思域|2014款|1.8L 自动舒适版|1.8|93|50|7.1",
		"别克|英朗|2013款|GT 1.6L 手动进取版|1.6|93|60|6.9",
		"别克|君威|2014款|2.0L 领先型|2.0|93|70|8.7",
		"标致|标致308|2014款|1.6L 手动优尚型|1.6|93|60|7.1",
		"比亚迪|比亚迪F3|2014款|1.5L 手动舒适型|1.5|93|50|6.5",
		"长安|逸动|2014款|1.6L 手动豪华型|1.6|93|50|6.8",
		"长城|长城C30|2013款|1.5L 手动舒适型|1.5|93|50|6.9",
		"大众|速腾|2014款|1.6L 手动时尚型|1.6|93|55|6.9",
		"大众|速腾|2014款|1.4TSI 自动豪华型|1.4|93|55|6.2",
		"大众|速腾|2013款|1.6L 自动舒适型|1.6|93|55|7.3",
		"大众|帕萨特|2014款|1.8TSI DSG尊荣版|1.8|93|70|7.5",
		"大众|高尔夫|2014款|1.4TSI 自动豪华型|1.4|93|50|5.8",
		"丰田|卡罗拉|2014款|1.6L CVT GL|1.6|93|55|6.6",
		"丰田|凯美瑞|2013款|2.0G 豪华版|2.0|93|70|7.8",
		"福特|福克斯|2012款|1.6L 自动舒适型|1.6|93|55|6.9",
		"福特|蒙迪欧|2013款|2.0L GTDi200 豪华型|2.0|97|62|8.2",
		"哈弗|哈弗H6|2014款|1.5T 手动两驱精英型|1.5|93|58|8.7",
		"吉利|帝豪EC7|2014款|1.5L 手动精英型|1.5|93|50|6.9",
		"雷克萨斯|雷克萨斯ES|2013款|250 精英版|2.5|97|65|8.7",
		"马自达|马自达6|2014款|2.0L 自动豪华型|2.0|93|64|7.4",
		"奇瑞|艾瑞泽7|2014款|1.6L 手动致领版|1.6|93|53|7.0",
		"起亚|起亚K3|2013款|1.6L 自动GLS|1.6|93|50|6.5",
		"日产|轩逸|2012款|1.6XE CVT舒适版|1.6|93|52|6.4",
		"日产|天籁|2013款|2.0L XL舒适版|2.0|93|68|7.5",
		"荣威|荣威350|2014款|1.5L 手动迅达版|1.5|93|50|6.5",
		"斯柯达|明锐|2014款|1.6L 手动逸杰版|1.6|93|55|6.9",
		"三菱|翼神|2013款|1.8L 手动致尚版|1.8|93|59|7.6",
		"沃尔沃|沃尔沃S60L|2014款|T5 智进版|2.0|97|67|7.7",
		"现代|朗动|2013款|1.6L 自动尊贵型|1.6|93|53|6.9",
		"雪佛兰|科鲁兹|2013款|1.6L SL天地版 MT|1.6|93|60|6.9",
		"雪铁龙|世嘉|2014款|1.6L 手动品尚型|1.6|93|60|7.0",
		"阿尔法罗密欧|Giulietta|2013款|1.4T 豪华版|1.4|97|60|6.9",
		"阿斯顿马丁|V8 Vantage|2013款|4.7 S Coupe|4.7|97|80|13.9",
		"保时捷|卡宴|2014款|Cayenne 3.0T|3.0|97|85|9.9",
		"昌河|北斗星|2013款|1.4L 手动创业版|1.4|93|40|6.0",
		"东风|风神A60|2014款|1.6L 手动豪华型|1.6|93|52|6.9",
		"道奇|酷威|2013款|2.4L 两驱尊尚版|2.4|93|78|9.5",
		"菲亚特|菲翔|2013款|1.4T 手动劲享版|1.4|93|50|6.8",
		"法拉利|法拉利458|2013款|4.5L Italia|4.5|97|86|13.3",
		"广汽传祺|传祺GS5|2013款|2.0L 手动两驱舒适版|2.0|93|60|8.5",
		"观致|观致3|2014款|1.6L 手动致悦型|1.6|93|51|6.9",
		"海马|海马M3|2014款|1.5L 手动精英型|1.5|93|45|6.3",
		"红旗|红旗H7|2013款|2.0T 舒适型|2.0|97|70|8.9",
		"悍马|悍马H2|2008款|6.2L 标准型|6.2|97|121|17.0",
		"江淮|和悦|2013款|1.5L 手动舒适型|1.5|93|55|6.9",
		"捷豹|捷豹XF|2014款|2.0T 风华版|2.0|97|70|8.9",
		"吉普|自由客|2014款|2.4L 运动版|2.4|93|51|9.1",
		"凯迪拉克|凯迪拉克ATS|2014款|25T 舒适型|2.0|97|61|8.1",
		"克莱斯勒|克莱斯勒300C|2013款|3.6L 豪华版|3.6|93|72|10.3",
		"开瑞|开瑞K50|2015款|1.5L 手动舒适型|1.5|93|50|7.5",
		"路虎|揽胜极光|2014款|2.0T 5门耀动版|2.0|97|70|8.9",
		"铃木|天语SX4|2013款|1.6L 手动运动型|1.6|93|50|6.9",
		"林肯|林肯MKZ|2014款|2.0T 尊享版|2.0|97|63|8.1",
		"雷诺|科雷傲|2013款|2.5L 四驱舒适版|2.5|93|65|9.3",
		"玛莎拉蒂|总裁|2014款|3.0T 标准型|3.0|97|80|10.4",
		"迈巴赫|迈巴赫62|2013款|6.0T S|6.0|97|110|15.8",
		"纳智捷|大7 SUV|2013款|2.2T 两驱智慧型|2.2|93|70|10.6",
		"讴歌|讴歌RDX|2013款|3.0L 两驱精锐版|3.0|97|60|10.1",
		"欧宝|雅特|2013款|1.4T GTC全景风挡版|1.4|97|56|7.1",
		"斯巴鲁|森林人|2013款|2.0XS 舒适版|2.0|93|60|8.1",
		"双龙|享御|2013款|2.3L 两驱豪华版|2.3|93|70|10.5",
		"五菱|五菱宏光|2014款|1.5L S 舒适型|1.5|93|45|7.3",
		"英菲尼迪|英菲尼迪Q50|2014款|3.7L 豪华版|3.7|97|76|10.5",
		"一汽|威志V5|2013款|1.5L 手动尊贵型|1.5|93|45|6.3",
		"中华|中华H530|2014款|1.6L 手动舒适型|1.6|93|57|7.4",
		"众泰|众泰Z300|2014款|1.5L 手动精英型|1.5|93|48|7.2",
	};

	/** Price per litre of each fuel grade. */
	static final Map<String, Double> FUEL_PRICE = new HashMap<String, Double>();
	static {
		FUEL_PRICE.put("90", 7.0);
		FUEL_PRICE.put("93", 7.5);
		FUEL_PRICE.put("97", 8.0);
	}

	/** One catalogue row, split. */
	static String[] trim(String trimId) {
		for (int i = 0; i < CATALOGUE.length; i++) {
			if (String.valueOf(1001 + i).equals(trimId)) {
				return CATALOGUE[i].split("\\|");
			}
		}
		return null;
	}

	static void install(final Backend backend) {
		backend.add("mobile.commit_user", (user, p) -> {
			Map<String, Object> profile = user.mProfile;
			profile.put("screenName", p[0]);
			profile.put("city", p[1]);
			profile.put("gender", p[2]);
			profile.put("birthday", p[3]);
			profile.put("signature", p[4]);
			if (p[5] instanceof byte[] && ((byte[]) p[5]).length > 0) {
				profile.put("avatar", p[5]);
			} else {
				profile.remove("avatar");
			}
			return Boolean.TRUE;
		});
		backend.add("mobile.query_car_serial", (user, p) -> {
			String brand = Backend.unb64(p[0]);
			Map<String, Object> serials = new LinkedHashMap<String, Object>();
			for (int i = 0; i < CATALOGUE.length; i++) {
				String[] row = CATALOGUE[i].split("\\|");
				if (!row[0].equals(brand)) {
					continue;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> years = (Map<String, Object>) serials.get(Backend.b64(row[1]));
				if (years == null) {
					years = new LinkedHashMap<String, Object>();
					serials.put(Backend.b64(row[1]), years);
				}
				@SuppressWarnings("unchecked")
				List<Object> trims = (List<Object>) years.get(row[2]);
				if (trims == null) {
					trims = new ArrayList<Object>();
					years.put(row[2], trims);
				}
				Map<String, Object> trim = new HashMap<String, Object>();
				trim.put("trimID", String.valueOf(1001 + i));
				trim.put("trimName", Backend.b64(row[3]));
				trim.put("displacement", row[4]);
				trim.put("fuelType", row[5]);
				trim.put("fuelTankCapacity", row[6]);
				trims.add(trim);
			}
			return serials;
		});
		backend.add("mobile.commit_car", (user, p) -> {
			Map<String, Object> profile = user.mProfile;
			String trimId = String.valueOf(p[3]);
			String[] trim = null;
			if (trimId.length() > 0) {
				trim = trim(trimId);
				if (trim == null) {
					throw Backend.fault(404, "未找到该车款");
				}
			}
			double capacity;
			try {
				capacity = Double.parseDouble(String.valueOf(p[5]));
			} catch (NumberFormatException e) {
				throw Backend.fault(400, "油箱容量应为数字");
			}
			String fuelType = String.valueOf(p[4]);
			if (!FUEL_PRICE.containsKey(fuelType)) {
				throw Backend.fault(400, "汽油号应为90、93或97");
			}
			profile.put("carNo", p[0]);
			profile.put("engineNo", p[1]);
			profile.put("VIN", p[2]);
			if (trim != null) {
				profile.put("carBrand", Backend.b64(trim[0]));
				profile.put("carSerial", Backend.b64(trim[1]));
				profile.put("carTrim", Backend.b64(trim[2] + " " + trim[3]));
				profile.put("displacement", trim[4]);
				profile.put("MPG", trim[7]);
				user.mData.put("trimId", trimId);
			}
			profile.put("fuelType", fuelType);
			profile.put("fuelTankCapacity", String.valueOf(capacity));
			profile.put("fuelPrice", String.valueOf(FUEL_PRICE.get(fuelType)));

			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("displacement", Double.valueOf(String.valueOf(profile.get("displacement"))));
			answer.put("fuelTankCapacity", capacity);
			answer.put("fuelType", fuelType);
			answer.put("fuelPrice", FUEL_PRICE.get(fuelType));
			answer.put("MPG", Double.valueOf(String.valueOf(profile.get("MPG"))));
			answer.put("event", AccountMethods.takeEvent(user));
			return answer;
		});
		backend.add("mobile.bind_sn", (user, p) -> {
			if (user == null) {
				throw Backend.fault(401, "请先登录");
			}
			String serial = String.valueOf(p[0]);
			for (User other : backend.mUsers.values()) {
				if (other != user && serial.equals(other.mData.get("SN"))) {
					throw Backend.fault(409, "该序列号已被其他账号绑定");
				}
			}
			user.mData.put("SN", serial);
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("SN", serial);
			answer.put("CRMAddress", user.crmAddress());
			return answer;
		});
	}
}
