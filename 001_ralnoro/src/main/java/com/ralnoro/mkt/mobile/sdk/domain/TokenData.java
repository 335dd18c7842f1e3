package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Delegate used to parse the JSON data returned on the token response from the SDC.
 *
 */
@VersionedAPIData(contentType="application/vnd.sas.tag.mobile.msgtoken+json;version=1")
public class TokenData {
    /**
     * Filled from the token response of the type named in the annotation.
     */
    private String deviceId;
    private String token;
    private String appId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
