/*
 * Holds one event from its creation on the device to its post. The full constructor stamps the
 * current time and copies the caller's attributes, while the session, load id and csi are filled
 * in later through setters. The no-argument constructor leaves every field but the attribute map
 * and the session indicator unset. The null guards in getEventAttributes and getSessionIndicator
 * keep both readable however an instance was filled.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An event as it is kept offline and posted to the server; Gson writes its fields as they are
 * named here.
 */
public class MobileEvent {

    /** Whether the event may start a session. */
    public enum SessionIndicator {
        NONE, NO_NEW_SESSION, FORCE_NEW_SESSION
    }

    private Date eventDateTime;
    private String eventType;
    private String deviceId;
    private String sessionId;
    private String appId;
    private String loadId;
    private long csi;
    /**
     * Starts empty, so the constructor's putAll and callers of getEventAttributes can add to it at
     * once.
     */
    private Map<String, String> eventAttributes = new HashMap<>();
    /** Used while the event is decorated; not sent. */
    private transient SessionIndicator sessionIndicator = SessionIndicator.NONE;

    public MobileEvent() {
    }

    public MobileEvent(String eventType, String deviceId, String appId, Map<String, String> attributes, SessionIndicator sessionIndicator) {
        this.eventDateTime = new Date();
        this.eventType = eventType;
        this.deviceId = deviceId;
        this.appId = appId;
        // The attributes are copied, so later changes to the caller's map leave the event as it
        // was; a null map leaves it empty.
        if (attributes != null)
            this.eventAttributes.putAll(attributes);
        this.sessionIndicator = sessionIndicator;
    }

    public Date getEventDateTime() {
        return eventDateTime;
    }

    public String getEventType() {
        return eventType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public void setCsi(long csi) {
        this.csi = csi;
    }

    /**
     * Returns the live map, not a copy, so entries put into it become part of the event.
     */
    public Map<String, String> getEventAttributes() {
        if (eventAttributes == null)
            eventAttributes = new HashMap<>();
        return eventAttributes;
    }

    /** @return the attribute's value, or null */
    public String getEventDetail(String key) {
        return getEventAttributes().get(key);
    }

    public SessionIndicator getSessionIndicator() {
        return sessionIndicator == null ? SessionIndicator.NONE : sessionIndicator;
    }

    @Override
    public String toString() {
        return eventType + " " + eventDateTime + " " + eventAttributes;
    }
}
