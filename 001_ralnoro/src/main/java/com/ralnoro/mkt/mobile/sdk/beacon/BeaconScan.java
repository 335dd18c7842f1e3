/*
 * A Runnable that performs one timed BLE scan for payloads carrying the beacon indicator. Each run
 * starts the scan, sleeps for the scan period, stops it, then drops beacons not seen within the
 * timeout. The scan callback parses each result, keeps only UUIDs in the listen-for set, notifies
 * the listener the first time a beacon appears, and otherwise refreshes its last-seen time.
 * beaconMap persists across runs, so a beacon is reported again only after it has timed out.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of a BTLE scanner specifically configured for iBeacons.
 */
public class BeaconScan implements Runnable {
    private final String TAG = BeaconScan.class.getSimpleName();

    private static final byte MASK_ENABLE = (byte) 0xFF;

    /**
     * Read from configuration, defaulting to 10000 ms.
     */
    private final int SCAN_TIME_MS = InternalSingleton.get().getIntegerConfigurationOption("beacon.scan.time.ms", 10000);
    /**
     * Minutes converted to ms: the default of 2 gives 120000.
     */
    private final long BEACON_TIMEOUT = InternalSingleton.get().getIntegerConfigurationOption("beacon.timeout.minutes", 2).intValue() * 60000L;

    protected String fenceId;
    private BeaconScanListener listener;

    /**
     * Collects every parsed beacon, including ones outside listenFor; nothing in this class clears
     * it.
     */
    protected Set<Beacon> beacons;

    private Set<String> listenFor;
    /**
     * Maps each beacon to its last-seen time. It is a ConcurrentHashMap, so run's iterator
     * tolerates updates from the scan callback while it prunes.
     */
    private Map<Beacon, AtomicLong> beaconMap;
    private BeaconParser beaconParser = new BeaconParser();
    private BluetoothLeScanner bluetoothLeScanner;
    private List<ScanFilter> filters = new ArrayList<>();
    private ScanSettings scanSettings;

    public BeaconScan(List<SimpleBeacon> listenFor, String fenceId, BeaconScanListener listener) {
        SLog.d(TAG, "BeaconScan created for " + listenFor.size() + " beacons.");
        this.fenceId = fenceId;
        this.listener = listener;
        this.listenFor = new HashSet<>();
        // For example, "ab-12" is stored as "AB12".
        for (SimpleBeacon beacon : listenFor) {
            // The server gives the UUID's hex digits alone; the parsed beacon's UUID has hyphens.
            this.listenFor.add(beacon.getBeaconUUID().replace("-", "").toUpperCase());
        }

        // Create filter data (23 bytes starting with the beacon indicator)
        ByteBuffer mfgData = ByteBuffer.allocate(23);
        // Only the indicator is set; the rest of the 23 bytes stay zero.
        mfgData.putShort(BeaconParser.BEACON_INDICATOR);

        // Create filter mask (only check the 2 beacon indicator bytes)
        ByteBuffer mfgDataMask = ByteBuffer.allocate(23);
        // Only these two mask bytes are set, so the filter compares the indicator and ignores the
        // remaining bytes.
        mfgDataMask.put(0, MASK_ENABLE);
        mfgDataMask.put(1, MASK_ENABLE);

        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(BeaconParser.COMPANY_ID_APPLE, mfgData.array(), mfgDataMask.array())
                .build();
        filters.add(filter);

        scanSettings = new ScanSettings.Builder().build();

        beaconMap = new ConcurrentHashMap<>();
        beacons = new HashSet<>();
    }

    @Override
    public void run() {
        try {
            if (!this.startScan()) {
                SLog.e(TAG, "Failed to start LE scan.");
            } else {
                SLog.d(TAG, "Scanning for LE bluetooth devices...");
            }
            // pause for scan period X to read advertisements
            SystemClock.sleep(SCAN_TIME_MS);
            this.stopScan();

            long time = System.currentTimeMillis();
            Iterator<Map.Entry<Beacon, AtomicLong>> iter = beaconMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Beacon, AtomicLong> entry = iter.next();
                long delta = time - entry.getValue().get();

                // Beacons are held "in range" for BEACON_TIMEOUT ms after last seen.
                if (delta > BEACON_TIMEOUT) {
                    SLog.d(TAG, "Timing out beacon " + entry.getKey());
                    iter.remove();
                }
            }

        } catch (SecurityException e) {
            SLog.e(TAG, "Unable to scan for beacons: " + e.getMessage());
        } catch (Exception e) {
            SLog.e(e, TAG, "Unexpected error is BTLE scan: " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    protected boolean startScan() {
        // Always returns true; failures show up as exceptions instead.
        getScanner().startScan(filters, scanSettings, callback);
        return true;
    }

    @SuppressLint("MissingPermission")
    protected boolean stopScan() {
        getScanner().stopScan(callback);
        return true;
    }

    /**
     * Looked up on the first use and cached. It stays null while the service, the adapter or the
     * LE scanner is unavailable, so the lookup is tried again on the next call.
     */
    private BluetoothLeScanner getScanner() {
        if (this.bluetoothLeScanner == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) InternalSingleton.get().getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
            }
        }

        return bluetoothLeScanner;
    }

    /**
     * The same instance is passed to both startScan and stopScan.
     */
    private ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                processScanResult(result);
            } catch (Exception e) {
                SLog.e(TAG, "Error processing scan result: " + e.getMessage());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            try {
                // If one result throws, the remaining results in that batch are skipped.
                for (ScanResult result : results) {
                    processScanResult(result);
                }
            } catch (Exception e) {
                SLog.e(TAG, "Error processing scan result: " + e.getMessage());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            SLog.e(TAG, "BTLE Scan failed: " + errorCode);
        }
    };

    private void processScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            SLog.d(TAG, "Detected " + record.getDeviceName() + " " + record.getAdvertiseFlags());
            // The payload is looked up under COMPANY_ID_APPLE, and the parser expects it to start
            // at the indicator.
            byte[] mfgData = record.getManufacturerSpecificData(BeaconParser.COMPANY_ID_APPLE);
            if (mfgData != null) {
                // parse bytes to get the beacon data from advert
                Beacon beacon = beaconParser.parse(mfgData);
                if (beacon != null) {
                    SLog.d(TAG, "Found beacon: " + beacon.getUUID() + " " + beacon.getMajor() + " " + beacon.getMinor() + " " + beacon.getRange());
                    long time = System.currentTimeMillis();

                    // The parsed UUID has hyphens, so they are stripped to match the stored form.
                    if (listenFor.contains(beacon.getUUID().replace("-", ""))) { // filter out any non geo-fence beacons (not in UUID list)
                        AtomicLong lastSeen = beaconMap.get(beacon);
                        if (null == lastSeen) {
                            SLog.d(TAG, "Notifying new beacon in range.");
                            // Only a first sighting, or one after a timeout, reaches the listener.
                            beaconMap.put(beacon, new AtomicLong(time));
                            listener.newBeaconInRange(fenceId, beacon);
                        } else {
                            SLog.d(TAG, "Disregarding beacon already in range.");

                            // Update the time
                            lastSeen.set(time);
                        }
                    }

                    beacons.add(beacon);
                }
            }
        }
    }
}
