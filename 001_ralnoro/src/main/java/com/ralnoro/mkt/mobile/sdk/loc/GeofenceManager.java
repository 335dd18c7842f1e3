/*
 * Keeps the app's circular geofences registered with Google Play location services and stores them
 * as JSON under the secure storage key "geofences.enc". The in-memory cache is filled from that
 * key whenever it is empty, so the set carries across process restarts. setGeofences drives every
 * change: it removes the cached IDs from the geofencing client, and only after that removal
 * succeeds does applyNewGeofences register the new set, after which the cache and the stored JSON
 * are replaced. restoreGeofences and clearGeofences both go through setGeofences, and fence
 * transitions arrive as broadcasts to the collector receiver.
 */
package com.ralnoro.mkt.mobile.sdk.loc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SASCollectorBroadcastReceiver;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager {

    public static final String TAG = GeofenceManager.class.getSimpleName();

    /**
     * Holds what was last registered. Empty means either not loaded yet or nothing registered,
     * which is why each reader retries storage when it finds it empty.
     */
    private SimpleGeofence[] cachedFences = new SimpleGeofence[0];

    private JsonHandler jsonHandler = new JsonHandler();

    /**
     * Returns all beacons belonging to the specified geofence.
     *
     * @param context     The android context.
     * @param geofenceId  The geofence ID
     * @return The list of beacons.
     */
    public List<SimpleBeacon> getBeaconsForGeofence(Context context, String geofenceId){
        List<SimpleBeacon> result = new ArrayList<>();
        // Loads the stored set on demand. If storage holds nothing or the JSON does not parse, the
        // cache stays empty and the method returns an empty list.
        if(cachedFences.length == 0){
            String persistedFencesStr =
                    SecureStorage.getInstance().readSimple(context, "geofences.enc", null);
            if (persistedFencesStr != null) {
                SimpleGeofence[] persistedFences = jsonHandler.fromJson(persistedFencesStr, SimpleGeofence[].class);
                if(persistedFences != null) cachedFences = persistedFences;
            }

        }

        // Beacons from every fence with the requested ID are merged. With cached fence A holding
        // two beacons and fence B holding one, asking for "A" returns two beacons, and an unknown
        // ID returns none.
        for(SimpleGeofence fence : cachedFences){
            if(fence.getBeacons() != null && fence.getId().equals(geofenceId)){
                result.addAll(fence.getBeacons());
            }
        }

        return result;
    }

    /**
     * Re-registers the stored set. Because setGeofences first loads the same set into the cache,
     * those IDs are removed from the client before they are added again.
     */
    public void restoreGeofences(Context context){
        String persistedFencesStr =
                SecureStorage.getInstance().readSimple(context, "geofences.enc", null);
        if (persistedFencesStr != null) {
            SimpleGeofence[] persistedFences = jsonHandler.fromJson(persistedFencesStr, SimpleGeofence[].class);
            if (persistedFences != null) {
                setGeofences(context, persistedFences);
            }
        }
    }

    public void clearGeofences(Context context){
        setGeofences(context, new SimpleGeofence[0]);
    }

    /**
     * Clears all existing geofences and registers the provided geofence array.
     *
     * @param context The android context.
     * @param fences The array of new geofences.
     */
    public void setGeofences(final Context context, final SimpleGeofence[] fences) {
        AppEnvironment appEnvironment = InternalSingleton.get().getAppEnvironment();
        // Without Play services nothing is removed, registered or persisted, and the cache keeps
        // its previous contents.
        if(appEnvironment == null || !appEnvironment.hasPlayServices()){
            SLog.i(TAG, "Play services not available, unable to set geofences" );
            return;
        }

        // The cache must be filled before removal, or fences registered in an earlier process
        // would not be removed by ID.
        if(cachedFences.length == 0){
            String persistedFencesStr =
                SecureStorage.getInstance().readSimple(context, "geofences.enc", null);
            if (persistedFencesStr != null) {
                SimpleGeofence[] persistedFences = jsonHandler.fromJson(persistedFencesStr, SimpleGeofence[].class);
                if(persistedFences != null){
                    SLog.d(TAG, "Read " + persistedFences.length + " fences from persistence." );
                    cachedFences = persistedFences;
                }
            }
        }

        if(cachedFences.length > 0) {
            List<String> ids = new ArrayList<>();
            for (SimpleGeofence f : cachedFences) ids.add(f.getId());
            SLog.d(TAG, "Removing " + ids.size() + " existing fences.");
            // Removal is asynchronous, and the new fences are applied only inside its completion
            // callback, so old and new registrations do not overlap.
            Task<Void> result = LocationServices.getGeofencingClient(context).removeGeofences(ids);
            result.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        cachedFences = new SimpleGeofence[0];
                        if (fences != null && fences.length > 0) {
                            applyNewGeofences(context, fences);
                            // The cache and stored JSON are replaced as soon as the add request is
                            // submitted. The add's own outcome is only logged, in
                            // applyNewGeofences.
                            cachedFences = fences;
                            String serializedGeofences = jsonHandler.toJson(cachedFences);
                            SecureStorage.getInstance().writeSimple(context, "geofences.enc", serializedGeofences);
                        } else {
                            SecureStorage.getInstance().removeSimple(context, "geofences.enc");
                            SLog.d(TAG, "List of new fences is empty.");
                        }
                    } else {
                        // After a failed removal the cache and storage are left unchanged and the
                        // new fences are not registered, so the next call tries to remove the same
                        // IDs again.
                        if (task.getException() != null) {
                            SLog.e(TAG, "Error clearing fences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
                        } else {
                            SLog.e(TAG, "Error clearing fences.");
                        }
                    }
                }
            });
        }
        else
        {
            // Runs the same apply-and-persist steps as the success callback, but synchronously,
            // because there is nothing to remove first.
            SLog.d(TAG, "No existing fences to remove.");
            cachedFences = new SimpleGeofence[0];
            if (fences != null && fences.length > 0) {
                applyNewGeofences(context, fences);
                cachedFences = fences;
                String serializedGeofences = jsonHandler.toJson(cachedFences);
                SecureStorage.getInstance().writeSimple(context, "geofences.enc", serializedGeofences);
            } else {
                SecureStorage.getInstance().removeSimple(context, "geofences.enc");
                SLog.d(TAG, "List of new fences is empty.");
            }
        }
    }

    private void applyNewGeofences(Context context, final SimpleGeofence[] fences) {
        SLog.d(TAG, "Registering " + fences.length + " regions.");
        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
        // Optional setting. When it is absent, the builder keeps the platform's default
        // notification responsiveness.
        Integer responsiveness =
                InternalSingleton.get().getIntegerConfigurationOption("geofence.responsiveness", null);
        for (SimpleGeofence fence : fences) {
            geofencingRequestBuilder.addGeofence(simpleGeofenceToGeofence(fence, responsiveness));
        }
        // The platform reports an enter transition right away for any fence the device is already
        // inside when the fence is registered.
        geofencingRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        Intent intent = new Intent(context, SASCollectorBroadcastReceiver.class);
        intent.setAction(SASCollectorBroadcastReceiver.ACTION_GEOFENCE_TRANSITION);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call.
        // FLAG_MUTABLE lets location services attach the transition data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Task<Void> result = LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequestBuilder.build(), pendingIntent);
        result.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    if (task.getException() != null) {
                        SLog.e(TAG, "Error adding geofences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
                    } else {
                        SLog.e(TAG, "Error adding geofences.");
                    }
                } else {
                    SLog.d(TAG, "Geofence registration complete.");
                }
            }
        });
    }

    /**
     * The fence ID becomes the request ID that removeGeofences later matches. The region is a
     * circle from the fence's latitude, longitude and radius, reports both enter and exit, and
     * never expires.
     */
    private Geofence simpleGeofenceToGeofence(SimpleGeofence sg, Integer responsiveness){
        Geofence.Builder builder = new Geofence.Builder();
        builder
                .setRequestId(sg.getId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                        | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(sg.getLatitude(), sg.getLongitude(), sg.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE);
        if(responsiveness != null){
            builder.setNotificationResponsiveness(responsiveness);
        }
        return builder.build();
    }

}
