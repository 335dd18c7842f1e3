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
    public void setLatitude(double latitude) {this.latitude = latitude;}

    public double getLongitude() {return longitude;}
    public void setLongitude(double longitude) {this.longitude = longitude;}

    public float getRadius() {return radius;}
    public void setRadius(float radius) {this.radius = radius;}

    public List<SimpleBeacon> getBeacons() {return beacons;}
    public void setBeacons(List<SimpleBeacon> beacons) {this.beacons = beacons;}
}
