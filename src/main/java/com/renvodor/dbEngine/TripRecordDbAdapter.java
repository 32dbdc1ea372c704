/*
 * Stores trip summaries per user in the triprecord table and tracks whether each has been
 * uploaded. keepTripRecord inserts a row marked not uploaded. getTripRecord returns the oldest
 * pending rows for a user, and updateTripUploaded marks a row by id with an upload time so that
 * later getTripRecord calls skip it. Each method takes the writable database from
 * RenvodorApplication and closes it before returning.
 */
package com.renvodor.dbEngine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvodor.RenvodorApplication;
import com.renvodor.entity.TripRecord;

import java.util.ArrayList;
import java.util.List;

public class TripRecordDbAdapter {
	public final static String TABLE_NAME = "triprecord";
	public final static String ID = "id";
	/**
	 * The leading space only appears as whitespace in the CREATE and INSERT statements this name
	 * is concatenated into.
	 */
	public final static String STAMP = " stamp";
	public final static String ISUPLOAD = "isupload";
	public final static String UPLOADSTAMP = "upload_stamp";
	public final static String HARDWARESTAMP = "hardware_stamp";
	public final static String TRIPSTAMP = "trip_stamp";
	public final static String DURATION = "duration";
	public final static String DISTANCE = "distance";
	public final static String GALLON = "gallon";
	public final static String IDLEGALLON = "idle_gallon";
	public final static String AVGVOLTAGE = "avg_voltage";
	public final static String AVGECT = "avg_ect";
	public final static String OPTRPM = "opt_rpm";
	public final static String OPTVSS = "opt_vss";
	public final static String OPTMPG = "opt_mpg";
	public final static String OPTGPH = "opt_gph";
	public final static String MAXVSS = "max_vss";
	public final static String IDLEDURATION = "idle_duration";
	public final static String ACC1 = "acc1";
	public final static String ACC2 = "acc2";
	public final static String ACC3 = "acc3";
	public final static String DEC1 = "dec1";
	public final static String DEC2 = "dec2";
	public final static String DEC3 = "dec3";
	public final static String DTC = "dtc";
	/**
	 * The user column is named "tripuser", and both inserts and the pending-trip query key on it.
	 */
	public final static String USER = "tripuser";

	private static final String TAG = "TripRecordAdapter";

	public static long keepTripRecord(TripRecord mTripRecord) {
		ContentValues tripRecordValues = new ContentValues();
		// The insert time is stored in whole seconds, for example 12,345 ms becomes 12.
		tripRecordValues.put(STAMP, System.currentTimeMillis() / 1000);
		// False binds as 0 and is stored as "0" in the text column. getTripRecord's isupload=0
		// still matches it, because SQLite gives the bare literal the column's text affinity when
		// comparing.
		tripRecordValues.put(ISUPLOAD, false);

		tripRecordValues.put(HARDWARESTAMP, mTripRecord.hardwareStamp);

		tripRecordValues.put(USER, mTripRecord.username);
		tripRecordValues.put(TRIPSTAMP, mTripRecord.tripStamp);
		tripRecordValues.put(DISTANCE, mTripRecord.distance);
		tripRecordValues.put(DURATION, mTripRecord.duration);
		tripRecordValues.put(GALLON, mTripRecord.gallon);
		tripRecordValues.put(AVGVOLTAGE, mTripRecord.avgVoltage);
		tripRecordValues.put(AVGECT, mTripRecord.avgECT);
		tripRecordValues.put(OPTRPM, mTripRecord.optRPM);
		tripRecordValues.put(OPTVSS, mTripRecord.optVSS);
		tripRecordValues.put(OPTMPG, mTripRecord.optMPG);
		tripRecordValues.put(MAXVSS, mTripRecord.maxVSS);
		tripRecordValues.put(IDLEDURATION, mTripRecord.idleDuration);

		tripRecordValues.put(ACC1, mTripRecord.acc1);
		tripRecordValues.put(ACC2, mTripRecord.acc2);
		tripRecordValues.put(ACC3, mTripRecord.acc3);

		tripRecordValues.put(DEC1, mTripRecord.dec1);
		tripRecordValues.put(DEC2, mTripRecord.dec2);
		tripRecordValues.put(DEC3, mTripRecord.dec3);

		tripRecordValues.put(DTC, mTripRecord.dtc);
		// This column exists on upgraded databases only because onUpgrade adds it with ALTER
		// TABLE.
		tripRecordValues.put(IDLEGALLON, mTripRecord.idleGallon);

		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		long key = mDb.insert(TABLE_NAME, null, tripRecordValues);
		mDb.close();
		return key;
	}

