package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Container for session data that is persisted to shared preferences.
 * 
 */
public class SessionData {
	/**
	 * Minus one marks no seed yet; clear() restores it, while clearOnConfigChange() keeps it.
	 */
	private int deviceIdSeed = -1;
	private long currentCSI = 0;
	private long lastEvent = 0;
	private long lastNewSession = 0;
	private String lastDeviceId = null;
	private String lastLoadUri = null;
	private String currentLoadId = null;
	private boolean firstSession = false;
	private String currentSessionId = null;
	private String lastIdentityType = null;
	private String lastIdentityValue = null;
	private String lastDeviceToken = null;
	
	/**
	 * Ten minutes in ms: 1000 * 60 * 10 = 600,000.
	 */
	public static long sessionMax = 1000 * 60 * 10;
	/**
	 * Two minutes in ms: 120,000. Public and mutable, so any caller can change the timeout for all
	 * sessions.
	 */
	public static long sessionTimeout = 1000 * 60 * 2;
	
	public void setDeviceIdSeed(int deviceIdSeed) {this.deviceIdSeed = deviceIdSeed;}
	public int getDeviceIdSeed() {return this.deviceIdSeed;}

	public long getCurrentCSI() {return this.currentCSI;}
	public void setCurrentCSI(long currentCSI) { this.currentCSI = currentCSI; }
	
	public long getLastEvent() { return lastEvent; }
	public void setLastEvent(long lastEvent) { this.lastEvent = lastEvent; }
	
	public long getLastNewSession() { return lastNewSession; }
	public void setLastNewSession(long lastNewSession) { this.lastNewSession = lastNewSession; }
	
	public String getLastDeviceId() { return lastDeviceId; }
	public void setLastDeviceId(String lastDeviceId) { this.lastDeviceId = lastDeviceId; }
	public String getLastLoadUri() { return lastLoadUri; }
	public void setLastLoadUri(String lastLoadUri) { this.lastLoadUri = lastLoadUri; }
	public String getCurrentLoadId() {return currentLoadId;}
	public void setCurrentLoadId(String currentLoadId) {this.currentLoadId = currentLoadId;}

	public boolean isFirstSession() { return firstSession; }
	public void setFirstSession(boolean firstSession) { this.firstSession = firstSession; }

	public String getCurrentSessionId() { return currentSessionId; }
	public void setCurrentSessionId(String currentSessionId) { this.currentSessionId = currentSessionId; }
	
	/**
	 * Return true if the current time is such that it would timeout this session
	 * @param currentTime
	 * @return boolean
	 */
	public boolean isSessionTimeout(long currentTime) {
		// The maximum is measured from the last session start, the timeout from the last event,
		// so steady activity keeps a session until its maximum.
		long timeElapsed = currentTime - getLastNewSession(); 
		return (timeElapsed > sessionMax || currentTime - getLastEvent() > sessionTimeout);
	}
	
	/**
	* Clear all installation specific data from this object.  To be called on uninstall / reset.
	*/
	public void clear() {
		// Leaves the last identity and device token in place; clearOnConfigChange() clears those
		// too.
		deviceIdSeed = -1;
		currentCSI = 0;
		lastEvent = 0;
		lastNewSession = 0;
		lastDeviceId = null;
		lastLoadUri = null;
		currentLoadId = null;
		firstSession = false;
		currentSessionId = null;
	}
    /**
     * Clear the data here to be recreating the identity when the configuration changes.
     */
    public void clearOnConfigChange() {
        // Keeps deviceIdSeed, unlike clear(), so the device seed survives a configuration change.
        currentCSI = 0;
        lastEvent = 0;
        lastNewSession = 0;
        lastDeviceId = null;
        lastLoadUri = null;
        currentLoadId = null;
        firstSession = false;
        currentSessionId = null;
        
        // Last user also has to be cleared since we need that to be re-established
        clearLastIdentity();
        clearLastDeviceToken();
    }
	
	/** 
	 * Determine if this is the same identity the user when has last used
	 */
	public boolean identityUnchanged(String identityType, String identityValue) {
		// A null stored identity never matches, so after clearing, the next identity always counts
		// as changed.
		return lastIdentityType != null 
		    && lastIdentityType.equals( identityType ) 
		    && lastIdentityValue != null
		    && lastIdentityValue.equals( identityValue );
		
		
	}
	
	public void clearLastIdentity() {
		lastIdentityType = null;
		lastIdentityValue = null;
	}
	
	public void setLastIdentity( String identityType, String identityValue ) {
		lastIdentityType = identityType;
		lastIdentityValue = identityValue;
	}
	
	/**
	 * Set the last device token that was used in the data sent back to the SDC.
	 * This allows us to know if the current token has changed between calls back to the SDC.
	 * @param token last used device token
	 */
	public void setLastDeviceToken(String token) {
		lastDeviceToken = token;
	}
	
	/**
	 * Retrieve the last device token that was used.
	 * @return last device token that was used or null if it wasn't set
	 */
	public String getLastDeviceToken() {
		return lastDeviceToken;
	}
	
	/**
	 * Reset the last device token used so that the next time it can send in the current token.
	 */
	public void clearLastDeviceToken() {
		lastDeviceToken = null;
	}
	
    /** 
     * Determine if this is the same device token that was last used
     */
    public boolean deviceTokenUnchanged(String token) {
        // Null never counts as unchanged, so a cleared token forces the current one to be sent
        // again.
        return lastDeviceToken != null 
            && lastDeviceToken.equals( token );
    }
	
}
