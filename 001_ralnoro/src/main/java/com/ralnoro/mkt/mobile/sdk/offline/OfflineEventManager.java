/*
 * Buffers mobile events in memory, decorates them with session, load and CSI data on arrival, and
 * on a background loop either posts them to the server or writes them to offline storage. push
 * decorates and appends events, then wakes the loop. run calls runOnce every 500 ms and waits on
 * the buffer while it is empty, until push or peek notifies it. Each pass takes the buffer and
 * checks the server: if it is reachable, the pass drains the offline database once and posts both
 * sets through PostEventsTask; otherwise it persists the buffer. Failed posts come back through
 * handleFailure and are persisted again, which re-arms the drain through cleanDB.
 */
package com.ralnoro.mkt.mobile.sdk.offline;

import android.app.Application;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.tasks.PersistEventsTask;
import com.ralnoro.mkt.mobile.sdk.tasks.PostEventsTask;
import com.ralnoro.mkt.mobile.sdk.util.AndroidXorIdProvider;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the main service threaded object that manages the offline store / emit
 * strategy.
 * 
 */
public class OfflineEventManager implements Runnable, PostEventsTask.ResultHandler {

    private final String TAG = OfflineEventManager.class.getSimpleName();

	private static final String PREF_CSI = OfflineEventManager.class.getName()+".csi";

    private static final long SLEEP_PERIOD = 500;

    // the "force update focus load" period
    private static long FOCUS_LOAD_TIMEOUT = 5000; // Time out is 5 seconds

    /**
     * Holds the single live manager. run resets it to null when its loop ends, so getInstance
     * builds a fresh manager next time.
     */
    private static OfflineEventManager instance;

    private OfflineEventManager(){
        if(instance != null){
            SLog.w(TAG, "Duplicate OfflineEventManager detected.");
            instance.setRunning(false);
        }
        instance = this;
        xorIdProvider = new AndroidXorIdProvider();
    }

    public static synchronized OfflineEventManager getInstance(){
        if(instance == null) instance = new OfflineEventManager();
        return instance;
    }

    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True once the offline database has been drained while the server was reachable. Every later
     * persist sets it false, so the next reachable pass drains again.
     */
    private boolean cleanDB = false;

    private AndroidXorIdProvider xorIdProvider = null;

    /**
     * A synchronized Vector, because push, peek and runOnce use it from different threads. It also
     * serves as the monitor for wait and notify.
     */
    private List<MobileEvent> buffer = new Vector<>();

    public void setRunning(boolean value){
        running.set(value);
    }

    public boolean isRunning(){
        return running.get();
    }

    /**
     * Stops the event manager.
     */
    public void stop(){
        SLog.d(TAG, "Stopping.");
        // Only the flag changes here. A thread waiting inside run stays blocked until the next
        // push notifies the buffer, because peek only notifies while running.
        setRunning(false);
        buffer.clear();
        cleanDB = false;
    }

    /**
     * Runs the offline store / emit strategy
     */
    public boolean runOnce(){

        // Grab a copy of the buffer and clear it
        List<MobileEvent> bufferCopy = new ArrayList<>();
        // Taking the contents out under the lock lets push keep appending while this pass does
        // network and database work.
        synchronized (buffer){
            bufferCopy.addAll(buffer);
            buffer.clear();
        }

        MidtierServices midtier = MidtierServicesFactory.newMidtierServices();
        boolean midtierAvailable = false;

        try {
            // A thrown MidtierServicesException counts as an unreachable server, so the buffered
            // events go to offline storage.
            midtierAvailable = midtier.checkConnection();
        } catch (MidtierServicesException e) {
            SLog.e(TAG, "Error checking server connection: " + e.getLocalizedMessage());
        }

        if (midtierAvailable) {
            SLog.d(TAG, "Server is available.");
            List<MobileEvent> offlineEvents = new ArrayList<>(0);
            if(!cleanDB) {
                EventsDataSource db = EventsDataSource.getInstance();
                //quit if db not initialized
                if(db == null){
                    SLog.w(TAG, "Offline event storage initialization failure.");
                    // Returning false ends the run loop; the buffered events go back to the buffer.
                    buffer.addAll(0, bufferCopy);
                    return false;
                }
                // Read and delete happen in one locked block. cleanDB turns true only if both
                // succeed, so after a SQLite error it stays false and the next reachable pass
                // tries again.
                synchronized(db) {
                    try {
                        db.open();
                        offlineEvents = db.getRecentEvents();
                        db.deleteAll();
                        cleanDB = true;
                        db.close();
                    } catch (SQLiteException sqle) {
                        SLog.e(TAG, "Error accessing offline DB (%s): {%s}", sqle.getClass().getSimpleName(), sqle.getMessage());
                        offlineEvents = new ArrayList<>(0);
                        cleanDB = false;
                        db.close();
                    }
                }
                SLog.d(TAG, String.format(Locale.getDefault(), "Pulled %d from DB", offlineEvents.size()));
                // Stored events get their own PostEventsTask, separate from the freshly buffered
                // ones, so each batch succeeds or fails on its own.
                if(offlineEvents.size() > 0) InternalSingleton.exec(new PostEventsTask(this, offlineEvents));
            } else {
                SLog.d(TAG, "DB is clean.");
            }

            // Flush buffer
            if(bufferCopy.size() > 0){
                SLog.d(TAG, "Flushing " + bufferCopy.size() + " buffered events.");
                InternalSingleton.exec(new PostEventsTask(this, bufferCopy));
            } else {
                SLog.d(TAG, "Buffer was empty.");
            }
        } else {
            SLog.d(TAG, "Server is unavailable.");
            // Buffer not empty, attempt to persist
            if(bufferCopy.size() > 0) {
                SLog.d(TAG, "Persisting " + bufferCopy.size() + " events");
                InternalSingleton.get().getCommonExecutor().execute(new PersistEventsTask(bufferCopy));
                // Resetting the flag makes the next reachable pass read these events back from
                // storage and post them.
                cleanDB = false;
            }
        }

        // Return true to keep the loop going
        return true;
    }

