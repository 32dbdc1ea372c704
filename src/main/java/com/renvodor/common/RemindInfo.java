/*
 * Holds four Remind entries. Each one's tag, action word, icon and description come from four
 * parallel static arrays indexed by position 0–3. The map constructor looks up each tag in the
 * server map and lets Remind read its date and flag. The no-argument constructor gives all four
 * with no date and the flag false. getRemind and getCount expose the entries by that same index.
 */
package com.renvodor.common;

import com.renvodor.carservice.R;
import com.renvodor.util.StringUtil;

import java.io.Serializable;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

/* 车辆年检、驾照年审、驾照换证、车辆续保提醒 */
public class RemindInfo {
	/**
	 * The four arrays must keep the same length and order, since position n in each describes the
	 * same reminder.
	 */
	private static String[] RemindTags = { "carCheck", "driveLicenseCheck", "driveLicenseChange", "rental" };
	private static String[] RemindActions = { "年检", "年审", "换证", "续保" };
	private static String[] RemindDescs = { "车辆年检提醒", "驾照年审提醒", "驾照换证提醒", "车辆续保提醒" };
	private static int[] RemindIcons = { R.drawable.icon_remind_0, R.drawable.icon_remind_1, R.drawable.icon_remind_2,
			R.drawable.icon_remind_3 };

	public static class Remind implements Serializable {
		private static final long serialVersionUID = 8923205407536339915L;
		public final String mType;
		public final String mAction;
		public final int mIcon;
		public final String mDesc;
		public final int mPosition;
		public String mDate;
		public boolean mFlag;

		/**
		 * position must be 0–3, or the array reads throw ArrayIndexOutOfBoundsException.
		 */
		public Remind(int position) {
			mType = RemindTags[position];
			mAction = RemindActions[position];
			mIcon = RemindIcons[position];
			mDesc = RemindDescs[position];
			mPosition = position;
			mDate = null;
			mFlag = false;
		}

		public Remind(int position, Object remindobj) throws XMLRPCFault {
			mType = RemindTags[position];
			mAction = RemindActions[position];
			mIcon = RemindIcons[position];
			mDesc = RemindDescs[position];
			mPosition = position;
			if (remindobj == null) {
				mDate = null;
				mFlag = false;
			} else {
				if (!(remindobj instanceof Map))
					throw new XMLRPCFault("数据格式错误！", 500);
				Map<String, String> remindMap = (Map) remindobj;
				// A date that StringUtil.isEmpty judges empty is stored as null, so an unset date
				// is always null here.
				mDate = StringUtil.isEmpty(remindMap.get("date")) ? null : remindMap.get("date");
				mFlag = StringUtil.isTrue(remindMap.get("flag"));
			}
		}

	}

	private Remind mCarCheck;
	private Remind mDriveLicenseCheck;
	private Remind mDriveLicenseChange;
	private Remind mRental;

	public RemindInfo(Object remindObject) throws XMLRPCFault {
		if (!(remindObject instanceof Map))
			throw new XMLRPCFault("数据格式错误！", 500);
		Map<String, Object> remindMap = (Map) remindObject;
		// A missing tag passes null, which Remind treats as unset rather than as an error.
		mCarCheck = new Remind(0, remindMap.get(RemindTags[0]));
		mDriveLicenseCheck = new Remind(1, remindMap.get(RemindTags[1]));
		mDriveLicenseChange = new Remind(2, remindMap.get(RemindTags[2]));
		mRental = new Remind(3, remindMap.get(RemindTags[3]));
	}

	/* 供本地使用而产生的空的RemindInfo */
	public RemindInfo() {
		mCarCheck = new Remind(0);
		mDriveLicenseCheck = new Remind(1);
		mDriveLicenseChange = new Remind(2);
		mRental = new Remind(3);
	}

	public Remind getRemind(int position) {
		Remind ret = null;
		// Positions outside 0–3 fall through and return null.
		switch (position) {
		case 0:
			ret = mCarCheck;
			break;
		case 1:
			ret = mDriveLicenseCheck;
			break;
		case 2:
			ret = mDriveLicenseChange;
			break;
		case 3:
			ret = mRental;
			break;
		}
		return ret;
	}

	public static int getCount() {
		// Must match the length of the tag arrays.
		return 4;
	}
}
