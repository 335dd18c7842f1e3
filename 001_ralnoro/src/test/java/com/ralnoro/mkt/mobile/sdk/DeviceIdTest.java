/*
 * Checks that resetting the device id makes a new one, saves it in the app's shared preferences
 * and clears the session's identity, device token and session id. It starts its own SDK through
 * SASCollectorTest instead of using a test base class.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device id through SASCollector.getInstance() in the example app.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void resetDeviceIdGivesANewIdAndClearsSessionIdentityAndToken() {
        SASCollector sdk = SASCollectorTest.started();
        SessionData session = InternalSingleton.get().getSessionData();
        String first = sdk.getDeviceID();
        // The session is seeded with each value so each can be shown cleared after the reset.
        session.setLastIdentity("login_id", "someone");
        session.setLastDeviceToken("token-1");
        session.setCurrentSessionId("session-1");

        sdk.resetDeviceID();
        assertNotEquals(first, sdk.getDeviceID());
        // The new id must equal the one now saved under the device-id preference key.
        assertEquals(sdk.getDeviceID(), RuntimeEnvironment.getApplication().getSharedPreferences(MobileEventConstants.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE).getString(MobileEventConstants.SHARED_PREFS_KEY_DEVICE_ID, null));
        // false shows that the identity and token set before the reset no longer count as the
        // stored ones.
        assertFalse(session.identityUnchanged("login_id", "someone"));
        assertFalse(session.deviceTokenUnchanged("token-1"));
        assertNull(session.getCurrentSessionId());
    }
}
