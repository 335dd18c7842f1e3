package com.ralnoro.mkt.mobile.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonSyntaxException;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This data source is used for access to stored MobileEvents.
 * It stores and retrieves the events from a local SQLite database.
 *
 */
public class EventsDataSource {
	
	private static final String TAG = EventsDataSource.class.getSimpleName();
	
	/**
	 * Shared by every instance; initialize() closes the previous helper before replacing it, so an
	 * old instance's open database is closed underneath it.
	 */
	private static EventsSQLiteHelper dbHelper;
	private SQLiteDatabase database;
	private final String allColumns[] = {EventsSQLiteHelper.COLUMN_DATETIME, EventsSQLiteHelper.COLUMN_OBJECTJSON};
	/**
	 * Counts open() calls not yet matched by close(); the database is opened on the first and the
	 * helper closed on the last.
	 */
	private AtomicInteger dbOpenCounter = new AtomicInteger();
	private final JsonHandler jsonParser = new JsonHandler();
	
	private static EventsDataSource instance = null;
	/**
	 * Returns null until initialize() has run, so callers must handle a null result.
	 */
	public static EventsDataSource getInstance() {
		if (instance==null) {
			SLog.w(TAG, "EventsDataSource is not initialized.");
		}
		return instance;
	}

	private EventsDataSource() {}
	/**
	 * May be called again; the old helper is closed first, then a fresh instance with a zero open
	 * count replaces it.
	 */
	public static synchronized EventsDataSource initialize(Context context) {
		if (instance!=null) {
			synchronized (instance) {
				if (dbHelper!=null) {
					dbHelper.close();
				}
			}
		}
		instance = new EventsDataSource();
		dbHelper = new EventsSQLiteHelper(context);
		return instance;
	}

	
	/**
	 * Open the database.
	 */
	public synchronized void open() throws SQLException {
		// Only the first open() fetches the writable database; later calls reuse it and just bump
		// the counter.
		if (dbOpenCounter.get()==0) {
			database = dbHelper.getWritableDatabase();
		}
		dbOpenCounter.incrementAndGet();
		SLog.d(TAG, "Events data source is open with " + dbOpenCounter.get() + " connections."); 
	}
	
	/**
	 * Close the database. 
	 */
	public synchronized void close() {
		// Make sure that all connections to all methods are closed before we close the db...
		if (dbOpenCounter.get()==1) {
			// Closes only when this is the last outstanding open; extra close() calls at zero
			// leave the counter at zero rather than going negative.
			dbHelper.close();
			SLog.d(TAG, "Events data source is closed.");
		}
		if (dbOpenCounter.get()>0) {
			dbOpenCounter.decrementAndGet();
		}
	}
	
	/**
	 * Add an event to the list of those that have to be submitted when the device will go online.
	 */
	public long addEvent(MobileEvent event) {
		// Events without a timestamp cannot be aged out or ordered, so they are rejected with -1,
		// which matches the insert failure value.
		if (event == null || event.getEventDateTime() == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		// Stored as epoch milliseconds so the age and date filters can compare plain integers.
		values.put(EventsSQLiteHelper.COLUMN_DATETIME, event.getEventDateTime().getTime());
		values.put(EventsSQLiteHelper.COLUMN_OBJECTJSON, jsonParser.toJson(event));
		return database.insert(EventsSQLiteHelper.DATABASE_TABLE, null, values);
	}

	/**
	 * Add a list of events to the list of those that have to be submitted when the device will go online.
	 */
	public void addEvents(List<MobileEvent> events) {
		// One transaction for the whole batch; if an SQLException escapes,
		// setTransactionSuccessful is skipped and endTransaction rolls every insert back.
		try {
			database.beginTransaction();
			for (MobileEvent event : events) {
				addEvent(event);
			}
			database.setTransactionSuccessful();
			SLog.d(TAG, "Added %d events.", events.size());
		} catch (SQLException e) {
			SLog.e(TAG, "Error during bulk insert: "+e.getLocalizedMessage());
		}
		finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Delete all events stored at or before the given date.
	 */
	public void deleteOlderEvents(Date date) {
		// Inclusive bound: an event stamped exactly at the given millisecond is deleted too.
		database.delete(EventsSQLiteHelper.DATABASE_TABLE, EventsSQLiteHelper.COLUMN_DATETIME + " <= " + date.getTime(), null);
		SLog.d(TAG, "Events deleted earlier than date/time: " + date.toString());  
	}

	/**
	 * Delete all of the data in the events database.
	 */
	public void deleteAll() {
		database.delete(EventsSQLiteHelper.DATABASE_TABLE, null, null);
		SLog.d(TAG, "All events are deleted.");
	}

	/**
	 * Retrieve the list of events from local storage that need to be submitted to the back end.
	 * Only events younger than the configured maximum offline event age are returned.
	 */
	public List<MobileEvent> getRecentEvents() {
		// We only want events younger than a certain age, so find the date
		long now = System.currentTimeMillis();
		// Cutoff in epoch ms; with the default of 60 minutes, now minus 3,600,000 ms, and only
		// events at or after that are returned.
		long maxAge = now - InternalSingleton.get().getConfigurationOptionAsInt("max.offline.event.age.minutes", 60) * 60000L; 
		// Newest first, capped at 100 rows, so on a large backlog the oldest recent events are
		// left for a later call.
		Cursor cursor = database.query(
				EventsSQLiteHelper.DATABASE_TABLE, 
				allColumns, 
				EventsSQLiteHelper.COLUMN_DATETIME + " >= " + maxAge, 
				null, null, null, 
				EventsSQLiteHelper.COLUMN_DATETIME + " DESC", 	// Order the events by date so that we take recent ones first  
				"100");
		
		List<MobileEvent> evts = cursorToEvents(cursor);
		SLog.d(TAG, "Retrieved %d recent events.", evts.size());
		cursor.close();
		return evts;
	}
	
	/**
	 * Just return all events.
	 */
	public List<MobileEvent> getAllEvents() {
		Cursor cursor = this.database.query(EventsSQLiteHelper.DATABASE_TABLE, allColumns, null, null, null, null, null, null);
		List<MobileEvent> evts = cursorToEvents(cursor);
		cursor.close();
		SLog.d(TAG, "Retrieved %d total events.", evts.size());
		return evts;
	}
	
	/**
	 * This private method is used to convert a Cursor retrieved in a query call back
	 * into a list of MobileEvents.
	 */
	private List<MobileEvent> cursorToEvents(Cursor cursor) {
		List<MobileEvent> events = new ArrayList<MobileEvent>();
		// On an empty cursor moveToFirst leaves it after the last row, so the loop does not run
		// and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				MobileEvent event = cursorToEvent(cursor);
				events.add(event);
			}
			catch (JsonSyntaxException e) {
				SLog.e(TAG, "Error parsing event from DB: " + e.getLocalizedMessage());
			}
			cursor.moveToNext();
		}
		return events;
	}
	
	private MobileEvent cursorToEvent(Cursor cursor) throws JsonSyntaxException {
		String eventJson = cursor.getString(cursor.getColumnIndex(EventsSQLiteHelper.COLUMN_OBJECTJSON));
		return jsonParser.fromJson(eventJson, MobileEvent.class);
	}
	
}
