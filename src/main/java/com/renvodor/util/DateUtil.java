/*
 * Shares ready-made SimpleDateFormat instances with Chinese-locale patterns, from year only to
 * full seconds, plus two short slash-separated forms; SimpleDateFormat keeps mutable state, so
 * concurrent threads using one instance can interfere.
 */
package com.renvodor.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
	/**
	 * 可直接使用Format的时间格式，参照DateFormat相关子类说明
	 * 查看mFormat*字段
	 */
	
	// 年
	public static SimpleDateFormat mFormatYear = new SimpleDateFormat(
			"yyyy", Locale.CHINA);
	
	// 月
	public static SimpleDateFormat mFormatMonth = new SimpleDateFormat(
			"yyyy-MM", Locale.CHINA);

	// 天
	public static SimpleDateFormat mFormatDate = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.CHINA);

	// 分
	public static SimpleDateFormat mFormatFullShort = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.CHINA);

	// 秒
	public static SimpleDateFormat mFormatFullLong = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * yy keeps only the last two digits of the year.
	 */
	public static SimpleDateFormat mFormatGeneralShort = new SimpleDateFormat(
			"yy/MM/dd HH:mm", Locale.CHINA);
	
	public static SimpleDateFormat mFormatDateGeneralShort = new SimpleDateFormat(
			"yy/MM/dd", Locale.CHINA);
}