    /**
     * Event manager thread looper.
     */
    @Override
    public void run() {
        setRunning(true);
        SLog.d(TAG, "Event Manager is running.");
        // runOnce returns false only when the events database is unavailable, and that ends the
        // loop and the thread.
        while(isRunning() && runOnce()){
            // The 500 ms pause between passes lets events pushed close together go out in one
            // batch.
            if(isRunning()) SystemClock.sleep(SLEEP_PERIOD);
            // With nothing buffered the thread waits until push or peek calls notify; the buffer
            // is checked again under the lock, so a push in between is not missed.
            if(isRunning() && buffer.size() == 0){
                synchronized (buffer){
                    try {
                        SLog.d(TAG, "No more events to send, entering deep sleep.");
                        if (buffer.size() == 0) buffer.wait();
                        SLog.d(TAG, "Woke up from deep sleep.");
                    } catch (InterruptedException e) {
                        SLog.w(TAG, "Interrupted during deep sleep: " + e.getLocalizedMessage());
                    }
                }
            }
        }
        setRunning(false);
        // Clearing the instance makes the next getInstance call build a new manager instead of
        // returning this stopped one.
        instance = null;
        SLog.d(TAG, "Stopped.");
    }

    /**
     * Decorates the event with session, load ID's, and CSI tags. Enriches the request with
     * device information as needed.
     *
     * @param e The mobile event.
     */
    private void decorateEvent(MobileEvent e) {
        SessionData sessionData = InternalSingleton.get().getSessionData();
        long t = e.getEventDateTime().getTime();
        String flags = e.getEventDetail("flags");
        boolean newLoad = false;

        // Check for a timeout
        boolean sessionTimedOut = sessionData.isSessionTimeout(t);

        if(sessionTimedOut) SLog.d(TAG, "Session timed out.");

        MobileEvent.SessionIndicator sessionIndicator = e.getSessionIndicator();
        SLog.d(TAG, "Session indicator is " + sessionIndicator.name());

        // NO_NEW_SESSION reuses the current session ID, or the device ID with dashes removed. It
        // never sets a load ID or advances lastEvent. The next branch keeps the current session
        // only for the same device, within the timeout and without a forced new session; every
        // other case starts a new session.
        if(sessionIndicator == MobileEvent.SessionIndicator.NO_NEW_SESSION) {
            if(sessionData.getCurrentSessionId() != null)
                e.setSessionId(sessionData.getCurrentSessionId());
            else
                e.setSessionId(e.getDeviceId().replace("-", ""));
            e.getEventAttributes().put("FromMobileWorker", "yes");
            SLog.d(TAG, "decorateEvent: No New Session");
        }
        else if (sessionIndicator != MobileEvent.SessionIndicator.FORCE_NEW_SESSION
                && !sessionTimedOut
                && e.getDeviceId().equals(sessionData.getLastDeviceId())) {

            // Check for identity event
            if ("identity".equals(e.getEventType())) {
                e.getEventAttributes().putAll(DeviceAndApplicationInfoHelper.buildDeviceInfo(InternalSingleton.get().getApplication()));
                e.setSessionId(sessionData.getCurrentSessionId());
                SLog.d(TAG, "decorateEvent on identity event, using current session Id %s", sessionData.getCurrentSessionId());
            } else {
                // Not a new session
                SLog.d(TAG, "decorateEvent using existing session with session Id %s", sessionData.getCurrentSessionId());
                e.setSessionId(sessionData.getCurrentSessionId());
            }
        } else {

            // New Session
            SLog.d(TAG, "Starting new session. %d %d %d %d %s %s",
                    t - sessionData.getLastEvent(),
                    t - sessionData.getLastNewSession(),
                    SessionData.sessionTimeout,
                    SessionData.sessionMax,
                    InternalSingleton.get().getSessionData().getLastDeviceId(),
                    e.getDeviceId());
            // A new session gets a fresh CSI from the wall clock and records the event time and
            // device as the basis for later timeout and device checks.
            sessionData.setCurrentCSI(System.currentTimeMillis());
            sessionData.setLastNewSession(t);
            sessionData.setLastDeviceId(e.getDeviceId());
            // The session ID is cleared here rather than generated, and this branch sets none on
            // the event.
            sessionData.setCurrentSessionId(null);

            // Add attributes
            e.getEventAttributes().putAll(DeviceAndApplicationInfoHelper.buildDeviceInfo(InternalSingleton.get().getApplication()));

            // Flags build up with "|". No incoming flags gives "ns", and a new load in the same
            // call extends it to "ns|nl". An incoming "x" becomes "x|ns|nl".
            if (flags == null) {
                flags = "ns";
            } else {
                flags += '|' + "ns";
            }
            newLoad = true;
        }

        // Check for new load
        if(sessionData.getCurrentLoadId() == null || "load".equals(e.getEventType())){
            newLoad = true;
        }

        if (sessionIndicator != MobileEvent.SessionIndicator.NO_NEW_SESSION && newLoad) {
            sessionData.setCurrentLoadId(xorIdProvider.generateLoadId());

            String loadUri = e.getEventDetail("uri");
            // Without a "uri" detail, the last seen URI is reused, or an empty string if there is
            // none. The result is prefixed with the application ID, so "home" becomes
            // "<appId>/home", and a session that has never seen a URI gives "<appId>/".
            if (loadUri == null) {
                loadUri = (sessionData.getLastLoadUri() != null ? sessionData.getLastLoadUri() : "");
            } else {
                sessionData.setLastLoadUri(loadUri);
            }

            // Format as appID/path
            loadUri = String.format("%s/%s", SASCollector.getInstance().getApplicationID(), loadUri);

            e.getEventAttributes().put("uri", loadUri);

            if (flags == null) {
                flags = "nl";
            } else {
                flags += '|' + "nl";
            }
        }

        // Add flags
        if (flags != null) {
            e.getEventAttributes().put("flags", flags);
        }
        // Only session-bearing events advance lastEvent, which the next event's isSessionTimeout
        // check measures against.
        if(sessionIndicator != MobileEvent.SessionIndicator.NO_NEW_SESSION) {
            e.setLoadId(sessionData.getCurrentLoadId());
            sessionData.setLastEvent(e.getEventDateTime().getTime());
        }
        e.setCsi(sessionData.getCurrentCSI());
        SLog.d(TAG, "decorateEvent finished on event %s", e.getEventType());
    }

