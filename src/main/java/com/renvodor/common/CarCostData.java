/*
 * Holds one car cost entry as five strings; a new entry gets today's date, and a copy duplicates
 * each field of another entry.
 */
package com.renvodor.common;

import android.text.format.Time;

public class CarCostData
{
	public String mId;
	public String mType;
	public String mDate;
	public String mLocation;
	public String mCost;

	public CarCostData()
	{
		mId = "";
		mType = "";
		Time time = new Time();
		time.setToNow();
		int year = time.year;
		// Time.month counts from 0, so index 2 becomes 3, which %02d prints as "03".
		int month = time.month + 1;
		int day = time.monthDay;
		mDate = String.format("%d-%02d-%02d", year, month, day);
		mLocation = "";
		mCost = "";
	}
	
	public CarCostData(CarCostData data)
	{
		mId = new String(data.mId);
		mType = new String(data.mType);
		mDate = new String(data.mDate);
		mLocation = new String(data.mLocation);
		mCost = new String(data.mCost);
	}
}
