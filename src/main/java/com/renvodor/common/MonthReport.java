/*
 * Parses a monthly driving report from an XML-RPC map: the month date, six figures each paired
 * with a percentage change, then an optional list of per-day entries built by DayReport. Any parse
 * failure, in the month or in a day, ends construction with XMLRPCFault 500, so no partially built
 * report is returned.
 */
package com.renvodor.common;

import com.renvodor.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class MonthReport {
	public final Date mDate;

	public final float totalMileage;
	public final float totalMileageChange; // 百分比

	public final float dayMileage;
	public final float dayMileageChange; // 百分比

	public final float totalGallon;
	public final float totalGallonChange; // 百分比

	public final float monthMPG;
	public final float monthMPGChange; // 百分比

	public final float totalCost;
	public final float totalCostChange; // 百分比

	public final float dayCost;
	public final float dayCostChange; // 百分比

	public final List<DayReport> mDayReport;

	public MonthReport(Object obj) throws XMLRPCFault {
		// Assigned before anything can return, so the final list is set on every path, including
		// the early return when dayDetail is absent.
		mDayReport = new ArrayList<DayReport>();
		if (!(obj instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, Object> reportMap = (Map) obj;
		try {
			mDate = DateUtil.mFormatMonth.parse(String.valueOf(reportMap.get("date")));

			// Each value is read through String.valueOf, so a missing key becomes "null" and
			// parseFloat throws NumberFormatException. For example, "12.5" gives 12.5f, but an
			// absent totalCost aborts the whole report.
			totalMileage = Float.parseFloat(String.valueOf(reportMap.get("totalMileage")));
			totalMileageChange = Float.parseFloat(String.valueOf(reportMap.get("totalMileageChange")));

			dayMileage = Float.parseFloat(String.valueOf(reportMap.get("dayMileage")));
			dayMileageChange = Float.parseFloat(String.valueOf(reportMap.get("dayMileageChange")));

			totalGallon = Float.parseFloat(String.valueOf(reportMap.get("totalGallon")));
			totalGallonChange = Float.parseFloat(String.valueOf(reportMap.get("totalGallonChange")));

			monthMPG = Float.parseFloat(String.valueOf(reportMap.get("monthMPG")));
			monthMPGChange = Float.parseFloat(String.valueOf(reportMap.get("monthMPGChange")));

			totalCost = Float.parseFloat(String.valueOf(reportMap.get("totalCost")));
			totalCostChange = Float.parseFloat(String.valueOf(reportMap.get("totalCostChange")));

			dayCost = Float.parseFloat(String.valueOf(reportMap.get("dayCost")));
			dayCostChange = Float.parseFloat(String.valueOf(reportMap.get("dayCostChange")));

			Object dayDetail = reportMap.get("dayDetail");
			// Every final field is set by this point, so returning here leaves a complete report
			// with an empty day list.
			if (dayDetail == null || !(dayDetail instanceof Object[]))
				return;

			Object[] objects = (Object[]) dayDetail;
			for (int i = 0; i < objects.length; i++) {
				// An XMLRPCFault from DayReport is not caught by either handler below and
				// propagates as is. Entries keep the server's array order.
				mDayReport.add(new DayReport(objects[i]));
			}
		} catch (ParseException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}

	public static class DayReport {
		public final int dayNumber;
		public final float dayMileage;
		public final float dayGallon;
		public final float dayMPG;
		public final float dayCost;

		/**
		 * Reads the day index from key "dayNum" as an integer: "3" works, but "3.0" throws
		 * NumberFormatException, which becomes XMLRPCFault 500 like the float fields.
		 */
		public DayReport(Object obj) throws XMLRPCFault {
			if (!(obj instanceof Map))
				throw new XMLRPCFault("数据格式错误！", 500);
			Map<String, Object> reportMap = (Map) obj;
			try {
				dayNumber = Integer.valueOf(String.valueOf(reportMap.get("dayNum")));
				dayMileage = Float.parseFloat(String.valueOf(reportMap.get("dayMileage")));
				dayGallon = Float.parseFloat(String.valueOf(reportMap.get("dayGallon")));
				dayMPG = Float.parseFloat(String.valueOf(reportMap.get("dayMPG")));
				dayCost = Float.parseFloat(String.valueOf(reportMap.get("dayCost")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new XMLRPCFault("数据格式错误！", 500);
			}
		}
	}

}
