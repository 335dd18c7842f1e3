package com.ralnoro.mkt.mobile.sdk.tasks;

import android.database.sqlite.SQLiteException;

import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

/**
 * A Runnable to store Events to local offline storage. This is used when events cannot be sent remotely.
 */
public class PersistEventsTask extends BaseSASCollectorTask {

	/** The Constant TAG. */
	private static final String TAG = PersistEventsTask.class.getSimpleName();

	/** The events. */
	private List<MobileEvent> events;

	/**
	 * Instantiates a new task to persist Events to offline storage.
	 * 
	 * @param events
	 *            the events
	 */
	public PersistEventsTask(List<MobileEvent> events) {
		super();
		this.events = events;
	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		EventsDataSource eds = EventsDataSource.getInstance();
		if (eds == null) {
			SLog.w(TAG, "Offline event storage initialization failure.");
			return;
		}
		// Locking on the shared data source serializes all writers that lock on it around open,
		// write and close.
		synchronized (eds) {
			try {
				eds.open();
				eds.addEvents(events);
				eds.close();
			} catch (SQLiteException e) {
				SLog.e(TAG, "Error writing events to offline DB (%s): %s",
						e.getClass().getSimpleName(), e.getMessage());
				eds.close();
			} catch (Throwable t) {
				// Other failures are logged without their details and the events are dropped.
				SLog.e(TAG, "Error persisting offline events.");
				eds.close();
			}
		}
	}
}
