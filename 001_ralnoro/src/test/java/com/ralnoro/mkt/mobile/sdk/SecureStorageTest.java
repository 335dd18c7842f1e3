/*
 * Checks that geofences are kept encrypted in shared preferences. The test starts the SDK, stores
 * one geofence through GeofenceManager, and checks that the stored value does not contain the
 * plain id but can still be read back. It then switches the tenant and waits until the same
 * geofence's beacons can no longer be read.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The secure storage that the geofences rest on, in the example app.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void geofencesAreKeptEncryptedUnderTheTenantsKey() throws Exception {
        SASCollector sdk = SASCollectorTest.started();
        Context app = RuntimeEnvironment.getApplication();
        // The geofence has one beacon, which is why a successful read later returns a list of size
        // 1.
        SimpleGeofence fence = new JsonHandler().fromJson("{\"id\":\"store-1\",\"latitude\":35.7,\"longitude\":-78.6,"
                + "\"radius\":100,\"beacons\":[{\"beaconUUID\":\"0a1b\",\"major\":1,\"minor\":2}]}", SimpleGeofence.class);
        SharedPreferences prefs = app.getSharedPreferences(MobileEventConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // the key is made on the SDK's executor after its start
        for (int i = 0; i < 50 && !prefs.contains(MobileEventConstants.SHARED_PREFS_KEY_FENCES_ENC); i++) {
            // The write is repeated until the encrypted entry appears, because the key is only
            // made some time after start.
            new GeofenceManager().setGeofences(app, new SimpleGeofence[] { fence });
            Thread.sleep(100);
        }
        String stored = prefs.getString(MobileEventConstants.SHARED_PREFS_KEY_FENCES_ENC, null);
        assertNotNull(stored);
        // Finding no "store-1" in the stored text shows that the id is not kept in plain form.
        assertFalse(stored.contains("store-1"));
        assertEquals(1, new GeofenceManager().getBeaconsForGeofence(app, "store-1").size());

        // The new tenant's key takes effect asynchronously, so the loop polls until the read comes
        // back empty.
        sdk.setTenantID("another-tenant");
        for (int i = 0; i < 50 && !new GeofenceManager().getBeaconsForGeofence(app, "store-1").isEmpty(); i++)
            Thread.sleep(100);
        assertTrue("another tenant's key cannot read them", new GeofenceManager().getBeaconsForGeofence(app, "store-1").isEmpty());
    }
}
