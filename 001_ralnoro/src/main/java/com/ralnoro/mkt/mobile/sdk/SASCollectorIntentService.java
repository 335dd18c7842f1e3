/*
 * Processes SDK intents one at a time on the IntentService worker thread, branching on the action
 * string. A new push message arrives as JSON in EXTRA_PUSH_DATA and is parsed into PushData. It is
 * recorded as a spot_change event, then passed to the mobile message helper as an in-app message
 * or a push notification according to its template. An opened notification records the action
 * event named in its extras, then either sends the link to the app's SASMobileMessagingDelegate2
 * or, when there is no link, brings the app's launch activity forward. A location update queues a
 * LoadGeofencesTask for the new position, and a geofence-transition intent is only logged.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The SASCollectorIntentService is used internally to handle new mobile messages, opened notifications and
 * location updates.
 * 
 *
 */
public class SASCollectorIntentService extends IntentService{

	public static final String TAG = SASCollectorIntentService.class.getSimpleName();

	/**
	 * The first two action strings start with the fully qualified class name and the next two with
	 * the simple name. Senders must build intents from these constants, or the equals checks in
	 * onHandleIntent will not match.
	 */
	public static final String ACTION_GEOFENCE_TRANSITION = SASCollectorIntentService.class.getName() + ".geofenceTransition";  //$NON-NLS-1$
	public static final String ACTION_LOCATION_UPDATE = SASCollectorIntentService.class.getName() + ".locationUpdate";   //$NON-NLS-1$
	public static final String ACTION_NEW_PUSH_MESSAGE = SASCollectorIntentService.class.getSimpleName() + ".newPushMessage";
	public static final String ACTION_NOTIFICATION_OPENED = SASCollectorIntentService.class.getSimpleName() + ".notificationOpened";

	public static final String EXTRA_DEVICE_ID = SASCollectorIntentService.class.getSimpleName() + ".deviceID";

	public static final String EXTRA_PUSH_TOKEN = SASCollectorIntentService.class.getSimpleName() + ".pushToken";     //$NON-NLS-1$

	/**
	 * Holds the raw JSON text. handleNewPushMessage parses it and also passes the unparsed string
	 * along for in-app messages.
	 */
	public static final String EXTRA_PUSH_DATA = SASCollectorIntentService.class.getSimpleName() + ".pushData";     //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_ID = SASCollectorIntentService.class.getSimpleName() + "notificationId";   //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_TASK_ID = SASCollectorIntentService.class.getSimpleName() + "notificationTaskId";   //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_CREATIVE_ID = SASCollectorIntentService.class.getSimpleName() + "notificationCreativeId";   //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_EVENT_ID = SASCollectorIntentService.class.getSimpleName() + "notificationEventId"; //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_SPOT_ID = SASCollectorIntentService.class.getSimpleName() + "notificationSpotId"; //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_ACTION_EVENT_ID = SASCollectorIntentService.class.getSimpleName() + "notificationActionEventId"; //$NON-NLS-1$
	public static final String EXTRA_NOTIFICATION_ACTION_LINK = SASCollectorIntentService.class.getSimpleName() + "notificationActionLink"; //$NON-NLS-1$


	/**
	 * Opened lazily on the first non-null intent, under the same preferences name that
	 * SASCollectorBroadcastReceiver uses.
	 */
	private SharedPreferences sharedPreferences = null;
	
	public SASCollectorIntentService() {
		// The "Name" is useful for debugging but not otherwise required.
		super(SASCollectorIntentService.class.getSimpleName());
		
	}

