package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import com.ralnoro.mkt.mobile.example.ExampleActivity;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK in the example app, through SASCollector.getInstance(): MonitoredApplication initialises
 * it, the launcher activity starts and sends an app event.
 */
@RunWith(RobolectricTestRunner.class)
public class SASCollectorTest {

    /** Grants what a device grants the app at install, and starts it again if its start was refused. */
    static SASCollector started() {
        MonitoredApplication app = (MonitoredApplication) RuntimeEnvironment.getApplication();
        // The permission is granted before onCreate runs, so a restarted SDK finds it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Each test gets a new application, but the SDK singleton may already be initialised from
        // an earlier test. It is started only when it is not.
        if (!SASCollector.getInstance().isInitialized())
            app.onCreate();
        return SASCollector.getInstance();
    }

    @Test
    public void monitoredApplicationInitializesTheSdk() throws Exception {
        MonitoredApplication app = (MonitoredApplication) RuntimeEnvironment.getApplication();
        SASCollector sdk = started();
        assertTrue(sdk.isInitialized());
        assertTrue(InternalSingleton.get().isConfigurationValid());
        assertEquals("example-app", sdk.getApplicationID());
        assertEquals("tenant01", sdk.getTenantID());
        assertEquals("http://localhost:8089/t", sdk.getTagServer());
        // The device id must be the one persisted in the SDK's shared preferences.
        assertEquals(sdk.getDeviceID(), app.getSharedPreferences(MobileEventConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MobileEventConstants.SHARED_PREFS_KEY_DEVICE_ID, null));
        assertNotNull(EventsDataSource.getInstance());
        // The offline manager starts on its own thread. This polls up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !OfflineEventManager.getInstance().isRunning(); i++)
            Thread.sleep(100);
        assertTrue(OfflineEventManager.getInstance().isRunning());

        ActivityController<ExampleActivity> launched = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The SDK follows the launched activity as its current one.
        assertSame(launched.get(), InternalSingleton.get().getCurrentActivity());

        // with no tag server to reach, the app's event is kept in the offline database
        MobileEvent kept = null;
        // Polls up to 100 × 100 ms = 10 s, sleeping before each read because the event is stored
        // asynchronously.
        for (int i = 0; i < 100 && kept == null; i++) {
            Thread.sleep(100);
            kept = keptEvent("example_started");
        }
        assertNotNull(kept);
        assertEquals(sdk.getDeviceID(), kept.getDeviceId());
        assertEquals("example-app", kept.getAppId());
        assertNotNull(kept.getEventDateTime());
    }

    /** The event of the type that the offline database holds, or null. */
    static MobileEvent keptEvent(String type) {
        EventsDataSource db = EventsDataSource.getInstance();
        // Locking the data source keeps open, read and close from interleaving with other users
        // that lock the same object.
        synchronized (db) {
            db.open();
            List<MobileEvent> events = db.getAllEvents();
            db.close();
            for (MobileEvent e : events)
                if (type.equals(e.getEventType()))
                    return e;
        }
        return null;
    }
}
