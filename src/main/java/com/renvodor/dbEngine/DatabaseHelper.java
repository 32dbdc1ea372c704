/*
 * Opens renvodor.db through SQLiteOpenHelper and owns the schema of the trip-record and inbox
 * tables. Column names come from the constants of TripRecordDbAdapter and InboxMessageDbAdapter,
 * so renaming a constant changes the SQL here. onCreate runs on a fresh install. onUpgrade runs
 * when the stored version is lower than DATABASE_VERSION.
 */
package com.renvodor.dbEngine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "DbAdapter";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
	 * time they are opened.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "renvodor.db";


	public DatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "creat table");
	    // Apart from the autoincrement id, every column is declared text. Numbers that the
	    // adapters bind are therefore stored as text, and the reads convert them back with
	    // getLong, getFloat or getInt.
	    String CREATE_TRIP_RECORD_TABLE = "CREATE TABLE " 
	        + TripRecordDbAdapter.TABLE_NAME 
	        + " (" + TripRecordDbAdapter.ID
			+ " " + " INTEGER primary key autoincrement,"
			+ TripRecordDbAdapter.STAMP + " text,"
	        + TripRecordDbAdapter.USER + " text,"
	        + TripRecordDbAdapter.ISUPLOAD + " text,"
	        + TripRecordDbAdapter.UPLOADSTAMP + " text,"
	        + TripRecordDbAdapter.HARDWARESTAMP + " text," 
	        + TripRecordDbAdapter.TRIPSTAMP + " text," 
	        + TripRecordDbAdapter.DURATION + " text," 
	        + TripRecordDbAdapter.DISTANCE + " text," 
	        + TripRecordDbAdapter.GALLON + " text," 
	        + TripRecordDbAdapter.AVGVOLTAGE + " text," 
	        + TripRecordDbAdapter.AVGECT + " text," 
	        + TripRecordDbAdapter.OPTRPM + " text," 
	        + TripRecordDbAdapter.OPTVSS + " text," 
	        + TripRecordDbAdapter.OPTMPG + " text," 
	        + TripRecordDbAdapter.MAXVSS + " text," 
	        + TripRecordDbAdapter.IDLEDURATION + " text," 
	        + TripRecordDbAdapter.ACC1 + " text," 
	        + TripRecordDbAdapter.ACC2 + " text," 
	        + TripRecordDbAdapter.ACC3 + " text," 
	        + TripRecordDbAdapter.DEC1 + " text," 
	        + TripRecordDbAdapter.DEC2 + " text," 
	        + TripRecordDbAdapter.DEC3 + " text," 
	        + TripRecordDbAdapter.DTC + " text," 
	        + TripRecordDbAdapter.IDLEGALLON + " text" + ");";

	    db.execSQL(CREATE_TRIP_RECORD_TABLE);
	    
	    // Both statements run in the same onCreate call, so a fresh database starts with both
	    // tables.
	    String CREATE_INBOX_MESSAGE_TABLE = "CREATE TABLE " 
	        + InboxMessageDbAdapter.TABLE_NAME 
	        + " (" + InboxMessageDbAdapter.ID
			+ " " + " INTEGER primary key autoincrement,"
	        + InboxMessageDbAdapter.STAMP + " text,"
	        + InboxMessageDbAdapter.UID + " text," 
	        + InboxMessageDbAdapter.HASREAD + " text," 
	        + InboxMessageDbAdapter.MESSAGEID + " text," 
	        + InboxMessageDbAdapter.TITLE + " text," 
	        + InboxMessageDbAdapter.URL + " text," 
	        + InboxMessageDbAdapter.MESSAGE + " text"  + ");";

	    db.execSQL(CREATE_INBOX_MESSAGE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "update sql");
        // Dropping the inbox table discards every stored message on upgrade. The table is then
        // rebuilt empty.
        String CREATE_INBOX_MESSAGE_TABLE = "DROP TABLE " 
            + InboxMessageDbAdapter.TABLE_NAME;
	    db.execSQL(CREATE_INBOX_MESSAGE_TABLE);
            
        // This definition must stay identical to the inbox table in onCreate. Otherwise fresh and
        // upgraded installs would end up with different columns.
        CREATE_INBOX_MESSAGE_TABLE = "CREATE TABLE " 
            + InboxMessageDbAdapter.TABLE_NAME 
            + " (" + InboxMessageDbAdapter.ID
            + " " + " INTEGER primary key autoincrement,"
            + InboxMessageDbAdapter.STAMP + " text,"
            + InboxMessageDbAdapter.UID + " text," 
            + InboxMessageDbAdapter.HASREAD + " text," 
            + InboxMessageDbAdapter.MESSAGEID + " text," 
            + InboxMessageDbAdapter.TITLE + " text," 
            + InboxMessageDbAdapter.URL + " text," 
            + InboxMessageDbAdapter.MESSAGE + " text"  + ");";
        db.execSQL(CREATE_INBOX_MESSAGE_TABLE);
        
        // This branch runs for any old version below 8. It extends the existing trip table with
        // the idle gallon column instead of recreating it, so stored trips are kept.
        if (oldVersion < 8) {
            String ADD_IDLE_GALLON_COLUMN = "ALTER TABLE "
                + TripRecordDbAdapter.TABLE_NAME
                + " ADD " + TripRecordDbAdapter.IDLEGALLON + " text";
            db.execSQL(ADD_IDLE_GALLON_COLUMN);
        }
	}
	
	/**
	 * SQLiteOpenHelper's default onDowngrade throws. The empty override lets an app with a lower
	 * DATABASE_VERSION open a newer database unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
	    
	}
}
