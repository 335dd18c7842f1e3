/*
 * Handles two broadcasts: after device boot it restores the saved geofences on a new thread, and
 * on a geofence transition it decodes the Play services GeofencingEvent and processes each fence
 * that triggered it. Entering an ordinary fence stores its request id under "current.fence",
 * starts a beacon scan if the fence has beacons, notifies the app's geofence callback and records
 * enter_geofence. Exiting clears that key, notifies the callback and records exit_geofence. The
 * fence named INDEX records no event; leaving it queues a LoadGeofencesTask for the triggering
 * location.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BroadcastReceiver for handling beacons and Geofences.
 * 
 *
 */
public class SASCollectorBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The value is this class's fully qualified name followed by _GEOFENCE_TRANSITION; onReceive
	 * requires an exact match.
	 */
	public static final String ACTION_GEOFENCE_TRANSITION = SASCollectorBroadcastReceiver.class.getName() + "_GEOFENCE_TRANSITION"; //$NON-NLS-1$
	
	private final String TAG = SASCollectorBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Set on each onReceive, and the boot Runnable reads this field rather than the method
	 * parameter.
	 */
	private Context context = null;
	/**
	 * Opened lazily on the first transition, under the same preferences name that
	 * SASCollectorIntentService uses.
	 */
	private SharedPreferences sharedPreferences = null;
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SLog.d(TAG, "Boot Complete detected.");
			
			// onReceive runs on the main thread, so geofence restoration runs on its own thread,
			// and the receiver returns without waiting for it.
			Thread t = new Thread(new Runnable() {
				public void run() {
					GeofenceManager gm = new GeofenceManager();
					gm.restoreGeofences(context);
				}
			});
			t.start();
		} else if (ACTION_GEOFENCE_TRANSITION.equals(intent.getAction())) {
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
			
			// An event that reports an error is logged with its error code and is not processed
			// further.
			if (geofencingEvent.hasError()) {
		          SLog.e(TAG, "Error in geofencing event: " + geofencingEvent.getErrorCode()); //$NON-NLS-1$
		          return;
		    }
			
			handleGeofenceTransition(ctx, geofencingEvent);
		} else {
			SLog.w(TAG, "Unexpected intent action: " + intent.getAction()); //$NON-NLS-1$
		}
	}

	private void handleGeofenceTransition(Context context, GeofencingEvent event) {
		// The preferences are loaded once per receiver instance. The beacon scan is then turned
		// off before any fence is examined, and only an enter of a fence with registered beacons
		// turns it back on. An exit, an INDEX transition or an empty fence list therefore leaves
		// scanning off.
		if (sharedPreferences == null)
			sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
		// Temporarily disable any beacon scan that is underway.  We'll re-enable if in an acceptable region.
		InternalSingleton.get().disableBeaconScan();
		
		// A single transition code applies to every fence in the list.
		int transition = event.getGeofenceTransition();
        List<Geofence> fences = event.getTriggeringGeofences();
        
        GeofenceManager geofenceManager = new GeofenceManager();
        
        if (fences != null) {
        	for (Geofence fence : fences) {
        		SLog.d(TAG, "Geofence transition: " + fence.getRequestId() + " " + transition); //$NON-NLS-1$ //$NON-NLS-2$
        		// For INDEX, only an exit does work, reloading the nearby geofences; the continue
        		// skips the switch and event recording for every INDEX transition.
        		if (fence.getRequestId().equals("INDEX")) { //$NON-NLS-1$
        			// Leaving the index region reloads the geofences around the current location
        			if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
        				Location loc = event.getTriggeringLocation();
        				InternalSingleton.exec(new LoadGeofencesTask(
        						InternalSingleton.get().getApplication(), loc));
        			}
        			continue;
        		}
        		
        		String eventType = null;
        		
        		switch (transition) {
        		case Geofence.GEOFENCE_TRANSITION_ENTER:
                	// Example: two enters of fence A with no exit between them. The second enter
                	// finds A already stored and leaves eventType null, but it still restarts the
                	// beacon scan and still calls geofenceEntered.
                	String current_fence = sharedPreferences.getString("current.fence", null); //$NON-NLS-1$
                	if (current_fence != null && current_fence.equals(fence.getRequestId())) {
                		SLog.d(TAG, "Ignoring fence transition (%s) already in this fence.", fence.getRequestId()); //$NON-NLS-1$
                	} else {
                		sharedPreferences.edit().putString("current.fence", fence.getRequestId()).apply(); //$NON-NLS-1$
                		eventType = "enter_geofence";
                	}
                	List<SimpleBeacon> beacons = geofenceManager.getBeaconsForGeofence(context, fence.getRequestId());
                	if (beacons != null && beacons.size() > 0) {
                		((InternalSingleton)(SASCollector.getInstance())).enableBeaconScan(beacons, fence.getRequestId());
                	} else {
                		SLog.d(TAG, "No beacons registered for region: " + fence.getRequestId()); //$NON-NLS-1$
                	}
                	if (InternalSingleton.get().getGeofenceCallback() != null)
                		InternalSingleton.get().getGeofenceCallback().geofenceEntered(fence.getRequestId());
        			break;
        		case Geofence.GEOFENCE_TRANSITION_EXIT:
        			// The key is removed whichever fence was stored, so exiting fence B also
        			// clears a stored A.
        			sharedPreferences.edit().remove("current.fence").apply(); //$NON-NLS-1$
        			eventType = "exit_geofence";
                	if (InternalSingleton.get().getGeofenceCallback() != null)
                		InternalSingleton.get().getGeofenceCallback().geofenceExited(fence.getRequestId());
        			break;
        		// Any other transition code leaves eventType null, so no event is recorded.
        		default:
        			SLog.d(TAG, "Discarding transition."); //$NON-NLS-1$
        			break;
        		}        		
        		
        		if (eventType != null) {
        			// Each recorded event carries only the fence request id, under geofence_id.
        			Map<String,String> meta = new HashMap<String,String>();
        			meta.put("geofence_id", fence.getRequestId());
        			InternalSingleton.get().addAppEventInternal(new SASCollectorEvent(eventType, meta), MobileEvent.SessionIndicator.NO_NEW_SESSION);
        		}
        	}
        }
	}
}
