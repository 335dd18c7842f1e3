/*
 * Tests location fences and beacon scanning against Robolectric shadows of location and Bluetooth,
 * the GeofencingClient, and the server's geofence endpoint. The static helpers read the registered
 * fence ids by reflection, read the encrypted kept fence list, hand a transition intent straight
 * to SASCollectorBroadcastReceiver and build iBeacon manufacturer data. With them the tests follow
 * fences from a location through storage, a reboot, enter and exit transitions and beacon events.
 * Methods run in name order, so the first test may leave fences kept for the second; that is why
 * the second sets fences itself only when none are kept.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.ralnoro.mkt.mobile.sdk.beacon.Beacon;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconParser;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Geofences and beacons through SASCollector.getInstance(), the Play services stand-in and the collection-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GeofencesTest extends SdkTestSupport {

    /**
     * Every beacon in these tests advertises this UUID; the fence data in the second test names it
     * without dashes.
     */
    static final UUID BEACON = UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");

    /**
     * Copy-on-write because the callbacks arrive asynchronously while the test thread reads the
     * list.
     */
    final List<String> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Each callback is logged as a string such as "beacon store-downtown 1 7", so both order and
     * content can be asserted.
     */
    final SASCollector.GeofenceCallback callback = new SASCollector.GeofenceCallback() {
        @Override
        public void geofenceEntered(String locationId) {
            callbacks.add("entered " + locationId);
        }

        @Override
        public void geofenceExited(String locationId) {
            callbacks.add("exited " + locationId);
        }

        @Override
        public void beaconDiscovered(String locationId, short major, short minor) {
            callbacks.add("beacon " + locationId + " " + major + " " + minor);
        }
    };

    static Application sdkApp() {
        return InternalSingleton.get().getApplication();
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The fences the Play services stand-in has been given. */
    @SuppressWarnings("unchecked")
    static Set<String> registered() throws Exception {
        // Reads the client's private geofences map by reflection and copies its keys while holding
        // the client's lock, so an add or remove that locks the client can't change the map during
        // the copy. The TreeSet gives a sorted copy that compares by equals with any set.
        GeofencingClient client = LocationServices.getGeofencingClient(sdkApp());
        Field geofences = GeofencingClient.class.getDeclaredField("geofences");
        geofences.setAccessible(true);
        synchronized (client) {
            return new TreeSet<>(((Map<String, Geofence>) geofences.get(client)).keySet());
        }
    }

    static String kept() {
        // Null when nothing is stored under geofences.enc, which the tests read as no fences kept.
        return SecureStorage.getInstance().readSimple(sdkApp(), "geofences.enc", null);
    }

    static void transition(int transition, String fence, Location where) {
        // The intent holds the transition type, a single fence id and the triggering location. It
        // is passed to onReceive directly instead of being broadcast, so the receiver runs on the
        // test thread.
        Intent intent = new Intent(SASCollectorBroadcastReceiver.ACTION_GEOFENCE_TRANSITION);
        intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        intent.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] { fence });
        intent.putExtra(GeofencingEvent.EXTRA_LOCATION, where);
        new SASCollectorBroadcastReceiver().onReceive(sdkApp(), intent);
    }

    /** The manufacturer data of an iBeacon advertisement. */
    static byte[] iBeacon(UUID uuid, int major, int minor) {
        // 23 bytes: the 2-byte indicator, the UUID as two 8-byte longs, a 2-byte major, a 2-byte
        // minor and one last byte.
        ByteBuffer data = ByteBuffer.allocate(23);
        data.putShort(BeaconParser.BEACON_INDICATOR).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // major and minor are cast to short, so 65535 is written as FF FF and reads back as -1.
        return data.putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    @Test
    public void aLocationLoadsTheFencesNearbyWhichAreKeptAndComeBackAfterABoot() throws Exception {
        // Permission and a last known fix are set before monitoring starts, so the SDK has a
        // location to send to the server.
        Shadows.shadowOf(sdkApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) sdkApp().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(35.7800, -78.6400));
        sdk.startMonitoringLocation();
        await(10, () -> kept() != null);
        // Two stores plus INDEX, which the exit test later treats as the bounding region.
        assertEquals(new TreeSet<>(List.of("INDEX", "store-airport", "store-downtown")), registered());
        // The coordinates are sent as 35.78 and -78.64, as Double.toString prints 35.7800 and
        // -78.6400.
        assertTrue(tagServer.getRequests().contains("GET geofences/tenant01/example-app?latitude=35.78&longitude=-78.64"));

        // Every fence is removed, and the boot broadcast is expected to register the three again
        // from the kept list. Idling the main looper delivers the broadcast to its receiver.
        LocationServices.getGeofencingClient(sdkApp()).removeGeofences(List.copyOf(registered()));
        sdkApp().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await(10, () -> {
            try {
                return registered().size() == 3;
            } catch (Exception e) {
                // Rethrown unchecked, since the await condition cannot throw the checked
                // reflection exceptions.
                throw new IllegalStateException(e);
            }
        });

        // Disabling must clear both the registered fences and the kept list.
        sdk.disableLocationMonitoring();
        assertTrue(registered().isEmpty());
        assertNull(kept());

        // the intent service's location update does the same
        Intent update = new Intent(sdkApp(), SASCollectorIntentService.class).setAction(SASCollectorIntentService.ACTION_LOCATION_UPDATE)
                .putExtra("location", location(35.8800, -78.7900));
        // onHandleIntent is called directly with the update; it fetches and registers fences again
        // even though monitoring was just disabled.
        Robolectric.buildIntentService(SASCollectorIntentService.class, update).create().get().onHandleIntent(update);
        await(10, () -> kept() != null);
        assertEquals(3, registered().size());
    }

    @Test
    public void theFencesTransitionsAreReportedAndEnteringOneScansForItsBeacons() throws Exception {
        sdk.setGeofenceCallback(callback);
        BluetoothAdapter adapter = ((BluetoothManager) sdkApp().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is enabled and one scan result is queued, so a beacon scan finds major 1,
        // minor 7.
        Shadows.shadowOf(adapter).setEnabled(true);
        // 30 bytes: a 7-byte prefix followed by the 23 bytes of iBeacon data.
        byte[] advertisement = ByteBuffer.allocate(3 + 4 + 23).put(new byte[] { 2, 1, 6, 26, (byte) 0xFF, 0x4C, 0 })
                .put(iBeacon(BEACON, 1, 7)).array();
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), -60, System.nanoTime()));
        // Fences kept by the earlier test are reused. Otherwise two are set directly:
        // store-downtown carrying the test beacon, and an INDEX fence with a radius of 10000.
        if (kept() == null)
            new com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager().setGeofences(sdkApp(), new JsonHandler().fromJson("["
                    + "{\"id\":\"store-downtown\",\"latitude\":35.7796,\"longitude\":-78.6382,\"radius\":150,"
                    + "\"beacons\":[{\"beaconUUID\":\"E2C56DB5DFFB48D2B060D0F5A71096E0\",\"major\":1,\"minor\":7}]},"
                    + "{\"id\":\"INDEX\",\"latitude\":35.78,\"longitude\":-78.64,\"radius\":10000}]",
                    com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence[].class));

        // Entering store-downtown must give both an enter event and a beacon event for the beacon
        // the scan finds.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "store-downtown", location(35.7796, -78.6382));
        await(10, () -> events("enter_geofence").size() == 1 && events("device_enter_beacon").size() == 1);
        assertEquals("store-downtown", events("enter_geofence").get(0).path("eventAttributes").path("geofence_id").asText());
        JsonNode beacon = events("device_enter_beacon").get(0).path("eventAttributes");
        // The SDK reports the UUID in upper case with dashes, unlike the dash-free form in the
        // fence data.
        assertEquals(BEACON.toString().toUpperCase(), beacon.path("beacon_uuid").asText());
        assertEquals("1", beacon.path("beacon_major").asText());
        assertEquals("7", beacon.path("beacon_minor").asText());
        assertEquals("store-downtown", beacon.path("geofence_id").asText());
        await(5, () -> callbacks.contains("beacon store-downtown 1 7"));
        // The enter callback comes before the beacon callback.
        assertEquals("entered store-downtown", callbacks.get(0));

        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "store-downtown", location(35.7700, -78.6300));
        await(10, () -> events("exit_geofence").size() == 1);
        assertTrue(callbacks.contains("exited store-downtown"));

        // leaving the bounding region loads the fences of the new place
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "INDEX", location(34.2100, -77.8900));
        await(10, () -> {
            try {
                return registered().equals(new TreeSet<>(List.of("INDEX", "store-coast")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Leaving INDEX adds no exit_geofence event; only the store exit is counted.
        assertTrue(events("exit_geofence").size() == 1);
    }

    @Test
    public void withoutTheLocationPermissionMonitoringStaysOff() throws Exception {
        // Disabling first clears fences left by earlier tests, so the empty check below is about
        // this start alone.
        sdk.disableLocationMonitoring();
        Shadows.shadowOf(sdkApp()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long asked = tagServer.getRequests().stream().filter(r -> r.startsWith("GET geofences")).count();
        sdk.startMonitoringLocation();
        // There's nothing positive to await, so a fixed pause gives any geofence request time to
        // appear in the log.
        Thread.sleep(500);
        assertEquals(asked, tagServer.getRequests().stream().filter(r -> r.startsWith("GET geofences")).count());
        assertTrue(registered().isEmpty());
    }

    @Test
    public void iBeaconAdvertisementsAreParsed() {
        Beacon beacon = new BeaconParser().parse(iBeacon(BEACON, 65535, 7));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", beacon.getUUID());
        // The signed short turns major 65535 into -1.
        assertEquals(Short.valueOf((short) -1), beacon.getMajor());
        assertEquals(Short.valueOf((short) 7), beacon.getMinor());
        // Both a 4-byte array and a 10-byte array that starts with BEACON_INDICATOR must parse to
        // null.
        assertNull("not an iBeacon", new BeaconParser().parse(new byte[] { 0x02, 0x16, 0, 0 }));
        assertNull("too short", new BeaconParser().parse(ByteBuffer.allocate(10).putShort(BeaconParser.BEACON_INDICATOR).array()));
    }
}
