/*
 * Plain mutable holder with no parsing; every field starts null or false.
 */
package com.renvodor.common;

/**
 * 月度报告列表中每一条记录所包含的信息
 */
public class MonthReportData {
	public String mStart;
	public String mEnd;
	public String mURL;
	public Float mMileage;
	public Float mGallon;
	public Float mCost;
	public boolean isRead;
}
