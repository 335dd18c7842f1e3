/*
 * Provides the SDK's public entry point: a lazily created singleton, plus nested callback
 * interfaces that apps implement to learn about token registration, identity changes, geofences,
 * delivered events and spot content. Every instance method in this class does nothing or returns
 * null or false, and getInstance returns an anonymous subclass of InternalSingleton, so any
 * behaviour beyond these defaults comes from that subclass. MonitoredMultiDexApplication calls
 * initialize from onCreate and forwards configuration changes. SASCollectorIntentService reads
 * getApplicationID and getMobileMessagingDelegate2 from it, and SASCollectorBroadcastReceiver
 * casts it to InternalSingleton to start beacon scans.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;

import java.util.List;
import java.util.Map;

/**
 * Interface class used for collecting app measurements in a SAS Customer Experience Data Mart.  Singleton.
 * 
 */
public class SASCollector {

	/**
	 * Protected so that subclasses can log under the same tag, the simple name SASCollector.
	 */
	protected static final String TAG = SASCollector.class.getSimpleName();
	
	public static final String IDENTITY_TYPE_SUBJECT_ID = "subject_id";
	public static final String IDENTITY_TYPE_LOGIN = "login_id";
	public static final String IDENTITY_TYPE_CUSTOMER_ID = "customer_id";
	
	// SDK delegate
	private static SASCollector instance = null;

	/**
	 * Package-private, so only classes in this package, such as the InternalSingleton subclass
	 * built in getInstance, can create an instance.
	 */
	SASCollector() {};
	
	/*
	 * Get the SASCollector singleton
	 */
	public static SASCollector getInstance()
	{
		// The first call creates the instance and every later call returns that same object; the
		// anonymous subclass declares no members, so it behaves exactly like InternalSingleton.
		if (instance == null)
			instance = new InternalSingleton() { 
				// Default implementation class
			};

		return instance;
	}	
	
	public String getApplicationID() {
		// Returns null in this class; SASCollectorIntentService formats this value into spot ids,
		// where a null would appear as the text "null".
		return null;
	}
	
	public void setApplicationID(String value) {
	
	}
	
	public String getTagServer() {
		return null;
	}
	
	public void setTagServer(String value) {
	
	}

	public String getTenantID() {
		return null;
	}
	
	public void setTenantID(String value) {
	
	}

	public String getApplicationVersion() {
		return null;
	}
	
	public void setApplicationVersion(String version) {
	}
	
	public void setAllowForegroundPushNotifications(boolean allow) {
		
	}
	
	public boolean allowForegroundPushNotifications() {
		return false;
	}
	
	public void addAppEvent(String eventKey, Map<String, String> attributes) {
		
	}
	
	public void addAppEvent(SASCollectorEvent event) {
	
	}
	
	public void addAppEvents(List<SASCollectorEvent> events) {
		
	}

	/**
	 * MonitoredMultiDexApplication forwards each configuration change here after the framework's
	 * own handling.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	public boolean isInitialized()
	{
		return false;
	}
	
	/**
	 * MonitoredMultiDexApplication calls this once from its onCreate, passing the Application
	 * itself as the context.
	 */
	public void initialize(Context context) {
	}

	public String getDeviceID() {
		return null;
	}
	
	public void resetDeviceID() {
	
	}

	public void identityWithType(String id, String type) {
	
	}
	
	public void newPage(String pageName) {
	
	}

	public void registerForMobileMessages(String googleProjectId) {
		
	}

	public void registerForMobileMessages(String googleProjectId, TokenRegistrationCallback tokenCallback) {
		
	}
	
	public void unregisterForMobileMessages(TokenDeletionCallback tokenCallback) {
		
	}
	public void setMobileMessagingIcon(int mobileMessagingIcon) {
		
	}
	public void setMobileMessagingIconColor(int mobileMessagingIconColor) {
		
	}
	
	public void setPushNotificationChannelId(String channelId) {
	
	}
	
	public boolean handleMobileMessage(Bundle extras) {
		return false;
	}

	public boolean handleMobileMessage(Map<String, String> data) {
		return false;
	}
	
