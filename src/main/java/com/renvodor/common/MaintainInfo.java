/*
 * Turns an XML-RPC map into a nested TreeMap: outer key mileage, inner key action, inner value
 * material list. Outer keys are kept as sent and ordered numerically by the inner comparator.
 * Inner keys and list items are Base64-decoded. The no-argument constructor gives an empty map in
 * plain string order.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.xmlrpc.android.XMLRPCFault;

public class MaintainInfo {
	// [key=里程,
	// value=要做的项目]
	public final TreeMap<String, Map<String, List<String>>> mMaintainMap;

	/**
	 * Uses natural String ordering, not CollatorComparator, so keys added later sort as text, e.g.
	 * "15000K" before "7500K".
	 */
	public MaintainInfo() {
		mMaintainMap = new TreeMap<String, Map<String, List<String>>>();
	}

	public MaintainInfo(Object obj) throws XMLRPCFault {
		mMaintainMap = new TreeMap<String, Map<String, List<String>>>(new CollatorComparator());
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, Object> map = (Map) obj;
		Set<Entry<String, Object>> periodSet = map.entrySet();
		Iterator<Entry<String, Object>> iter = periodSet.iterator();
		while (iter.hasNext()) {
			Entry<String, Object> entry = iter.next();
			final String mileage = entry.getKey();

			// 此处Map<String, List<String>>是Map的Map
			// 内部TreeMap用来Map操作项目与所用材料。外部TreeMap用来Map里程数与内部TreeMap
			Map<String, List<String>> detailMap = new TreeMap<String, List<String>>();
			Object maintaindetail = entry.getValue();
			// Mileage entries whose value is not a Map are dropped rather than stored empty.
			if (maintaindetail instanceof Map) {
				Set<Entry<String, Object>> detailSet = ((Map<String, Object>) maintaindetail).entrySet();
				Iterator<Entry<String, Object>> mi = detailSet.iterator();
				while (mi.hasNext()) {
					List<String> actionList = new ArrayList<String>();

					Entry<String, Object> detailEntry = mi.next();
					String actionName = Base64Util.decode(detailEntry.getKey());
					if (actionName == null)
						continue;

					Object action = detailEntry.getValue();
					// A value that is not an Object[] leaves the action with an empty list. Null
					// elements inside the array are skipped.
					if (action != null && action instanceof Object[]) {
						Object[] actions = (Object[]) action;
						for (int i = 0; i < actions.length; i++) {
							if (actions[i] != null) {
								actionList.add(Base64Util.decode(actions[i].toString()));
							}
						}
					}
					detailMap.put(actionName, actionList);
				}
				mMaintainMap.put(mileage, detailMap);
			}
		}
	}

	// 去掉末尾一个字符后按数值比较里程
	class CollatorComparator implements Comparator<String> {
		Collator collator = Collator.getInstance();

		@Override
		public int compare(String o1, String o2) {
			// Both keys must be a number followed by exactly one character: "7500K" vs "15000K"
			// compares 7500 with 15000. A key like "abcK" makes Float.valueOf throw
			// NumberFormatException, which escapes the constructor. "5000K" and "5000M" compare
			// equal, so the later put replaces the earlier one. Keys of length one fall back to
			// string order.
			if (o1.length() > 1 && o2.length() > 1) {
				Float f1 = Float.valueOf(o1.substring(0, o1.length() - 1));
				Float f2 = Float.valueOf(o2.substring(0, o2.length() - 1));
				return f1.compareTo(f2);
			} else {
				return o1.compareTo(o2);
			}
		}
	}
}
