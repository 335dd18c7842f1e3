/*
 * Builds BeaconScan instances; newBeaconScan passes its arguments unchanged to the constructor.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;

import java.util.List;

public class BeaconScanFactory {

    public static BeaconScan newBeaconScan(List<SimpleBeacon> listenFor, String fenceId, BeaconScanListener listener) {
        return new BeaconScan(listenFor, fenceId, listener);
    }

}
