/*
 * Requests at most one device location per reset cycle and passes it on to geofence loading.
 * requestLocationUpdate checks the context, the one-shot flag, the registered collector intent
 * service and the fine-location permission, then clears the flag and picks a source. A fresh
 * cached GPS fix goes straight to LoadGeofencesTask, and a fresh, accurate network fix is sent to
 * SASCollectorIntentService. Otherwise a single update is requested from the best enabled
 * provider, with that service as its target. resetState re-arms the flag.
 */
package com.ralnoro.mkt.mobile.sdk.loc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class LocationHelper {

    private static final String TAG = LocationHelper.class.getSimpleName();
    /**
     * True means the next requestLocationUpdate may proceed. It turns false once every check
     * passes, and only resetState sets it back.
     */
    private boolean syncLocation = true;

    /**
     * Resets the state of the internal location update flag.
     */
    public void resetState(){
        syncLocation = true;
    }


    /**
     * Requests a location update using the best location provider available.
     *
     * @param context The android context.
     */
    public void requestLocationUpdate(Context context){

        // Validation
        if(context == null){
            SLog.e(TAG, "Null context provided to requestLocationUpdate");
            return;
        }

        // Only perform one location update until the state is reset
        if(!syncLocation)
        {
            SLog.d(TAG, "App is already resident, no location update.");
            return;
        }
        if(!InternalSingleton.get().getAppEnvironment().hasSDKIntentService()){
            SLog.e(TAG, "SASCollectorIntentService is not registered, unable to request location update.");
            return;
        }

        // Don't continue if permission not already granted
        if ( context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED ){
            SLog.e(TAG, "ACCESS_FINE_LOCATION permission is not granted, unable to request location update.");
            return;
        }

        // Flip location update state
        syncLocation = false;

        // Use location manager
        requestLocationUpdateViaLocationManager(context);
    }

    private void requestLocationUpdateViaLocationManager(Context context) {

        // Check perms
        Activity currentActivity = InternalSingleton.get().getCurrentActivity();
        // A second permission check, made against the current activity. When there is no current
        // activity, this check is skipped.
        if(currentActivity != null &&
                currentActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED){
            SLog.e(TAG, "Location permission not granted, unable request location update.");
            return;
        }

        SLog.d(TAG, "Requesting location update via location manager.");
        Intent intent = new Intent(context, SASCollectorIntentService.class);
        intent.setAction(SASCollectorIntentService.ACTION_LOCATION_UPDATE);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A GPS fix counts as fresh when it is under 60000 ms old. A fix taken 45 seconds ago is
        // used; one taken 90 seconds ago falls through to the network provider.
        if(loc != null && System.currentTimeMillis() - loc.getTime() < 60000){
            // use gps location
            SLog.d(TAG, "Using cached GPS location: " + loc.getAccuracy());
            InternalSingleton.exec(new LoadGeofencesTask(context, loc));
        }else{
            loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A network fix must also be fresh and report accuracy under 50, measured in metres as
            // Location reports it.
            if(loc != null && System.currentTimeMillis() - loc.getTime() < 60000 && loc.getAccuracy() < 50){
                // use network location
                SLog.d(TAG, "Using cached Network location: " + loc.getAccuracy());
                // The fix travels in the same KEY_LOCATION_CHANGED extra that the location manager
                // fills in when it fires the pending intent below, so the service reads both paths
                // the same way.
                intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, loc);
                context.startService(intent);
            }else{
                Criteria crit = new Criteria();
                // With empty criteria and enabledOnly set to true, this returns any enabled
                // provider, or null when none is enabled.
                String provider = lm.getBestProvider(crit, true);
                if (provider != null) {
                    SLog.d(TAG, "Best provider is " + provider);
                    PendingIntent pendingIntent =
                            PendingIntent.getService(context, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_MUTABLE);
                    lm.requestSingleUpdate(crit, pendingIntent);
                } else {
                    SLog.w(TAG, "No location provider available.");
                }
            }
        }
    }


}