    /**
     * Returns the current number of events in the store.
     *
     * @return The size of the internal buffer.
     */
    public int peek() {
        // Besides reporting the size, a call here wakes a waiting run thread, which lets a caller
        // force an early pass.
        if(isRunning()){
            synchronized (buffer){
                SLog.d(TAG, "Peek buffer wake up.");
                buffer.notify();
            }
        }
        return buffer == null ? 0 : buffer.size();
    }

    /**
     * Pushes a list of Mobile events into the stack.
     *
     * @param events A non-empty list of events.
     * @return Always returns true.
     */
    public boolean push(List<MobileEvent> events){
        // Decorating under the buffer lock keeps the buffer order equal to the order in which
        // session state was updated.
        synchronized (buffer){
            for(MobileEvent e : events){
                // A decoration error is logged, and the event is still buffered, possibly only
                // partly decorated.
                try {
                    decorateEvent(e);
                } catch(Exception ex){
                    SLog.fullException(TAG, "OfflineEventManager push event to queue exception", ex);
                }
                SLog.d(TAG, "Adding event (%s) to buffer.", e.getEventType());
                buffer.add(e);
            }
            // Wake the thread if sleeping
            buffer.notify();
        }
        return true;
    }

    /**
     * Updates the event delivery callback with a successful set of delivered events.
     *
     * @param successfulEvents The events that were delivered.
     */
    @Override
    public void handleSuccess(List<MobileEvent> successfulEvents) {
        // Delivery callbacks fire once per event, and only while the collector is initialized and
        // an application is set. Otherwise the success is not reported.
        if (SASCollector.getInstance().isInitialized()){
            SLog.d(TAG, successfulEvents.size() + " Events successfully posted.");
            Application app = InternalSingleton.get().getApplication();
            if(app == null) return;

            // Notify the event callback of each delivered event
            InternalSingleton singleton = InternalSingleton.get();
            if(singleton.getEventCallback() != null){
                for(MobileEvent event : successfulEvents) {
                    InternalSingleton.get().getEventCallback().eventDelivered(event.getEventType());
                }
            }
        }

    }

    /**
     * Handles failed delivery attempts by persisting the unsent messages.
     *
     * @param failedEvents The set of undelivered events.
     * @param exception The error.
     */
    @Override
    public void handleFailure(List<MobileEvent> failedEvents, Exception exception) {
        SLog.w(TAG, "Failed to post events to server, storing " + failedEvents.size() + " events. (" +
                exception.getLocalizedMessage() + ")");
        // Failed batches go back to storage, and cleanDB is reset so the next reachable pass
        // drains and resends them.
        InternalSingleton.get().getCommonExecutor().execute(new PersistEventsTask(failedEvents));
        cleanDB = false;
    }
}
