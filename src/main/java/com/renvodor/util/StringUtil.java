package com.renvodor.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers, including the display text of OBD readings. -10000 marks a reading that has not
 * been taken yet and is shown as "--".
 */
public class StringUtil {
	private static final int OBD_UNSET = -10000;
	private static final String OBD_UNSET_TEXT = "--";
	private static final int OBD_DECIMALS = 1;
	/**
	 * This means a 1 followed by ten digits, such as "13911112222". Spaces, a plus sign or a
	 * country code fail the match.
	 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

	/**
	 * True for null or "". The text "null" is not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Server flags arrive as "1" or "true"; anything else, null included, is false.
	 */
	public static boolean isTrue(String s) {
		if (s == null) {
			return false;
		}
		s = s.trim();
		// " TRUE " counts as true after trimming, but "yes", "on" and "2" do not.
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	/**
	 * An 11-digit mainland mobile number starting with 1.
	 */
	public static boolean isMobileNum(String s) {
		return s != null && MOBILE_PATTERN.matcher(s).matches();
	}

	/**
	 * Joins the parts with the separator: {"P0101","P0300"} and "," give "P0101,P0300".
	 */
	public static String implode(String[] parts, String sep) {
		StringBuilder sb = new StringBuilder();
		// An empty array gives "", and a single part is returned without the separator.
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String obdValueOf(float v) {
		return obdValueOf(v, OBD_DECIMALS);
	}

	/**
	 * Rounds half up to the given number of decimals: 3.14159 with 2 gives "3.14".
	 */
	public static String obdValueOf(float v, int decimals) {
		// -10000 is exactly representable as a float, so an unset reading matches this exact
		// comparison.
		if (v == OBD_UNSET) {
			return OBD_UNSET_TEXT;
		}
		// Locale.US keeps "." as the decimal separator whatever the device language. With the
		// default of 1 decimal, 12.34 gives "12.3".
		return String.format(Locale.US, "%." + decimals + "f", v);
	}

	public static String obdValueOf(int v) {
		if (v == OBD_UNSET) {
			return OBD_UNSET_TEXT;
		}
		return String.valueOf(v);
	}
}
