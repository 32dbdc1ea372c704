/*
 * Decodes a map of Base64 titles and descriptions into a TreeMap sorted by decoded title. A
 * non-Map argument just leaves the map empty, with no fault.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class MonthlyCheckInfo {
	public final TreeMap<String, // title
			String// description
	> mCheckMap;

	public MonthlyCheckInfo(Object obj) {
		mCheckMap = new TreeMap<String, String>();
		if (obj instanceof Map) {
			Map<String, String> map = (Map<String, String>) obj;
			Set<Entry<String, String>> checkSet = map.entrySet();
			Iterator<Entry<String, String>> iter = checkSet.iterator();
			while (iter.hasNext()) {
				Entry<String, String> entry = iter.next();
				String title = Base64Util.decode(entry.getKey());
				String description = Base64Util.decode(entry.getValue());
				// Entries whose title decodes to null are skipped. A later duplicate title
				// replaces the earlier description.
				if (title != null) {
					mCheckMap.put(title, description);
				}
			}
		}
	}

	@Override
	public String toString() {
		// Lists only the descriptions, numbered from 1 in title order, e.g. "1、 A\n2、 B\n". An
		// empty map returns "".
		String ret = "";
		int count = 1;
		for (Entry<String, String> entry : mCheckMap.entrySet()) {
			ret += count + "、 " + entry.getValue() + "\n";
			count++;
		}
		return ret;
	}
}