	/**
	 * IntentService calls this off the main thread, one queued intent at a time. Android can
	 * deliver a null intent when it restarts the service, and that case is logged and dropped.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			SLog.w(TAG, "Discarding null intent"); //$NON-NLS-1$
			return;
		}
		SLog.d(TAG, "Handling action: " + intent.getAction()); //$NON-NLS-1$
		if (sharedPreferences == null)
			sharedPreferences = SASCollectorIntentService.this.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);

		String action = intent.getAction();

		// Geofence transitions are only logged here; SASCollectorBroadcastReceiver decodes them
		// under its own action string. An action that matches no branch is ignored without any
		// log.
		if (ACTION_GEOFENCE_TRANSITION.equals(action)) {
			SLog.e(TAG, "Unexpected geofence intent action."); //$NON-NLS-1$
		} else if (ACTION_NEW_PUSH_MESSAGE.equals(action)) {
			String pushDataJSON = intent.getStringExtra(EXTRA_PUSH_DATA);
			handleNewPushMessage(pushDataJSON);
		} else if (ACTION_LOCATION_UPDATE.equals(action)) {
			handleLocationUpdate(intent);
		} else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			// Tracking Handling of the notification
			String link = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_LINK);
			String actionEvent = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_EVENT_ID);
			String creativeId = intent.getStringExtra(EXTRA_NOTIFICATION_CREATIVE_ID);
			String taskId = intent.getStringExtra(EXTRA_NOTIFICATION_TASK_ID);
			String spotId = intent.getStringExtra(EXTRA_NOTIFICATION_SPOT_ID);
			
			handleNotificationOpened(actionEvent, creativeId, taskId, spotId, link);
		}

	}	
	

	private void handleNewPushMessage(String pushDataJSON) {
		SLog.d(TAG, "Push data: " + pushDataJSON);
    	JsonHandler json = new JsonHandler();
        PushData pd = json.fromJson(pushDataJSON, PushData.class);
        // A null parse result ends processing with a warning, before any event is recorded.
        if (pd == null) {
            SLog.w(TAG, "Failed to parse PushData from mobile message."); //$NON-NLS-1$
            return;
        }
        // Check the template type
        if (pd.template == null) {
        	SLog.e(TAG, "No template specified on message."); //$NON-NLS-1$
        	return;
        }
        SLog.d(TAG, "Processing mobile message with template " + pd.template); //$NON-NLS-1$
        // Example: application id app1 with template creative.pushNotification gives spot id
        // app1_creative.pushNotification.
        String spotId = String.format("%s_%s", SASCollector.getInstance().getApplicationID(), pd.template); //$NON-NLS-1$
        
        Map<String, String> attrs = new HashMap<String, String>();
        if (pd.creativeId != null)
        	attrs.put("creative_id", pd.creativeId); //$NON-NLS-1$
        if (pd.taskId != null)
        	attrs.put("task_id", pd.taskId); //$NON-NLS-1$
        attrs.put("spot_id", spotId); //$NON-NLS-1$
        // Recorded for every parsed message that has a template, before routing, so a message with
        // an unrecognised template is still counted.
        InternalSingleton.get().addAppEventInternal("spot_change", attrs); //$NON-NLS-1$
        
        // In-app templates must match exactly, including case, while the push template is compared
        // ignoring case. For example, Creative.PushNotification is accepted, but
        // Creative.mobileInAppMessage.large falls through to the warning.
        if ("creative.mobileInAppMessage.large".equals(pd.template) || //$NON-NLS-1$
        	"creative.mobileInAppMessage.small".equals(pd.template)) { //$NON-NLS-1$

        	InternalSingleton.get().getMobileMessageHelper().handleInAppMessage(this, pd, pushDataJSON);
        } else {
			if ("creative.pushNotification".equalsIgnoreCase(pd.template)) { //$NON-NLS-1$
				InternalSingleton.get().getMobileMessageHelper().handlePushNotification(this, pd, attrs);
			} else {
				SLog.w(TAG, "Unrecognized message template %s", pd.template); //$NON-NLS-1$
			}
        }
        
	}
	
	private void handleNotificationOpened(String actionEvent, String creativeId, String taskId, String spotId, String link) { 
		// No event is recorded without an action event id. When one is present, only the non-null
		// ids and link are added as attributes, and the link is stored under uri.
		if (actionEvent != null) {
			Map<String,String> attrs = new HashMap<String, String>();
			if (creativeId != null)
	        	attrs.put("creative_id", creativeId); //$NON-NLS-1$
	        if (taskId != null)
	        	attrs.put("task_id", taskId); //$NON-NLS-1$
	        if (spotId != null)
	        	attrs.put("spot_id", spotId); //$NON-NLS-1$
	        if (link != null)
	        	attrs.put("uri", link); //$NON-NLS-1$
			InternalSingleton.get().addAppEventInternal(actionEvent, attrs);
		} else {
			SLog.w(TAG, "No action event specified."); //$NON-NLS-1$
		}
		// Action link, if available
		if (link != null && link.trim().length() != 0) {
			// A link counts only if it is non-blank after trimming, and it then goes only to the
			// delegate; with no delegate set, nothing more happens. A null, empty or
			// whitespace-only link falls through to launching the app.
			if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
				SASCollector.getInstance().getMobileMessagingDelegate2().action(link, SASMobileMessagingDelegate2.SASMobileMessageType.PUSH_NOTIFICATION);
			}
		} else {
			// Default action - start the activity
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// The launch intent from the package manager is the app's main launcher activity, and
			// FLAG_ACTIVITY_BROUGHT_TO_FRONT is added before it is started.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(launchIntent);
		}
	}
	
	private void handleLocationUpdate(Intent intent) {
		// The plain "location" extra is checked first, and the last location of a Play services
		// LocationResult is the fallback. If neither yields a location, nothing is queued.
		Location loc = intent.getExtras().getParcelable("location"); //$NON-NLS-1$
		
		if (loc == null && LocationResult.hasResult(intent)) {
			LocationResult result = LocationResult.extractResult(intent);
			loc = result.getLastLocation();
		}
		
		if (loc != null) {
			SLog.d(TAG, "Location update: " + loc); //$NON-NLS-1$
			// Each update queues a geofence reload around the new location through
			// InternalSingleton.exec, so this worker thread does not perform the load.
			InternalSingleton.exec(new LoadGeofencesTask(InternalSingleton.get().getApplication(), loc));
		}
	}
}
