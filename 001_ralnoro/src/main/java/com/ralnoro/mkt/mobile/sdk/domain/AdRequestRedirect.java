package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Represents an ad redirect parsed from JSON. 
 */
@VersionedAPIData
public class AdRequestRedirect {
  
    /** URL to send the request to */
    private String url;
    
    /** Setter for url */
    public void setUrl(String value) {
        // May be null when the parsed JSON has no url field.
        this.url = value;
    }
    
    /** Getter for url */
    public String getUrl() {
        return this.url;
    }
    
}
