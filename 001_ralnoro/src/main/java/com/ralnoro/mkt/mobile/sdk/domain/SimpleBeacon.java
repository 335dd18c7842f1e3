package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Represents a beacon to be monitored.
 */
public class SimpleBeacon {

    /** UUID of the beacon. This is the only the hex not the entire UUID */
    private String beaconUUID;

    /** UUID of the beacon. This is the only the hex not the entire UUID */
    public String getBeaconUUID() {return this.beaconUUID;}
    /**
     * Holds only the hex digits, not the full formatted UUID.
     */
    public void setBeaconUUID(String beaconUUID) {this.beaconUUID = beaconUUID;}

    /** Major number for the beacon */
    private short major;

    /** Major number for the beacon */
    public short getMajor() {return this.major;}
    /**
     * Major and minor are 16-bit values; Java short is signed, so values above 32767 read back
     * negative.
     */
    public void setMajor(short major) {this.major = major;}

    /** Minor number for the beacon */
    private short minor;

    /** Minor number for the beacon */
    public short getMinor() {return this.minor;}
    public void setMinor(short minor) {this.minor = minor;}

}
