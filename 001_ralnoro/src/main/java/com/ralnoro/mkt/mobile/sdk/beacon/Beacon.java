/*
 * Holds one beacon sighting as a UUID string, major, minor and range. Equality and hashing leave
 * range out, so repeat sightings at different ranges count as the same beacon.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

/**
 * Wrapper for ID and range information associated with a BLE beacon.
 */
public class Beacon {

    private String UUID;
    private Short major;
    private Short minor;
    private Float range;

    public Beacon(String UUID, Short major, Short minor, Float range) {
        this.UUID = UUID;
        this.major = major;
        this.minor = minor;
        this.range = range;
    }

    public String getUUID() {
        return UUID;
    }

    public Short getMajor() {
        return major;
    }

    public Short getMinor() {
        return minor;
    }

    public Float getRange() {
        return range;
    }


    @Override
    public boolean equals(Object obj) {
        // UUID, major and minor must all be equal; range is ignored, and anything that is not a
        // Beacon is unequal.
        if (obj instanceof Beacon) {
            Beacon other = (Beacon) obj;
            return (this.getUUID().equals(other.getUUID())) &&
                    (this.getMajor().equals(other.getMajor())) &&
                    (this.getMinor().equals(other.getMinor()));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Equal beacons concatenate to the same string, so they hash alike and work as HashSet and
        // map keys.
        return (UUID + major + minor).hashCode();
    }

    @Override
    public String toString() {
        return UUID + "::" + major + "::" + minor + " (" + range + ")";
    }
}
