package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.List;

/**
 * A circular region to monitor, as the server sends it, with the beacons inside it.
 */
public class SimpleGeofence {

    private String id;
    private double latitude;
    private double longitude;
    /** Radius in meters. */
    private float radius;
    private List<SimpleBeacon> beacons;

    public String getId() {return id;}
    public void setId(String id) {this.id = id;}

    public double getLatitude() {return latitude;}

    public double getLongitude() {return longitude;}

    public float getRadius() {return radius;}

    /**
     * Null when no beacon list was set, since the field has no initializer.
     */
    public List<SimpleBeacon> getBeacons() {return beacons;}
}
