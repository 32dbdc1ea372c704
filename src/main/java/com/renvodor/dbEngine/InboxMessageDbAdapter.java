/*
 * Static helpers that store, list, count, mark and delete per-user inbox messages in the inbox
 * table. Each call gets the writable database from RenvodorApplication, and every method except
 * delete closes it before returning. The read flag is written as a boolean, and the unread count
 * and message list read it back as a number.
 */
package com.renvodor.dbEngine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvodor.RenvodorApplication;
import com.renvodor.common.InboxMessage;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageDbAdapter {
	public static final String TABLE_NAME = "inbox";
	public static final String ID = "id";
	public static final String STAMP = "stamp";
	public static final String UID = "uid";
	
	/**
	 * The column is named "read", a name that getUnReadCount's raw SQL also spells out literally.
	 */
	public static final String HASREAD = "read";
    public static final String MESSAGEID = "messageid";
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String MESSAGE = "message";

	private static final String TAG = "InboxMessageDbAdapter";

	/**
	 * A key of 0 clears the whole table. AUTOINCREMENT ids start at 1, so 0 never names a real
	 * row.
	 */
	public static void delete(int key) {
		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		if (key == 0) {
			mDb.delete(TABLE_NAME, null, null);
		} else {
			mDb.delete(TABLE_NAME, ID+"=?", new String[] {String.valueOf(key)});
		}
	}
	
	public static void updateReadStatus(int key) {
		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		ContentValues args = new ContentValues();
		// ContentValues binds true as the integer 1. Because the column has text affinity, it is
		// stored as "1", which getUnReadCount's read="0" test then excludes.
		args.put(HASREAD, true);
		mDb.update(TABLE_NAME, args, ID+"=?", new String[] {String.valueOf(key)});
		mDb.close();
	}
	
	public static long getTotalCount(String uid) {
	    long count = 0;
	    SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
	    // The count covers read and unread messages of the given uid alike.
	    String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE uid=?;";
	    Cursor mCursor = mDb.rawQuery(sql, new String[] {uid});
	    if (mCursor.moveToNext()) {
    	    count = mCursor.getLong(0);
    	}
    	mCursor.close();
    	mDb.close();
    	return count;
	}
	
	public static long getUnReadCount(String uid) {
        long count = 0;
	    SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
	    String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE uid=? AND read=?;";
	    // An unread message was stored with mHasRead false. That binds 0 and is kept as the text
	    // "0", so it matches the bound "0" here. For example, three rows for a uid with one marked
	    // read give a count of 2.
	    Cursor mCursor = mDb.rawQuery(sql, new String[] {uid,"0"});
	    if (mCursor.moveToNext()) {
    	    count = mCursor.getLong(0);
    	}
    	mCursor.close();
    	mDb.close();
    	return count;
	}

	public static List<InboxMessage> getMessage(String uid) {
		List<InboxMessage> messages = new ArrayList<InboxMessage>();
		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		InboxMessage message;

		Cursor mCursor = mDb.query(TABLE_NAME, null, UID+"=?",
				new String[] { uid }, null, null, ID+" DESC");
		if (mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				message = new InboxMessage();
				message.mKey = mCursor.getInt(mCursor.getColumnIndex(ID));
				message.mID = mCursor.getString(mCursor.getColumnIndex(MESSAGEID));
				message.mUID = mCursor.getString(mCursor.getColumnIndex(UID));
				message.mStamp = mCursor.getLong(mCursor.getColumnIndex(STAMP));
				// Any nonzero value in the read column maps to true, so a stored "1" becomes
				// mHasRead true.
				message.mHasRead = mCursor.getInt(mCursor.getColumnIndex(HASREAD)) != 0;
				message.mTitle = mCursor.getString(mCursor.getColumnIndex(TITLE));
				message.mMessage = mCursor.getString(mCursor.getColumnIndex(MESSAGE));
				message.mUrl = mCursor.getString(mCursor.getColumnIndex(URL));
				messages.add(message);
			}
		}
		mCursor.close();
		mDb.close();
		return messages;
	}

	/**
	 * The return value is the new row id, or -1 if SQLiteDatabase.insert fails. The key it returns
	 * is what updateReadStatus and delete expect.
	 */
	public static long keepMessage(InboxMessage mMessage) {
		ContentValues messageValues = new ContentValues();
		messageValues.put(MESSAGEID, mMessage.mID);
		messageValues.put(UID, mMessage.mUID);
		messageValues.put(STAMP, mMessage.mStamp);
		messageValues.put(HASREAD, mMessage.mHasRead);
		messageValues.put(TITLE, mMessage.mTitle);
		messageValues.put(MESSAGE, mMessage.mMessage);
		messageValues.put(URL, mMessage.mUrl);
		SQLiteDatabase mDb = RenvodorApplication.getInstance().getWritableDatabase();
		long key = mDb.insert(TABLE_NAME, null, messageValues);
		mDb.close();
		return key;
	}
}
