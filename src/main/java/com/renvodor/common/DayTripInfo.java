/*
 * Parses one day's driving summary from an XML-RPC map and, when a "trip" array is present, builds
 * one TripInfo per element in array order. Numbers go through Float.parseFloat on the value's
 * text, and the duration texts go through Base64Util.decode. Non-map input or bad number text
 * becomes an XMLRPCFault with code 500.
 */
package com.renvodor.common;

import com.renvodor.util.Base64Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class DayTripInfo
{

	public final float mMPG;
	public final float mMileage;
	public final float mCost;
	public final float mIdleCost;
	public final float mGallon;
	public final float mIdleGallon;
	public final float mSpeed;
	public final String mDuration;
	/**
	 * Empty when the day map has no trip array.
	 */
	public final List<TripInfo> mTrips = new ArrayList<>();

	public static class TripInfo
	{
		public final String mID;
		public final String mStartTime;
		public final String mStopTime;
		public final String mStayTime;
		public final String mDuration;
		public final float mMileage;
		public final float mCost;
		public final float mGallon;
		public final float mMPG;
		public final float mSpeed;
		public final float mVss;
		public final float mIdleGallon;
		public final float mIdleCost;
		public final float mAvgVoltage;
		public final float mPeakEct;

		/**
		 * Applies the same checks as the outer constructor to one element of the trip array.
		 */
		public TripInfo(Object obj) throws XMLRPCFault {
			if (!(obj instanceof Map)) {
				throw new XMLRPCFault("数据格式错误！", 500);
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) obj;

			try {
				// The ID and times are kept as raw text; a missing key becomes the text "null".
				mID = String.valueOf(map.get("tripID"));
				mStartTime = String.valueOf(map.get("startTime"));
				mStopTime = String.valueOf(map.get("stopTime"));
				mStayTime = Base64Util.decode(String.valueOf(map.get("stayTime")));
				mDuration = Base64Util.decode(String.valueOf(map.get("duration")));
				// Several keys differ from the field names: distance feeds mMileage, maxVSS feeds
				// mVss and peakECT feeds mPeakEct.
				mMileage = Float.parseFloat(String.valueOf(map.get("distance")));
				mCost = Float.parseFloat(String.valueOf(map.get("cost")));
				mGallon = Float.parseFloat(String.valueOf(map.get("gallon")));
				mMPG = Float.parseFloat(String.valueOf(map.get("mpg")));
				mSpeed = Float.parseFloat(String.valueOf(map.get("speed")));
				mVss = Float.parseFloat(String.valueOf(map.get("maxVSS")));
				mIdleGallon = Float.parseFloat(String.valueOf(map.get("idleGallon")));
				mIdleCost = Float.parseFloat(String.valueOf(map.get("idleCost")));
				mAvgVoltage = Float.parseFloat(String.valueOf(map.get("avgVoltage")));
				mPeakEct = Float.parseFloat(String.valueOf(map.get("peakECT")));
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				throw new XMLRPCFault("数据格式错误！", 500);
			}
		}
	}

	public DayTripInfo(Object obj) throws XMLRPCFault {
		if (!(obj instanceof Map)) {
			throw new XMLRPCFault("数据格式错误！", 500);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) obj;

		try {
			mMPG = Float.parseFloat(String.valueOf(map.get("mpg")));
			mMileage = Float.parseFloat(String.valueOf(map.get("distance")));
			mCost = Float.parseFloat(String.valueOf(map.get("cost")));
			mIdleCost = Float.parseFloat(String.valueOf(map.get("idleCost")));
			mGallon = Float.parseFloat(String.valueOf(map.get("gallon")));
			mIdleGallon = Float.parseFloat(String.valueOf(map.get("idleGallon")));
			mSpeed = Float.parseFloat(String.valueOf(map.get("speed")));
			// Duration is decoded text rather than a parsed number, so it never reaches the
			// NumberFormatException catch below.
			mDuration = Base64Util.decode(String.valueOf(map.get("duration")));

			// A missing or non-array trip value is not an error; mTrips just stays empty.
			Object trips = map.get("trip");
			if (trips != null && trips instanceof Object[]) {
				Object[] objects = (Object[]) trips;
				for (int i = 0; i < objects.length; i++) {
					// An XMLRPCFault from a bad trip is not caught here, so one bad trip fails the
					// whole day.
					mTrips.add(new TripInfo(objects[i]));
				}
			}
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			throw new XMLRPCFault("数据格式错误！", 500);
		}
	}
}
