/*
 * Opens the local offline database, which holds one table of event rows, each a time plus the
 * event's JSON; the table is created on first open and dropped and recreated on a version change.
 */
package com.ralnoro.mkt.mobile.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * This class is used for storing and retrieving MobileEvents that the 
 * device could not yet submit to the back end.
 */
public class EventsSQLiteHelper extends SQLiteOpenHelper {
    
	public static final String DATABASE_TABLE  = "_events";
	/**
	 * Declared INTEGER; EventsDataSource writes epoch milliseconds here and filters and sorts on
	 * it.
	 */
	public static final String COLUMN_DATETIME      = "_datetime";
	public static final String COLUMN_OBJECTJSON      = "_objectJSON";
	private static final String DATABASE_NAME = "offline.db";
	/**
	 * Raising this makes onUpgrade run, which discards every stored event.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// Database create syntax
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + "(" +
		COLUMN_DATETIME + " INTEGER, " + COLUMN_OBJECTJSON  + " BLOB NOT NULL );";
	
    public EventsSQLiteHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SLog.w(EventsSQLiteHelper.class.getName(), "Upgrading database from version " +
                        oldVersion + " to "+ newVersion + ", which will destroy all old data");
		// The drop must come first, since the create statement has no IF NOT EXISTS and would fail
		// on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		onCreate(db);
	}
}
