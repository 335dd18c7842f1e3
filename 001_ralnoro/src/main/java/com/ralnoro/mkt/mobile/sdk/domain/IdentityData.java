package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.Map;

/**
 * An identity of the device's user, as sent to the server with the device information.
 */
public class IdentityData {

    private String type;
    private String value;
    private String appId;
    private String loadId;
    /**
     * Extra name/value pairs. The setter keeps the caller's map itself, so later changes to that
     * map show here.
     */
    private Map<String, String> variables;

    public void setType(String type) {this.type = type;}

    public void setValue(String value) {this.value = value;}

    public void setAppId(String appId) {this.appId = appId;}

    public void setLoadId(String loadId) {this.loadId = loadId;}

    public void setVariables(Map<String, String> variables) {this.variables = variables;}
}
