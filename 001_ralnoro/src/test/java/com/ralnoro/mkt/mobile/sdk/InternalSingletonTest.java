/*
 * Tests InternalSingleton directly on a fresh instance built in setUp, so no test shares settings
 * or start state with another. initialize needs the INTERNET permission, which
 * initializeWithInternet grants first. The tests cover refusal without it, how loaded options are
 * trimmed or dropped, how remote.retries is parsed and which static device ids are accepted.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The rules that the SDK's start and settings rest on, each on an SDK instance of its own in the
 * example app.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalSingletonTest {

    private Application app;
    private InternalSingleton sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sdk = new InternalSingleton();
    }

    private void initializeWithInternet() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        sdk.initialize(app);
    }

    @Test
    public void withoutTheInternetPermissionInitializeRefuses() {
        // Without the permission nothing starts, so no device id is made.
        sdk.initialize(app);
        assertFalse(sdk.isInitialized());
        assertNull(sdk.getDeviceID());
    }

    @Test
    public void blankSettingsAreDroppedAndAMissingOneMakesTheConfigurationInvalid() {
        initializeWithInternet();
        assertTrue(sdk.isConfigurationValid());
        Properties options = new Properties();
        // Values are trimmed, so " 30 " becomes 30. Whitespace-only and empty values are dropped,
        // leaving defaults or earlier settings in place.
        options.setProperty("beacon.frequency.seconds", " 30 ");
        options.setProperty("geofence.responsiveness", "  ");
        options.setProperty("application.id", "");
        options.setProperty("remote.retries", "x");
        sdk.loadConfigurationOptions(options);
        assertEquals(30, sdk.getConfigurationOptionAsInt("beacon.frequency.seconds", 20));
        assertNull(sdk.getIntegerConfigurationOption("geofence.responsiveness", null));
        // The empty application.id doesn't replace example-app.
        assertEquals("example-app", sdk.getApplicationID());
        // The text x isn't a number, so the given default 7 is returned.
        assertEquals(7, sdk.getConfigurationOptionAsInt("remote.retries", 7));

        // A blank tenant id makes the configuration invalid.
        sdk.setTenantID("   ");
        assertFalse(sdk.isConfigurationValid());
    }

    @Test
    public void remoteRetriesComeFromTheSettings() {
        // Set before initialize, which reads it; spaces around the commas are trimmed.
        sdk.setConfigurationOption("remote.retries", "300 , 600,900");
        initializeWithInternet();
        assertEquals(Arrays.asList(300, 600, 900), sdk.getRemoteRetries());
    }

    @Test
    public void aStaticDeviceIdNeedsHexAtBothEnds() {
        sdk.setConfigurationOption("static.device.id", "a1000000-0000-0000-0000-00000000007f");
        initializeWithInternet();
        assertTrue(sdk.isInitialized());
        assertEquals("a1000000-0000-0000-0000-00000000007f", sdk.getDeviceID());
        // 0xa17f joins the two hex digits at the start of the id, a1, with the two at its end, 7f.
        assertEquals(0xa17f, sdk.getSessionData().getDeviceIdSeed());

        InternalSingleton other = new InternalSingleton();
        // device-one ends in "ne", which isn't hex, so the instance stays uninitialized; the
        // INTERNET permission granted above still holds for the same app.
        other.setConfigurationOption("static.device.id", "device-one");
        other.initialize(app);
        assertFalse(other.isInitialized());
    }
}