	public static List<TripRecord> getTripRecord(String user, int count) {
		List<TripRecord> trips = new ArrayList<TripRecord>();
		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		TripRecord trip;

		// Only rows of this user not yet uploaded are returned, oldest id first, with count passed
		// as the LIMIT. For example, with pending ids 4, 7, 9 and 12 and a count of 3, the query
		// returns 4, 7 and 9, and a count of 0 returns nothing.
		Cursor mCursor = mDb.query(TABLE_NAME, null, USER + "=? AND "
				+ ISUPLOAD + "=0", new String[] { user }, null, null, ID
				+ " asc", count + "");
		if (mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				trip = new TripRecord();
				trip.tripID = mCursor.getInt(mCursor.getColumnIndex(ID));
				// The columns hold text, and SQLite converts each value to the numeric type asked
				// for by getLong, getFloat or getInt. tripID keeps the row id so the caller can
				// pass it to updateTripUploaded.
				trip.hardwareStamp = mCursor.getLong(mCursor
						.getColumnIndex(HARDWARESTAMP));
				trip.hardwareStamp = mCursor.getLong(mCursor
						.getColumnIndex(HARDWARESTAMP));
				trip.tripStamp = mCursor.getLong(mCursor
						.getColumnIndex(TRIPSTAMP));
				trip.duration = mCursor.getLong(mCursor.getColumnIndex(DURATION));
				trip.distance = mCursor.getFloat(mCursor
						.getColumnIndex(DISTANCE));
				trip.gallon = mCursor.getFloat(mCursor.getColumnIndex(GALLON));
				trip.avgVoltage = mCursor.getFloat(mCursor
						.getColumnIndex(AVGVOLTAGE));
				trip.avgECT = mCursor.getFloat(mCursor.getColumnIndex(AVGECT));
				trip.optRPM = mCursor.getFloat(mCursor.getColumnIndex(OPTRPM));
				trip.optVSS = mCursor.getFloat(mCursor.getColumnIndex(OPTVSS));
				trip.optMPG = mCursor.getFloat(mCursor.getColumnIndex(OPTMPG));
				trip.maxVSS = mCursor.getFloat(mCursor.getColumnIndex(MAXVSS));
				trip.idleDuration = mCursor.getFloat(mCursor
						.getColumnIndex(IDLEDURATION));

				trip.acc1 = mCursor.getInt(mCursor.getColumnIndex(ACC1));
				trip.acc2 = mCursor.getInt(mCursor.getColumnIndex(ACC2));
				trip.acc3 = mCursor.getInt(mCursor.getColumnIndex(ACC3));

				trip.dec1 = mCursor.getInt(mCursor.getColumnIndex(DEC1));
				trip.dec2 = mCursor.getInt(mCursor.getColumnIndex(DEC2));
				trip.dec3 = mCursor.getInt(mCursor.getColumnIndex(DEC3));

				// Only the dtc value is read back as a string, so it is returned exactly as
				// stored.
				trip.dtc = mCursor.getString(mCursor.getColumnIndex(DTC));
				
				trip.idleGallon = mCursor.getFloat(mCursor.getColumnIndex(IDLEGALLON));
				trips.add(trip);
				// Each returned row id is logged under the TripRecordAdapter tag.
				Log.d(TAG, "id=" + mCursor.getInt(mCursor.getColumnIndex(ID)));
			}
		}
		mCursor.close();
		mDb.close();
		return trips;
	}

	/**
	 * Sets isupload to true, stored as "1", and records the upload time in seconds. The isupload=0
	 * filter in getTripRecord then no longer returns the row, and an id with no matching row
	 * changes nothing.
	 */
	public static void updateTripUploaded(int id) {
		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(UPLOADSTAMP, System.currentTimeMillis() / 1000);
		args.put(ISUPLOAD, true);
		mDb.update(TABLE_NAME, args, ID + "=?", new String[] { String.valueOf(id) });
		mDb.close();
	}
}
