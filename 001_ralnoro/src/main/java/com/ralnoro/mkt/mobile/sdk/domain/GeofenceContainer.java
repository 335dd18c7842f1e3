package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Data returned from the SAS API for regions around POIs.
 */
@VersionedAPIData(contentType="application/vnd.sas.tag.mobile.geofence+json;version=1")
public class GeofenceContainer {

    /** List of all of the regions around POIs */
    private SimpleGeofence[] regions;
    
    public void setRegions(SimpleGeofence[] value) {
        this.regions = value;
    }
    
    public SimpleGeofence[] getRegions() {
        return this.regions;
    }
    
    /** The bounding region of all geofence areas to be monitored */
    private SimpleGeofence boundingRegion;
    
    public void setBoundingRegion(SimpleGeofence value) {
        this.boundingRegion = value;
    }
    
    public SimpleGeofence getBoundingRegion() {
        return this.boundingRegion;
    }
    
    /**
     * Return a user friendly string for displaying the object
     */
    public String toString() {
        // Prints "null" for a missing array, otherwise the region count; a missing bounding region
        // prints "null".
        return "Bounding region: "+
                (boundingRegion != null ? boundingRegion.getLatitude()+","+boundingRegion.getLongitude() : "null") +
                " + " +(regions == null ? "null" : regions == null ? "0" : regions.length + " regions");
    }
    
}
