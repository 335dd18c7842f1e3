package com.ralnoro.mkt.mobile.sdk.beacon;

/**
 * Notified by {@link BeaconScan} on the first detection of a relevant beacon for a geo-fence.
 */
public interface BeaconScanListener {
    /**
     * Called again for the same beacon only after it has timed out and been seen once more.
     */
    public void newBeaconInRange(String fenceId, Beacon beacon);
}
