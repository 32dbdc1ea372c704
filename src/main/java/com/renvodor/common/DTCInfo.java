/*
 * Turns a flat XML-RPC array of six-field records into DTCDetail entries in a TreeMap keyed by
 * fault code, so iteration follows the codes' string order.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.lang.reflect.Array;
import java.util.TreeMap;

public class DTCInfo {
	public final TreeMap<String, DTCDetail> mDTCMap = new TreeMap<String, DTCDetail>();

	// 数组每6个元素为一条记录：故障码、车型、中文定义、上下文、描述、解决方法
	public DTCInfo(Object result) {
		// Input that is not an array, or whose length is not a multiple of 6, leaves the map
		// empty.
		if (result.getClass().isArray() && Array.getLength(result) % 6 == 0) {
			for (int i = 0; i < Array.getLength(result); i++) {
				// Arguments are evaluated left to right, so the five ++i steps read the record's
				// other elements in order, and the loop's i++ then reaches the next code. A length
				// of 12 gives records starting at 0 and 6. A repeated code replaces the earlier
				// entry.
				mDTCMap.put(String.valueOf(Array.get(result, i)),
						new DTCDetail(String.valueOf(Array.get(result, i)), Base64Util.decode(String.valueOf(Array.get(
								result, ++i))), Base64Util.decode(String.valueOf(Array.get(result, ++i))), "", Base64Util
								.decode(String.valueOf(Array.get(result, ++i))), Base64Util.decode(String.valueOf(Array
								.get(result, ++i))), Base64Util.decode(String.valueOf(Array.get(result, ++i)))));
			}
		}
	}

	public static class DTCDetail {
		public final String mCode;
		public final String mCar;
		public final String mDefineCN;
		public final String mDefineEN;
		public final String mContext;
		public final String mDescription;
		public final String mSolution;

		public DTCDetail(String code, String car, String defineCN, String defineEN, String context,
				String description, String solution) {
			this.mCode = code;
			this.mCar = car;
			this.mDefineCN = defineCN;
			this.mDefineEN = defineEN;
			this.mContext = context;
			this.mDescription = description;
			this.mSolution = solution;
		}

		@Override
		public String toString() {
			return null;
		}
	}
}
