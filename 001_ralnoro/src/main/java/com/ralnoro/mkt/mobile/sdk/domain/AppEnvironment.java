package com.ralnoro.mkt.mobile.sdk.domain;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

/**
 * This class is for storing some of the environment details, like notable
 * permissions granted to the app.
 *
 */
public class AppEnvironment {

    public static final String TAG = AppEnvironment.class.getSimpleName();
    
    private boolean internetPermissions = false;
    private boolean locationPermissions = false;
    private boolean playServices = false;
    private boolean sdkIntentService = false;
    private boolean jetpackFragments = false;
    private boolean gsonAvailable= false;
    
    public boolean hasInternetPermissions() { return this.internetPermissions; };
    public boolean hasPlayServices() { return this.playServices; };
    public boolean hasSDKIntentService() { return this.sdkIntentService; };
    public boolean hasJetpackFragments() { return this.jetpackFragments; }
    public boolean hasGSONAvailable() { return this.gsonAvailable; }


    private AppEnvironment() {
        // Defaults are for most restrictive setting, which can be overridden
    }
    
    public static AppEnvironment initialize(Context context) {
        AppEnvironment ae = new AppEnvironment();
        
        // check for permissions of either the calling process or this app
        ae.internetPermissions = context.checkCallingOrSelfPermission(
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        ae.locationPermissions = context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        // See if the SASCollectorIntentService is present in the manifest
        Intent intent = new Intent(context, SASCollectorIntentService.class);
        List<ResolveInfo> resolveInfo =
                context.getPackageManager().queryIntentServices(intent, 0);
        // True only when the manifest declares the service so an explicit intent resolves to it.
        ae.sdkIntentService = resolveInfo!=null && resolveInfo.size()>0;

        // See if Play Services are available and if certain classes are configured correctly in the app
        try {
            // Each lookup throws if the Play Services library or its location classes are absent,
            // leaving playServices false.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.location.GeofencingClient");
            // Only reached when all classes load; the classes can exist while the device lacks a
            // usable Play Services install.
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            ae.playServices = (result == ConnectionResult.SUCCESS);
        }
        catch (ClassNotFoundException e) {
            SLog.d(TAG, "Play Services not available due to ClassNotFoundException: " + e.getLocalizedMessage());
        }

        SLog.d(TAG, "AppEnvironment initialized.  Internet=%s Location=%s PlayServices=%s SDKIntentService=%s",
                ae.internetPermissions,
                ae.locationPermissions,
                ae.playServices,
                ae.sdkIntentService);

        // see if jetpack fragments are available
        try {
            Class.forName("androidx.fragment.app.FragmentActivity");
            ae.jetpackFragments = true;
        }
        catch (ClassNotFoundException e) {
            SLog.d(TAG, "Jetpack fragments not available.");
            ae.jetpackFragments = false;
        }

        // see if gson is available on application runtime classpath
        try {
            // Checks that Gson is on the app's runtime classpath; stays false when it is missing.
            Class.forName("com.google.gson.GsonBuilder");
            ae.gsonAvailable = true;
        }
        catch (ClassNotFoundException e) {
            SLog.d(TAG, "GsonBuilder class not available.");
        }

        return ae;
    }
    
    

    
}
