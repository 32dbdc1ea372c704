/*
 * Parses a car status snapshot from an XML-RPC map into mostly final fields. Numbers go through
 * Float.parseFloat or Integer.parseInt on the value's text, two timestamps go through
 * DateUtil.mFormatGeneralShort, and the fault code list is split on commas. Non-map input, or text
 * that fails to parse, becomes an XMLRPCFault with code 500, so callers see one exception type.
 * The no-argument constructor instead fills every final field with zero, empty text or null.
 */
package com.renvodor.common;

import com.renvodor.util.DateUtil;
import com.renvodor.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class CarState implements Serializable {

	private static final long serialVersionUID = -5245956438256670439L;

	/**
	 * Neither constructor sets these two; they stay null until assigned from outside.
	 */
	public String mHuizhang;
	public String mCoin;

	/**
	 * Null when mMileageUpdateTime is judged empty; otherwise parsed from that text.
	 */
	public final Date mMileageUpdateDate;
	public final float mCurrentMileage;
	public final String mMileageUpdateTime;

	/**
	 * Filled from the keys unreadReview and totalReview.
	 */
	public final int mUnreadMonthReview;
	public final int mTotalMonthReview;
	public final float mMonthMileage;
	public final float mMonthGallon;
	public final float mTrimMPG;
	public final float mMonthCost;
	public final String mLastMonthlyCheckTime;
	public final Date mLastMonthlyCheckDate;
	public final String[] mDTC;
	public final String mDTCUpdateTime;
	public final int mNextMaintainMileage;
	public final int mNextMaintainDays;
	public final float mNextMaintainPrice;
	public final int mWeizhangCount;
	public final int mNotification;

	public final float mTotalMileage;
	public final float mMPG;
	public final float mYearCost;
	public final int mECT;
	public final float mECTChange;
	public final float mVoltage;
	public final float mVoltageChange;
	public final int mDriveScore;
	public final float mDriveScoreChange;
	public final int driveScoreTD;
	public final int driveScoreAcc;
	public final int driveScoreDec;
	public final int driveScoreVss;
	public final int driveScoreIdle;
	public final float driveScoreTDChange;
	public final float driveScoreAccChange;
	public final float driveScoreDecChange;
	public final float driveScoreVssChange;
	public final float driveScoreIdleChange;
	public final float mDayMileage;
	public final float mPaimingDayMileage;
	public final float mPaimingMPG;
	public final float mPaimingYearCost;
	public final int inboxUnread;
	public final int inboxTotal;

	public CarState(Object obj) throws XMLRPCFault
	{
		// Checked before any field is read, so a non-map result fails with the same fault as bad
		// field text.
		if (!(obj instanceof Map))
		{
			throw new XMLRPCFault("数据格式错误！", 500);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) obj;

		{
			// Both catch blocks rethrow, so Java's definite-assignment rule is met even though the
			// final fields are not assigned on those paths.
			try
			{
				// String.valueOf turns a missing key into the text "null", which parseFloat
				// rejects, so every numeric key is required.
				mCurrentMileage = Float.parseFloat(String.valueOf(map.get("currentMileage")));
				// A missing key is kept as the literal text "null", and StringUtil.isEmpty sees
				// that text, not null.
				mMileageUpdateTime = String.valueOf(map.get("mileageUpdateTime"));
				if (StringUtil.isEmpty(mMileageUpdateTime))
				{
					mMileageUpdateDate = null;
				}
				else
				{
					// A ParseException here is caught below and becomes the same fault.
					mMileageUpdateDate = DateUtil.mFormatGeneralShort.parse(mMileageUpdateTime);
				}

				mLastMonthlyCheckTime = String.valueOf(map.get("lastMonthlyCheckTime"));
				if (StringUtil.isEmpty(mLastMonthlyCheckTime))
				{
					mLastMonthlyCheckDate = null;
				}
				else
				{
					mLastMonthlyCheckDate = DateUtil.mFormatGeneralShort.parse(mLastMonthlyCheckTime);
				}

				// Read as text first, so mDTC can stay null when StringUtil.isEmpty reports no
				// codes.
				String dtc = String.valueOf(map.get("dtc"));
				if (StringUtil.isEmpty(dtc))
				{
					mDTC = null;
				}
				else
				{
					// Codes are comma-separated, so "P0300,P0171" gives two entries; split drops
					// trailing empty strings, so "P0300," gives one.
					mDTC = dtc.split(",");
				}

				mDTCUpdateTime = String.valueOf(map.get("dtcUpdateTime"));
				// Integer fields need whole-number text: "5000" parses, but "5000.0" throws
				// NumberFormatException and becomes a fault.
				mNextMaintainMileage = Integer.parseInt(String.valueOf(map.get("nextMaintainMileage")));
				mNextMaintainDays = Integer.parseInt(String.valueOf(map.get("nextMaintainDays")));
				mNextMaintainPrice = Float.parseFloat(String.valueOf(map.get("nextMaintainPrice")));

				mMonthMileage = Float.parseFloat(String.valueOf(map.get("monthMileage")));
				mMonthGallon = Float.parseFloat(String.valueOf(map.get("monthGallon")));
				// "-" is accepted as no value and stored as 0; any other non-numeric text still
				// throws.
				if (String.valueOf(map.get("trimMPG")).equals("-"))
				{
					mTrimMPG = 0;
				}
				else
				{
					mTrimMPG = Float.parseFloat(String.valueOf(map.get("trimMPG")));
				}
				
				mMonthCost = Float.parseFloat(String.valueOf(map.get("monthCost")));

				mWeizhangCount = Integer.parseInt(String.valueOf(map.get("weizhangCount")));

				mUnreadMonthReview = Integer.parseInt(String.valueOf(map.get("unreadReview")));
				mTotalMonthReview = Integer.parseInt(String.valueOf(map.get("totalReview")));

				mNotification = Integer.parseInt(String.valueOf(map.get("notification")));
				
				mTotalMileage = Float.parseFloat(String.valueOf(map.get("totalMileage")));
				mMPG = Float.parseFloat(String.valueOf(map.get("mpg")));
				mYearCost = Float.parseFloat(String.valueOf(map.get("yearCost")));

				mECT = Integer.parseInt(String.valueOf(map.get("ect")));
				mECTChange = Float.parseFloat(String.valueOf(map.get("ectChange")));
				
				mVoltage = Float.parseFloat(String.valueOf(map.get("voltage")));
				mVoltageChange = Float.parseFloat(String.valueOf(map.get("voltageChange")));

				mDriveScore = Integer.parseInt(String.valueOf(map.get("driveScore")));
				mDriveScoreChange = Float.parseFloat(String.valueOf(map.get("driveScoreChange")));
				driveScoreTD = Integer.parseInt(String.valueOf(map.get("driveScoreTD")));
				driveScoreAcc = Integer.parseInt(String.valueOf(map.get("driveScoreAcc")));
				driveScoreDec = Integer.parseInt(String.valueOf(map.get("driveScoreDec")));
				driveScoreVss = Integer.parseInt(String.valueOf(map.get("driveScoreVss")));
				driveScoreIdle = Integer.parseInt(String.valueOf(map.get("driveScoreIdle")));
				driveScoreTDChange = Float.parseFloat(String.valueOf(map.get("driveScoreTDChange")));
				driveScoreAccChange = Float.parseFloat(String.valueOf(map.get("driveScoreAccChange")));
				driveScoreDecChange = Float.parseFloat(String.valueOf(map.get("driveScoreDecChange")));
				driveScoreVssChange = Float.parseFloat(String.valueOf(map.get("driveScoreVssChange")));
				driveScoreIdleChange = Float.parseFloat(String.valueOf(map.get("driveScoreIdleChange")));
				mDayMileage = Float.parseFloat(String.valueOf(map.get("dayMileage")));
				mPaimingDayMileage = Float.parseFloat(String.valueOf(map.get("paimingDayMileage")));
				mPaimingMPG = Float.parseFloat(String.valueOf(map.get("paimingMPG")));
				mPaimingYearCost = Float.parseFloat(String.valueOf(map.get("paimingYearCost")));
				
				inboxUnread = Integer.parseInt(String.valueOf(map.get("inboxUnread")));
				inboxTotal = Integer.parseInt(String.valueOf(map.get("inboxTotal")));

			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				// The stack trace is printed before the format error is turned into a fault with
				// code 500.
				throw new XMLRPCFault("数据格式错误！", 500);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				throw new XMLRPCFault("数据格式错误！", 500);
			}
		}
	}
	
	/**
	 * Every number is 0, and mMileageUpdateTime and mDTCUpdateTime are "". mLastMonthlyCheckTime,
	 * both dates and mDTC are null.
	 */
	public CarState()
	{
		mMileageUpdateDate = null;
		mCurrentMileage = 0;
		mMileageUpdateTime = "";

		mUnreadMonthReview = 0;
		mTotalMonthReview = 0;
		mMonthMileage = 0;
		mMonthGallon = 0;
		mTrimMPG = 0;
		mMonthCost = 0;
		mLastMonthlyCheckTime = null;
		mLastMonthlyCheckDate = null;
		mDTC = null;
		mDTCUpdateTime = "";
		mNextMaintainMileage = 0;
		mNextMaintainDays = 0;
		mNextMaintainPrice = 0;
		mWeizhangCount = 0;
		mNotification = 0;

		mTotalMileage = 0;
		mMPG = 0;
		mYearCost = 0;

		mECT = 0;
		mECTChange = 0;
		
		mVoltage = 0;
		mVoltageChange = 0;

		mDriveScore = 0;
		mDriveScoreChange = 0;
		driveScoreTD = 0;
		driveScoreAcc = 0;
		driveScoreDec = 0;
		driveScoreVss = 0;
		driveScoreIdle = 0;
		driveScoreTDChange = 0;
		driveScoreAccChange = 0;
		driveScoreDecChange = 0;
		driveScoreVssChange = 0;
		driveScoreIdleChange = 0;
		mDayMileage = 0;
		mPaimingDayMileage = 0;
		mPaimingMPG = 0;
		mPaimingYearCost = 0;
		
		inboxUnread = 0;
		inboxTotal = 0;
	}
}