	public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 delegate) {
	
	}
	
	/**
	 * SASCollectorIntentService reads this when a notification with a non-blank link is opened; a
	 * null result means the link is not delivered anywhere.
	 */
	public SASMobileMessagingDelegate2 getMobileMessagingDelegate2() {
		return null;
	}
	
	public void shutdown() {
	
	}
	
	public void startMonitoringLocation() {
	
	}

	public void disableLocationMonitoring() {
		
	}
	
	public void detachIdentity(DetachIdentityCallback callback) {
		
	}
	
	public void shutdownAndDetachIdentity(DetachIdentityCallback callback) {
		
	}
	
	public void identity(String appGivenID, String identityType, IdentityCallback identityCallback) {
		
	}

	public void identity(String appGivenID, String identityType, IdentityCallbackWithMessage identityCallback) {
		
	}

	public void setGeofenceCallback(GeofenceCallback geofenceCallback) {
		
	}
	
	public void setEventCallback(EventCallback eventCallback) {
		
	}
	
	public String getDecoratedWebSessionURL(String url) {
		return null;
	}
	
	public String getSessionBindingParameter() {
		return null;
	}

	public void useLocalResourcesForSpots(boolean use, String localResourceLocation) {
		
	}
	
	public void useLocalResources(boolean use) {
		
	}
	
	/**
	 * These completion interfaces report only a success flag, except IdentityCallbackWithMessage,
	 * which also passes a message string.
	 */
	public interface TokenRegistrationCallback {
		
		void onComplete(boolean success);
		
	}

	public interface TokenDeletionCallback {
		
		void onComplete(boolean success);
		
	}
	
	public interface DetachIdentityCallback {
		
		void onComplete(boolean success);
		
	}
	
	public interface IdentityCallback {
		
		void onComplete(boolean success);
		
	}
	
	public interface IdentityCallbackWithMessage {
		
		void onComplete(boolean success, String message);
		
	}
	
	/**
	 * SASCollectorBroadcastReceiver calls geofenceEntered on every enter of a fence other than
	 * INDEX, including a repeated enter of the stored fence, and calls geofenceExited on every
	 * exit; in both cases it passes the fence request id as locationId.
	 */
	public interface GeofenceCallback {
		// Called when a geofence is entered. Identifies geofence by locationId.
		public void geofenceEntered(String locationId);
		
		// Called when a geofence is exited. Identifies geofence by locationId.
		public void geofenceExited(String locationId);
		
		// Called on an interval when within a geofence, and the beacons that are present.
		// Identifies geofence by locationId.
		public void beaconDiscovered(String locationId, short major, short minor);
	}
	
	public interface EventCallback {
		void eventDelivered(String eventName);
	}
	
	public void loadSpotData(String spot, SpotDataCallbackBase callback) {
		
	}	
	
	public void loadSpotData(final String spot, Map<String, String> context, SpotDataCallbackBase callback) {
		
	}
	
	public void registerSpotViewable(String spot) {
		
	}

	public void registerSpotViewable(String spot, String taskId, String creativeId) {
		
	}
	
	public void registerSpotViewable(String spot, String taskId, String creativeId, String recGroup) {
		
	}
	
	public void registerSpotClicked(String spot) {
		
	}

	public void registerSpotClicked(String spot, String taskId, String creativeId) {
		
	}
	
	public void registerSpotClicked(String spot, String taskId, String creativeId, String recGroup) {
		
	}
	
	/**
	 * Both spot content callbacks share noData and failure through this base; SpotDataCallback
	 * receives the content as an XML string, and SpotDataCallbackWithIds also receives the
	 * creativeId, taskId and recGroup values that the longer registerSpotViewable and
	 * registerSpotClicked overloads accept.
	 */
	public interface SpotDataCallbackBase {
		public void noData(String spot);
		public void failure(String spot, int code, String message);
	}
	
	public interface SpotDataCallback extends SpotDataCallbackBase {
		public void data(String spot, String xml);
	}

	public interface SpotDataCallbackWithIds extends SpotDataCallbackBase {
		public void data(String spot, String xml, String creativeId, String taskId, String recGroup);
	}	
}
