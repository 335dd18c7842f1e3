/*
 * Implements the SDK entry point as a singleton that loads configuration, keeps a persisted device
 * ID and routes application calls to background tasks. initialize must succeed first. It reads
 * SASCollector.properties into an in-memory Properties store, derives flags from it, sets up the
 * event database, the offline event thread, the activity lifecycle listener and the location
 * helper, and only then sets the initialized flag that many public methods check. Event, identity,
 * token, detach and cleanup work is wrapped in task objects and handed to one shared executor,
 * which also runs periodic beacon scans. Session state such as the last identity and device token
 * lives in a SessionData object and is used to drop duplicate calls. Mobile messages are parsed
 * from JSON and passed to a helper according to their template.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralnoro.ia.android.sdk.SASCollectorAdData;
import com.ralnoro.mkt.mobile.sdk.beacon.Beacon;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScan;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanFactory;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanListener;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.iam.MobileMessageHelper;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.id.IDProvider;
import com.ralnoro.mkt.mobile.sdk.id.UUIDProvider;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.loc.LocationHelper;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.tasks.BaseSASCollectorTask;
import com.ralnoro.mkt.mobile.sdk.tasks.CleanRemoteImagesTask;
import com.ralnoro.mkt.mobile.sdk.tasks.DeleteToken;
import com.ralnoro.mkt.mobile.sdk.tasks.DetachIdentity;
import com.ralnoro.mkt.mobile.sdk.tasks.IdentityTask;
import com.ralnoro.mkt.mobile.sdk.tasks.QueueEventTask;
import com.ralnoro.mkt.mobile.sdk.tasks.SASCollectorExecutor;
import com.ralnoro.mkt.mobile.sdk.tasks.SecureStorageTask;
import com.ralnoro.mkt.mobile.sdk.tasks.UpdateToken;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.StringUtil;
import com.ralnoro.mkt.mobile.sdk.util.SystemInfoHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main interface for the SASCollector SDK. An application can access the SDK singleton instance by calling
 * {@link SASCollector#getInstance()}
 */
public class InternalSingleton extends SASCollector implements BeaconScanListener {

    /* minimum required OS version for the SDK */
    public static final int RUNTIME_VERSION_MIN = Build.VERSION_CODES.M;

    /**
     * Keys into the config Properties store. Values loaded from SASCollector.properties use the
     * same names, because loadConfigurationOptions copies keys unchanged.
     */
    private static final String PROPERTY_KEY_APPLICATION_ID = "application.id";
    private static final String PROPERTY_KEY_TENANT_ID = "tenant.id";
    private static final String PROPERTY_KEY_TAG_SERVER = "tag.server";
    private static final String PROPERTY_KEY_APPLICATION_VERSION = "application.version";
    /**
     * Used as a SharedPreferences key by the location methods, not looked up in config.
     */
    private static final String PROPERTY_KEY_LOCATION_MONITORING_DISABLED = "location.monitoring.disabled";
    public static final String PROPERTY_KEY_GEOFENCE_RESPONSIVENESS = "geofence.responsiveness";
    /**
     * Holds all configuration as strings. It is filled from the properties file and changed by the
     * setters, and reads go through getConfigurationOption with a caller-supplied default.
     */
    private Properties config;

    /**
     * Compares the running SDK level with RUNTIME_VERSION_MIN (API 23) and returns false below it.
     * initialize, the token methods and handleMobileMessage all stop early on a false result.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean checkVersion() {
        if (SystemInfoHelper.getAndroidSdkBuildVersion() < RUNTIME_VERSION_MIN) {
            Log.e(TAG, "Mobile spots not supported on Android OS Version: " + Build.VERSION.SDK_INT);
            return false;
        }
        return true;
    }


    /**
     * Set true near the end of a successful initialize. It goes back to false in shutdown, or when
     * an exception is caught inside initialize.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Narrows the base singleton to this class. It returns null both when no instance exists and
     * when the instance is another SASCollector subclass, and it logs which of the two cases
     * happened.
     */
    public static InternalSingleton get() {
        SASCollector sasCollector = SASCollector.getInstance();
        if (sasCollector == null) {
            SLog.e(TAG, "SASCollector instance not initialized.");
            return null;
        } else if (sasCollector instanceof InternalSingleton) {
            return (InternalSingleton) sasCollector;
        }
        SLog.e(TAG, "Unexpected SASCollector class: " + sasCollector.getClass().getName());
        return null;
    }

    /**
     * Execute the specified task on the default executor.
     *
     * @param task long-running operation to queue for execution
     */
    public static void exec(BaseSASCollectorTask task) {
        // Looks up the singleton through get() and hands the task to its shared executor, so tasks
        // queued here and through getCommonExecutor end up on the same executor.
        InternalSingleton instance = get();
        SASCollectorExecutor executor = instance.getCommonExecutor();
        executor.execute(task);
    }

    /**
     * Set in initialize from the Activity or Application passed in; null until then.
     */
    private Application application = null;

    private ActivityLifecycleListener activityListener = null;

    /**
     * Comes from SharedPreferences, from a static override or from a newly generated ID during
     * initialize, and is replaced by resetDeviceID.
     */
    private String deviceId = null;

    private IDProvider idProvider = null;

    /**
     * Created in the constructor and never reassigned. Duplicate checks can therefore run before
     * initialize, and shutdown and resetDeviceID clear it in place.
     */
    private SessionData sessionData = null;

    private LocationHelper locationHelper;

    private AppEnvironment appEnvironment = null;

    private MobileMessageHelper mobileMessageHelper;

    private JsonHandler jsonHandler;

    /**
     * Private preferences file that holds the device ID, the messaging icon settings, the channel
     * ID and the location-monitoring flag. It stays null until initialize gets past the
     * context-type check.
     */
    private SharedPreferences sharedPreferences = null;

    private boolean disableAppRelaunchOnNotificationOpen = false;

    private boolean disableFocusTracking = false;

    private boolean useLocalResourcesForSpots = false;

    private String localResourcesPathForSpots;

    /**
     * Default list. initialize replaces it when remote.retries is configured, and
     * getRetryTimesAsArr shows how that string is parsed.
     */
    private List<Integer> remoteRetries = Arrays.asList(500, 1000);

    private boolean allowForegroundPushNotifications = false;

    private SASMobileMessagingDelegate2 mobileMessagingDelegate2;

    /**
     * Points to sas/remote_files under the app cache directory once initialize reaches that step;
     * null before.
     */
    private File remoteFilesDir = null;


    /**
     * Creates the session data, the ID provider and the config store up front, so the config
     * getters and setters work before initialize runs.
     */
    InternalSingleton () {
        sessionData = new SessionData();
        idProvider = new UUIDProvider();
        config = new Properties();
    }

    private GeofenceCallback geofenceCallback;

    private EventCallback eventCallback;

    /**
     * Shared by all queued tasks and by the beacon schedule. setCommonExecutor swaps the
     * reference, so only work submitted after the swap uses the new executor.
     */
    private SASCollectorExecutor executor = new SASCollectorExecutor();

    public void setCommonExecutor (SASCollectorExecutor executor) {
        this.executor = executor;
    }

    public SASCollectorExecutor getCommonExecutor () {
        return executor;
    }

    protected void setConfigurationOption(String name, String value) {
        config.setProperty(name, value);
    }

    public String getConfigurationOption(String name, String defaultValue) {
        return config.getProperty(name, defaultValue);
    }

    /**
     * Returns defaultValue when the key is missing or its value is not an integer. For example,
     * "20" gives 20, while "20s" logs a warning and gives defaultValue.
     */
    public int getConfigurationOptionAsInt(String name, int defaultValue) {
        String str_val = getConfigurationOption(name, null);
        if (str_val == null) return defaultValue;
        try {
            return Integer.parseInt(str_val);
        } catch (NumberFormatException e) {
            SLog.w(TAG, "Unexpected integer configuration value "+ name + "=" + str_val);
            return defaultValue;
        }
    }

    /**
     * Boxed variant, used for the beacon frequency. It behaves like getConfigurationOptionAsInt
     * except that it logs at error level and accepts a null default.
     */
    public Integer getIntegerConfigurationOption (String name, Integer defaultValue) {
        String value = null;
        try {
            value = config.getProperty(name, null);
            if (value == null)
                return defaultValue;
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            SLog.e(TAG, "Error parsing expected integer in configuration property "+ name + " " + value);
            return defaultValue;
        }
    }

    /**
     * Copies every key from the given properties and trims each value. A blank or whitespace-only
     * value is logged and skipped, which leaves any earlier value for that key in place. Keys
     * absent from the input are untouched.
     */
    protected void loadConfigurationOptions(Properties properties) {
        for (String key: properties.stringPropertyNames()) {
            String val = properties.getProperty(key);
            if (val == null || val.trim().length() <= 0) {
                SLog.w(TAG, "Discarding invalid configuration " + key + '=' + val);
            } else {
                config.setProperty(key, properties.getProperty(key).trim());
            }
        }
    }

    public File getRemoteFilesDir() {
        return remoteFilesDir;
    }

    /**
     * Calls super.initialize at the end on success, on the already-initialized path and after a
     * caught exception. A null context, an unsupported OS, or any return inside the try skips that
     * call.
     */
    @Override
    public void initialize(Context context) {
        SLog.api("initialize",context);

        if (context == null) {
            SLog.e(TAG, "Context is null, unable to initialize.");
            return;
        }

        //Check if OS version is supported
        if (!checkVersion()) {
            return;
        }

        if (!isInitialized()) {
            try {
                SLog.d(TAG, "SASCollector initializing (%s)", context);

                /* We require at least the application context.  Activity context is fine as we
                 * can get the application context from it for the initialization
                 */
                if (context instanceof Activity) {
                    application = ((Activity) context).getApplication();
                } else if (context instanceof Application) {
                    application = (Application) context;
                } else {
                    // Only Activity and Application contexts are accepted. Any other context type
                    // makes initialize return with nothing set up and the flag still false.
                    SLog.e(TAG, "Context is neither Application nor Activity, unable to initialize.");
                    return;
                }

                //Initialize the environment information
                appEnvironment = AppEnvironment.initialize(application);

                // Opened before the permission and GSON checks, so sharedPreferences is already
                // set even when initialize returns at one of those checks.
                sharedPreferences = application.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
                //remove old, unencrypted geofence data
                if (sharedPreferences.contains("geofences")) {
                    SLog.w(TAG, "Removing unencrypted geofence data.");
                    sharedPreferences.edit().remove("geofences").apply();
                }

                /* without internet permissions, we can't do any REST calls */
                if (!appEnvironment.hasInternetPermissions()) {
                    SLog.e(TAG, "SASCollector SDK failed to initialized: " +
                                "App does not have internet permissions.");
                    return;
                }

                // Checked after the internet permission. Failing either check leaves the SDK
                // uninitialized, with no configuration loaded.
                if (!appEnvironment.hasGSONAvailable()) {
                    SLog.e(TAG, "GSON Parsing library not available, please include it in your project dependencies.");
                    return;
                }

                try {
                    //Try to read the configuration
                    InputStream stream = getClass().getClassLoader().getResourceAsStream("SASCollector.properties");
                    // The classpath resource takes precedence, and the assets copy is opened only
                    // when it is absent. A missing asset throws IOException, which the catch below
                    // logs; initialization then continues with whatever configuration the setters
                    // already provided.
                    Properties props = new Properties();
                    if (stream != null) {
                        SLog.i(TAG, "Loading configuration from classpath SASCollector.properties");
                        props.load(stream);
                    } else {
                        stream = application.getAssets().open("SASCollector.properties", AssetManager.ACCESS_STREAMING);
                        SLog.i(TAG, "Loading configuration from assets/SASCollector.properties");
                        props.load(stream);
                    }
                    stream.close();

                    //Debug print the properties we got
                    SLog.i(TAG, "Properties ("+props.size()+"):");
                    for (String name : props.stringPropertyNames()) {
                        SLog.i(TAG, name + "=" + props.getProperty(name));
                    }

                    //Load the configuration options
                    loadConfigurationOptions(props);

                    // Queued after the properties are loaded, so SecureStorageTask receives the
                    // tenant ID from the file. When loading fails, this line is skipped.
                    getCommonExecutor().execute(new SecureStorageTask(getTenantID()));

                } catch (IOException e) {
                    SLog.e(TAG, "Unable to load SASCollector.properties configuration file.", e);
                }

                /* make sure that we have the minimal pieces of configuration in place before continuing */
                if (!isConfigurationValid()) {
                    // An invalid configuration is only logged. Initialization continues and the
                    // SDK still reports itself initialized.
                    SLog.e(TAG, "Configuration is invalid.");
                }

                // Boolean options are true only for the text "true" in any letter case. Any other
                // value, such as "yes" or "1", counts as false.
                String disableRelaunch = getConfigurationOption("apprelaunch.disabled.on.notification.open", "false");
                disableAppRelaunchOnNotificationOpen = disableRelaunch.equalsIgnoreCase("true");

                String disableFocusTracking = getConfigurationOption("disable.focus.tracking", "false");
                this.disableFocusTracking = disableFocusTracking.equalsIgnoreCase("true");

                String useLocalResForSpots = getConfigurationOption("use.local.resources.for.spots", "false");
                useLocalResourcesForSpots = useLocalResForSpots.equalsIgnoreCase("true");
                // Stays null when the key is absent. The value can be overridden later through
                // useLocalResourcesForSpots.
                String localResPathForSpots = getConfigurationOption("local.resources.path.for.spots", null);
                localResourcesPathForSpots = localResPathForSpots;

                // remote.retries is parsed only when present and non-empty; otherwise the default
                // list stays.
                String remoteRetriesProp = getConfigurationOption("remote.retries", "");
                if (!remoteRetriesProp.isEmpty()) {
                    remoteRetries = getRetryTimesAsArr(remoteRetriesProp);
                }

                //Initialize the default properties that for which the developer may optionally override in SASCollector.properties
                String allowForegroundPushNotifications = getConfigurationOption("allow.foreground.push.notifications", "false");
                this.allowForegroundPushNotifications = allowForegroundPushNotifications.equalsIgnoreCase("true");

                // Resolution order: a stored ID wins, then static.device.id from configuration,
                // then a newly generated ID. Only a generated ID is written back and marks the
                // first session. A static ID is neither stored nor changes the first-session flag.
                deviceId = sharedPreferences.getString("device.id", null);
                if (deviceId == null) {

                    //check for a static device id override
                    deviceId = getConfigurationOption("static.device.id", null);
                    if (deviceId == null) {
                        deviceId = idProvider.generateID();
                        SLog.d(TAG, "Generated new device ID: %s", deviceId);
                        sharedPreferences.edit().putString("device.id", deviceId).apply();
                        getSessionData().setFirstSession(true);
                    } else {
                        SLog.i(TAG, "Using static device ID: " + deviceId);
                    }
                } else {
                    SLog.d(TAG, "DeviceID from SharedPreferences: %s", deviceId);
                    getSessionData().setFirstSession(false);
                }

                // The seed packs the first two and last two characters of the ID, read as hex
                // bytes, into 16 bits. An ID starting "3f" and ending "c7" gives 0x3f00 | 0xc7 =
                // 0x3fc7. Ends that are not hex throw NumberFormatException, which the outer catch
                // turns into a failed initialization.
                int w1 = Integer.parseInt(deviceId.substring(0,2),16)<<8;
                int w2 = Integer.parseInt(deviceId.substring(deviceId.length()-2),16);
                sessionData.setDeviceIdSeed(w1 | w2);

                SLog.d(TAG, "DeviceID seed is %04x", sessionData.getDeviceIdSeed());

                /* initialize the database and start processing offline events */
                EventsDataSource.initialize(application);

                // The offline event manager runs on its own named thread, started after the events
                // database is initialized. shutdown calls its stop method.
                new Thread(OfflineEventManager.getInstance(), "SASCollector Event Thread").start();

                // Tracks the current activity for getCurrentActivity and runOnUiThread. It is
                // unregistered in shutdown and told to ignore reloads by onConfigurationChanged.
                activityListener = new ActivityLifecycleListener(application);
                application.registerActivityLifecycleCallbacks(activityListener);

                //Initialize the location helper.
                locationHelper = new LocationHelper();

                // The flag is set before the remaining steps. If any of those steps throws, the
                // catch sets it back to false.
                initialized.set(true);
                SLog.d(TAG, "SASCollector initialized.");

                // An Activity passed to initialize is recorded as current directly, because the
                // listener registered above only receives lifecycle callbacks that happen after
                // registration.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activityListener.setCurrentActivity(activity, true);
                }

                //Start cleaning
                File sas_dir = new File(context.getCacheDir(), "sas");
                // The path is set before the cleaning task is queued, and getRemoteFilesDir
                // returns it from then on.
                remoteFilesDir = new File(sas_dir, "remote_files");
                getCommonExecutor().execute(new CleanRemoteImagesTask());

                // The spot data cache is created only on this path of initialize. A second
                // initialize call takes the already-initialized branch and keeps the existing map.
                mobileSpotsDataCache = new HashMap<>();

            } catch (Exception e) {
                initialized.set(false);
                SLog.e(TAG, "Error initializing SASCollector: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        } else {
            // Repeated calls only log here, but they still reach super.initialize below.
            SLog.w(TAG, "SASCollector already initialized.");
        }

        super.initialize(context);
    }

    /**
     * Created on first use and then reused for every later call.
     */
    public MobileMessageHelper getMobileMessageHelper() {
        if (mobileMessageHelper == null) {
            mobileMessageHelper = new MobileMessageHelper();
        }
        return mobileMessageHelper;
    }

    public JsonHandler getJsonHandler() {
        if (jsonHandler == null) {
            jsonHandler = new JsonHandler();
        }
        return jsonHandler;
    }

    @Override
    public String getApplicationID() {
        return getConfigurationOption(PROPERTY_KEY_APPLICATION_ID, null);
    }

    /**
     * Trims the value, then asks the session data to clear its configuration-dependent state, as
     * setTagServer and setTenantID also do.
     */
    @Override
    public void setApplicationID(String value) {
        SLog.api("setApplicationID", value);
        setConfigurationOption(PROPERTY_KEY_APPLICATION_ID, value.trim());
        getSessionData().clearOnConfigChange();
    }

    /**
     * A configured application.version wins. Otherwise the package versionCode is returned as
     * text, for example 42 becomes "42", and "unknownVersion" is returned when the package lookup
     * fails.
     */
    @Override
    public String getApplicationVersion() {
        String version = getConfigurationOption(PROPERTY_KEY_APPLICATION_VERSION, null);
        if (version == null) {
            PackageInfo pInfo;
            try {
                pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                return versionCode + "";
            } catch (PackageManager.NameNotFoundException ex) {
                return "unknownVersion";
            }
        } else {
            return version;
        }
    }

    @Override
    public void setApplicationVersion(String version) {
        SLog.api("setApplicationVersion", version);
        setConfigurationOption(PROPERTY_KEY_APPLICATION_VERSION, version);
    }

    @Override
    public String getTagServer() {
        return getConfigurationOption(PROPERTY_KEY_TAG_SERVER, null);
    }

    @Override
    public void setTagServer(String value) {
        SLog.api("setTagServer", value);
        setConfigurationOption(PROPERTY_KEY_TAG_SERVER, value.trim());
        getSessionData().clearOnConfigChange();
    }

    @Override
    public String getTenantID() {
        return getConfigurationOption(PROPERTY_KEY_TENANT_ID, null);
    }

    /**
     * Queues SecureStorageTask with the value as passed and then stores the trimmed value, the
     * same pairing initialize performs after loading the file.
     */
    @Override
    public void setTenantID(String value) {
        SLog.api("setTenantID", value);
        getCommonExecutor().execute(new SecureStorageTask(value));
        setConfigurationOption(PROPERTY_KEY_TENANT_ID, value.trim());
        getSessionData().clearOnConfigChange();
    }

    /**
     * Copies the caller's map so that later changes by the caller do not alter the queued event. A
     * null map stays null.
     */
    @Override
    public void addAppEvent (String eventName, Map <String,String> data) {
        SLog.api("addAppEvent", eventName, data);
        Map <String, String> attrData = null;
        if (data != null)
            attrData = new HashMap<>(data);
        addAppEventInternal(new SASCollectorEvent(eventName, attrData), MobileEvent.SessionIndicator.NONE);
    }

    /**
     * Each single-event overload wraps its event in a one-element list and passes it to the list
     * overload, with the session indicator defaulting to NONE unless one is given.
     */
    public void addAppEventInternal (String eventName, Map <String,String> data) {
        addAppEventInternal(Arrays.asList(new SASCollectorEvent(eventName, data)), MobileEvent.SessionIndicator.NONE);
    }

    public void addAppEventInternal (SASCollectorEvent event) {
        addAppEventInternal(Arrays.asList(event), MobileEvent.SessionIndicator.NONE);
    }

    /**
     * Add an event
     */
    public void addAppEventInternal (SASCollectorEvent event, MobileEvent.SessionIndicator sessionIndicator) {
        addAppEventInternal(Arrays.asList(event), sessionIndicator);
    }

    /**
     * Add a list of events
     */
    public void addAppEventInternal(List<SASCollectorEvent> events, MobileEvent.SessionIndicator sessionIndicator) {
        // Events are queued only after initialize. A null list and an uninitialized SDK both drop
        // the events with the same warning. QueueEventTask runs on the shared executor, so this
        // method returns before the events are stored.
        if (isInitialized() && events != null) {
            //enqueue these events
            InternalSingleton.exec(new QueueEventTask(events, sessionIndicator));
        } else {
            SLog.w(TAG, "SASCollector is not initialized, discarding events");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAppEvent (SASCollectorEvent event) {
        SLog.api("addAppEvent", event);
        addAppEventInternal(event, MobileEvent.SessionIndicator.NONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAppEvents (List<SASCollectorEvent> events) {
        SLog.api("addAppEvents", events);
        addAppEventInternal(events, MobileEvent.SessionIndicator.NONE);
    }

    /**
     * Tells the activity listener to ignore the activity reload caused by a configuration change.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        SLog.api("onConfigurationChanged", newConfig);
        // Guarded because activityListener exists only after initialize has created it.
        if (isInitialized()) {
            activityListener.ignoreActivityReload();
        }
    }

    /**
     * returns true if the singleton has been initialized and is ready for use.
     * @return true if the singleton has been initialized and is ready for use
     */
    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * a unique identifier for the device this SDK instance is running on
     * @return unique device identifier
     */
    @Override
    public String getDeviceID(){
        return deviceId;
    }

    /**
     * resets the device ID to a new random value.
     */
    @Override
    public void resetDeviceID() {
        // Unlike initialize, this method writes the new generated ID to preferences and sets the
        // first-session flag. It then clears session data, recomputes the seed the same way, and
        // forgets the last identity and token, so the next identity and registration calls are
        // sent rather than dropped as duplicates.
        SLog.api("resetDeviceID");
        if (isInitialized()) {
            SLog.d(TAG, "Resetting Device ID");
            deviceId = idProvider.generateID();
            SLog.d(TAG, "Generated new device ID: %s", deviceId);
            getSessionData().setFirstSession(true);
            sharedPreferences.edit().putString("device.id", deviceId).apply();
            sessionData.clear();
            //Save DeviceID seed
            int w1 = Integer.parseInt(deviceId.substring(0, 2), 16) << 8;
            int w2 = Integer.parseInt(deviceId.substring(deviceId.length() - 2), 16);
            sessionData.setDeviceIdSeed(w1 | w2);
            sessionData.clearLastIdentity();
            sessionData.clearLastDeviceToken();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, device ID will not be reset.");
        }
    }

    /* {@inheritDoc} */
    @Override
    public void identityWithType (String value, String type) {
        // Sends the identity as a queued "identity" event with logon_type and logon_value, instead
        // of running IdentityTask, and does no empty-value check. A type and value equal to the
        // last ones are dropped.
        SLog.dapi("identityWithType", type, value);
        if (getSessionData().identityUnchanged(type, value)) {
            SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
        } else {
            Map<String, String> meta = new HashMap<>();
            meta.put("logon_type", type);
            meta.put("logon_value", value);
            getSessionData().setLastIdentity(type, value);
            get().addAppEventInternal("identity", meta);
        }
    }

    @Override
    public void newPage (String uri) {
        // The URI is only checked for syntax by java.net.URI and is otherwise passed on as given.
        // An unparsable string is logged, and no load event is queued.
        SLog.api("newPage", uri);
        //kind of hacky for this scenario in which we don't have a context.
        Map<String, String> meta = new HashMap<>();
        meta.put("uri", uri);
        try {
            new URI(uri);
            get().addAppEventInternal("load", meta);
        } catch (URISyntaxException e) {
            SLog.e(TAG, "Invalid URI (%s) :: %s", uri, e.getMessage());
        }
    }
    
    /**
     * Returns the point-in-time session data.
     */
    public SessionData getSessionData() {
        return sessionData;
    }

    /**
     * returns the application environment information
     * @return application environment information
     */
    public AppEnvironment getAppEnvironment() {
        return appEnvironment;
    }

    /**
     * returns the application instance used to initialize the SDK
     * @return application instance used to initialize the SDK
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Returns null before initialize, since the listener does not exist yet.
     */
    public Activity getCurrentActivity() {
        if (activityListener != null) {
            return activityListener.getCurrentActivity();
        }
        return null;
    }

    //delegate to the advanced method implementation
    @Override
    public void registerForMobileMessages(String token) {
        registerForMobileMessages(token,null);
    }

    //implementation of the advanced method that invokes callback
    @Override
    public void registerForMobileMessages(String token, TokenRegistrationCallback callback) {
        // The callback receives false for an unsupported OS or an uninitialized SDK. It receives
        // true immediately for a token equal to the last one, and otherwise the UpdateToken task
        // reports the result.
        SLog.api("registerForMobileMessages", token);
        if (!checkVersion()) {
            if (callback == null) return;
            callback.onComplete(false);
            return;
        }
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, unable to register for mobile messages.");
            if (callback == null) return;
            callback.onComplete(false);
        } else if (getSessionData().deviceTokenUnchanged(token)) {
            SLog.w(TAG, "Discarding duplicate token %s", token);
            if (callback == null)  return;
            callback.onComplete(true);
        } else {
            // The token is recorded as the last one before UpdateToken runs, so repeating the call
            // with the same token reports success without another request.
            getSessionData().setLastDeviceToken(token);

            getCommonExecutor().execute(new UpdateToken(
                    token, getDeviceID(), getApplicationID(), callback));
        }
    }

    @Override
    public void unregisterForMobileMessages(TokenDeletionCallback callback) {
        // The callback receives false for an unsupported OS or an uninitialized SDK; otherwise
        // DeleteToken reports the result, using the current application and device IDs.
        SLog.api("deleteDeviceToken");
        if (!checkVersion()) {
            if (callback == null) return;
            callback.onComplete(false);
            return;
        }
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, unable to register for mobile messages.");
            if (callback == null) return;
            callback.onComplete(false);
        } else {
            getCommonExecutor().execute(new DeleteToken(getApplicationID(), getDeviceID(), callback));
        }
    }


    @Override
    public void setMobileMessagingIcon (int resourceId) {
        // Persists the value in preferences so it survives restarts. Calls made before initialize
        // are dropped rather than held until later.
        SLog.api("setMobileMessagingIcon", resourceId);
        if (isInitialized()) {
            sharedPreferences.edit().putInt("mobile.message.icon.resource", resourceId).apply();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set mobile messaging icon.");
        }
    }

    @Override
    public void setMobileMessagingIconColor(int color) {
        // Same persistence rule as the icon resource, under a separate key.
        if (isInitialized()) {
            sharedPreferences.edit().putInt("mobile.message.icon.color.resource", color).apply();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set push notification icon color.");
        }
    }

    @Override
    public void setPushNotificationChannelId(String channelId) {
        SLog.api("setPushNotificationChannelId", channelId);
        if (isInitialized()) {
            sharedPreferences.edit().putString("push.notification.channel.id", channelId).apply();
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set push notificiation channel.");
        }
    }

    @Override
    public boolean handleMobileMessage(Bundle bundle) {
        // Only the MobileMessage string is carried over and other bundle keys are ignored. A
        // missing key produces a map with a null value, which the map overload treats as
        // unrecognized and answers with false.
        SLog.api("handleMobileMessage", bundle);
        //This wrapper method creates the map for the Map-based handleMobileMessage method in this one place.
        return handleMobileMessage(
                Collections.singletonMap("MobileMessage", bundle.getString("MobileMessage")) );
    }

    @Override
    public boolean handleMobileMessage(Map<String, String> data) {
        // Returns false when the OS is unsupported, the SDK is uninitialized, the key is absent,
        // the JSON does not parse, or an exception is caught. A parsed message returns true even
        // when its template is missing or unknown.
        SLog.api("handleMobileMessage", data);
        if (!checkVersion()) {
            return false;
        }

        try {

            if (isInitialized()) {

                //try to pull the push data out of the map
                String pushDataJSON = data.get("MobileMessage");

                if (pushDataJSON != null) {
                    SLog.d(TAG, "Push data: " + pushDataJSON);

                    //convert JSON text to a PushData object
                    JsonHandler json = new JsonHandler();
                    // A fresh JsonHandler is created for each message rather than reusing
                    // getJsonHandler.
                    PushData pd = json.fromJson(pushDataJSON, PushData.class);

                    //first make sure we were able to parse the push data at this point
                    if (pd == null) {
                        SLog.w(TAG, "Failed to parse PushData from mobile message.");
                        return false;
                    }

                    // A message without a template still counts as handled, so true is returned
                    // even though nothing is shown.
                    if (pd.template == null) {
                        SLog.e(TAG, "No template specified on message.");
                        return true;
                    }

                    // Matching is exact and case-sensitive for the two in-app templates, but
                    // case-insensitive for creative.pushNotification. Any other template is logged
                    // and still returns true.
                    SLog.d(TAG, "Processing mobile message with template "+pd.template);

                    //come up with the spot ID
                    String spotId = String.format("%s_%s", SASCollector.getInstance().getApplicationID(),pd.template);

                    //general params for the spot change event
                    Map<String, String> attrs = new HashMap<>();
                    // creative_id and task_id are added only when present, so in the minimal case
                    // spot_change carries only spot_id.
                    if (pd.creativeId != null) {
                        attrs.put("creative_id", pd.creativeId);
                    }
                    if (pd.taskId != null) {
                        attrs.put("task_id", pd.taskId);
                    }
                    // ID spot with app id and name first sent as part of the template for creative
                    attrs.put("spot_id", spotId);


                    //process mobile in-app messages
                    if ("creative.mobileInAppMessage.large".equals(pd.template) || "creative.mobileInAppMessage.small".equals(pd.template)) {

                        //add the spot change event
                        get().addAppEventInternal("spot_change", attrs);

                        //delegate message processing to the helper
                        get().getMobileMessageHelper().handleInAppMessage(application, pd, pushDataJSON);

                        //we processed the mobile message
                        return true;
                    } else if ("creative.pushNotification".equalsIgnoreCase(pd.template)) {

                        //add the platform to the spot change event
                        attrs.put("mobile_platform", DeviceAndApplicationInfoHelper.getDevicePlatform());

                        //we realize this might be sent again but we'll do it here to be explicit
                        get().addAppEventInternal(new SASCollectorEvent("spot_change", attrs), MobileEvent.SessionIndicator.NO_NEW_SESSION);

                        //delegate the push notification handling to the helper
                        get().getMobileMessageHelper().handlePushNotification(application, pd, attrs);

                        //we processed the mobile message
                        return true;
                    } else {
                        //don't recognize this message template
                        SLog.w(TAG, "Unrecognized message template %s", pd.template);
                        return true;
                    }
                } else {
                    //we couldn't pull the sas data out of the map
                    SLog.d(TAG, "Unrecognized bundle data for mobile message.");
                    return false;
                }
            } else {
                SLog.w(TAG, "SASCollector is not initialized, unable to process mobile message.");
                return false;
            }
        } catch (Exception e) {
            // Any exception is logged and falls through to the final return false.
            SLog.w(TAG, "Unexpected exception processing mobile message: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        return false;
    }

    @Override
    public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 delegate) {
        SLog.api("setMobileMessagingDelegate2", delegate);
        mobileMessagingDelegate2 = delegate;
    }

    @Override
    public SASMobileMessagingDelegate2 getMobileMessagingDelegate2() {
        return mobileMessagingDelegate2;
    }

    @Override
    public void shutdown() {
        // Clears the flag first, so calls that arrive during shutdown already see the SDK as
        // uninitialized. The executor is not stopped, so queued tasks and the geofence cleanup
        // below still run.
        SLog.api("shutdown");
        if (isInitialized()) {

            initialized.set(false);

            //stop offline future processing
            OfflineEventManager.getInstance().stop();

            //unregister the activity lifecycle listener from the application context
            application.unregisterActivityLifecycleCallbacks(activityListener);

            //stop beacon scanning
            disableBeaconScan();

            // Geofences are cleared only when Play services are available, on the shared executor.
            // Errors are logged and not rethrown.
            if (appEnvironment != null && appEnvironment.hasPlayServices()) {
                getCommonExecutor().execute(new BaseSASCollectorTask() {
                    @Override
                    public void run() {
                        try {
                            SLog.d(TAG,"Clearing active geofences...");
                            new GeofenceManager().clearGeofences(InternalSingleton.this.application);
                            SLog.d(TAG,"Finished clearing active geofences.");
                        } catch (Exception e) {
                            SLog.w(TAG,"Error clearing geofences: " + e.getMessage());
                        }
                    }
                });
            } else {
                Log.d(TAG, "Play services not available, geofences will not be cleared.");
            }

            //clear saved in-memory session state
            getSessionData().clear();

            SLog.d(TAG, "Shutdown.");

        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown.");
        }
    }

    @Override
    public void startMonitoringLocation() {
        SLog.api("startMonitoringLocation");
        // Persists false so monitoring stays enabled across restarts, then requests an immediate
        // location update.
        if (isInitialized()) {
            sharedPreferences.edit().putBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED,false).apply();
            locationHelper.requestLocationUpdate(application);

        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to start location monitoring.");
        }
    }

    @Override
    public void disableLocationMonitoring() {
        SLog.api("disableLocationMonitoring");
        // Persists true first, then resets the location helper, stops beacon scanning and clears
        // geofences on the calling thread.
        if (isInitialized()) {
            //persist flag
            sharedPreferences.edit().putBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED,true).apply();
            locationHelper.resetState();

            //disable beacon scanning
            disableBeaconScan();

            //clear any active goefences
            new GeofenceManager().clearGeofences(getApplication());
        } else {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to disable location monitoring.");
        }
    }

    /**
     * Defaults to true when the flag was never written, so monitoring counts as off until
     * startMonitoringLocation runs. It also returns true before initialize.
     */
    public boolean getLocationMonitoringDisabled () {
        if (isInitialized()) {
            return sharedPreferences.getBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED,true);
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to determine location monitoring flag");
            return true;
        }
    }

    /**
     * Requests a location update for the given activity only when monitoring was explicitly
     * enabled and the location helper exists.
     */
    public void notifyFocus (Activity activity) {
        if (!getLocationMonitoringDisabled() && locationHelper != null) {
            locationHelper.requestLocationUpdate(activity);
        }
    }


    @Override
    public void detachIdentity (final DetachIdentityCallback callback) {
        // Clears the last identity and token so that later identity and registration calls are not
        // treated as duplicates. The cross-channel option is true only for "true" in any letter
        // case.
        SLog.api("detachIdentity", callback);
        if (isInitialized()) {

            //reset the last known identity
            getSessionData().clearLastIdentity();
            getSessionData().clearLastDeviceToken();
            boolean crossChannel = Boolean.parseBoolean(getConfigurationOption("use.cross.channel.detach", Boolean.FALSE.toString()));
            getCommonExecutor().execute(new DetachIdentity(deviceId, true, callback, crossChannel));
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to detach identity.");
        }
    }

    @Override
    public void shutdownAndDetachIdentity (final DetachIdentityCallback callback) {
        // Shutdown runs before DetachIdentity is queued. deviceId survives shutdown and the
        // executor still accepts work, so the detach uses the same device ID. The second
        // DetachIdentity argument is false here, where detachIdentity passes true.
        SLog.api("shutdownAndDetachIdentity");
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown and unable to detach identity.");
        } else {
            shutdown(); //THIS MUST COME FIRST
            getSessionData().clearLastIdentity();
            getSessionData().clearLastDeviceToken();
            boolean crossChannel = Boolean.parseBoolean(getConfigurationOption("use.cross.channel.detach", Boolean.FALSE.toString()));
            getCommonExecutor().execute(new DetachIdentity(deviceId, false, callback, crossChannel));
        }
    }

    /**
     * Static, so at most one beacon scan is scheduled per process, whichever instance started it.
     */
    private static ScheduledFuture<?> beaconScanFuture;
    /**
     * Needs a BluetoothManager and an adapter that is switched on. A SecurityException leaves
     * btEnabled false, so both the error and the not-enabled warning are logged.
     */
    public void enableBeaconScan(List<SimpleBeacon> listenFor, String fenceId) {
        SLog.d(TAG,"enableBeaconScan");
        if (isInitialized()) {

            boolean btEnabled = false;

            //make sure we have the bluetooth hardware for this

            try {
                BluetoothManager btMgr = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
                if (btMgr == null) {
                    SLog.e(TAG, "Unable to get BluetoothManager");
                    return;
                }
                BluetoothAdapter btAdapter = btMgr.getAdapter();
                if (btAdapter == null) {
                    SLog.e(TAG, "Unable to get BluetoothAdapter");
                    return;
                }
                btEnabled = btAdapter.isEnabled();
            } catch (SecurityException e) {
                SLog.e(TAG, "Unable to start beacon scan: " + e.getMessage());
            }

            if (btEnabled) {
                // The period is beacon.frequency.seconds times 1000 ms, so the default of 20 gives
                // 20000 ms with no initial delay. A second enable while a scan is scheduled is
                // ignored, even with a different beacon list or fence ID.
                if (beaconScanFuture == null) {
                    //api is enabled and we're not already enabled, create a new beacon scan
                    BeaconScan scan = BeaconScanFactory.newBeaconScan(listenFor, fenceId, this);

                    //set the scan to execute once immediately and then every beacon.frequency.seconds (default 20)
                    beaconScanFuture = executor.scheduleAtFixedRate(scan, 0, getIntegerConfigurationOption("beacon.frequency.seconds",20) * 1000L, TimeUnit.MILLISECONDS);
                } else {
                    //we're already in scan mode, don't allow this
                    SLog.w(TAG, "Ignoring request to enable beacon scan, scan already in progress.");
                }
            }else {
                SLog.w(TAG, "Ignoring request to enable beacon scan, bluetooth is not enabled.");
            }
        } else {
            SLog.w(TAG,"Unable to enable beacon scan, SDK is not initialized");
        }
    }

    /**
     * cancel(false) lets a running scan pass finish. The field is nulled even when cancel reports
     * failure, so a later enable can schedule a new scan.
     */
    public void disableBeaconScan() {
        SLog.d(TAG,"disableBeaconScan");
        if (beaconScanFuture != null) {
            if (!beaconScanFuture.cancel(false)) {
                SLog.e(TAG,"Failed to cancel beacon scan.");
            } else {
                SLog.d(TAG,"Beacon scan canceled");
            }
            beaconScanFuture = null;
        }
    }

    /**
     * Queues device_enter_beacon with NO_NEW_SESSION. The major and minor values are sent as their
     * toString text, and the geofence callback, if set, receives them as they are.
     */
    @Override
    public void newBeaconInRange(String fenceId, Beacon beacon) {
        /* add the event in the context of the main application instance */
        Map<String, String> meta = new HashMap<>();
        meta.put("beacon_uuid",beacon.getUUID());
        meta.put("beacon_major",beacon.getMajor().toString());
        meta.put("beacon_minor",beacon.getMinor().toString());
        meta.put("geofence_id",fenceId);
        get().addAppEventInternal(new SASCollectorEvent("device_enter_beacon",meta), MobileEvent.SessionIndicator.NO_NEW_SESSION);

        //invoke the callback if the user registered for it.
        if (geofenceCallback != null) {
            geofenceCallback.beaconDiscovered(fenceId, beacon.getMajor(),beacon.getMinor());
        }
    }

    @Override
    public void identity(String value, String type, final IdentityCallback callback) {
        // Validation runs before logging. An uninitialized SDK or a blank value or type gives
        // false, a duplicate of the last identity gives true without a request, and any other call
        // runs IdentityTask with the callback.
        String msg = baseIdentityCheck(value, type);
        if (msg != null) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        SLog.api("identity", value, type, callback);

        if (getSessionData().identityUnchanged(type, value)) {
            SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
            if (callback != null) {
                callback.onComplete(true);
            }
        } else {
            getSessionData().setLastIdentity(type, value);
            getCommonExecutor().execute(new IdentityTask(getApplication(), value, type, getDeviceID(), callback));
        }
    }


    @Override
    public void identity(String value, String type, IdentityCallbackWithMessage callback) {
        // Same flow as the plain identity method, but the callback also receives the check message
        // or the duplicate notice; on the task path, IdentityTask supplies the result.
        String msg = baseIdentityCheck(value, type);
        if (msg != null) {
            if (callback != null) {
                callback.onComplete(false, msg);
            }
            return;
        }

        SLog.api("identity", value, type, callback);

        if (getSessionData().identityUnchanged(type, value)) {
            String errorMessage = "Identity event is ignored as the type and value are the " +
                    "same as the last time";
            SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
            if (callback != null) {
                callback.onComplete(true, errorMessage);
            }
        } else {
            getSessionData().setLastIdentity(type, value);
            getCommonExecutor().execute(new IdentityTask(getApplication(), value, type, getDeviceID(),
                    callback));
        }
    }

    /**
     * Strips spaces around commas and parses each part. For example, "500 , 1000,2000" gives [500,
     * 1000, 2000], while "500,x" gives an empty list because any bad entry clears the whole
     * result. Input made only of commas splits into no parts and returns null.
     */
    private List<Integer> getRetryTimesAsArr(String retryTimes) {
        String trimmedStr = retryTimes.replaceAll("\\s*,\\s*", ",");
        String[] timesArrAsStr = trimmedStr.split(",");
        if (timesArrAsStr.length == 0) {
            return null;
        }
        List<Integer> result = new ArrayList<>(timesArrAsStr.length);
        try {
            for (String timeStr : timesArrAsStr) {
                result.add(Integer.parseInt(timeStr));
            }
        } catch (Exception e) {
            //if there is an exception, we will return an empty list
            result.clear();
        }
        return result;
    }


    public EventCallback getEventCallback() {
        return eventCallback;
    }

    public GeofenceCallback getGeofenceCallback() {
        return geofenceCallback;
    }

    @Override
    public void setGeofenceCallback(GeofenceCallback geofenceCallback) {
        SLog.api("setGeofenceCallback");
        this.geofenceCallback = geofenceCallback;
    }

    @Override
    public void setEventCallback(EventCallback eventCallback) {
        SLog.api("setEventCallback");
        this.eventCallback = eventCallback;
    }

    public boolean isAppRelaunchDisabledOnPushOpen() {
        return disableAppRelaunchOnNotificationOpen;
    }

    public boolean isFocusTrackingDisabled () {
        return disableFocusTracking;
    }

    /**
     * Run the specified runnable on the most current activity valid valid.  This is a convenience method
     * for developers so they don't have to maintain their own references to the current
     * activity to perform calls on the ui thread.
     * @param r runnable to be executed on the activity thread
     */
    public void runOnUiThread(Runnable r) {
        // Skips the runnable, with a warning, when there is no current activity or it is finishing
        // or destroyed.
        Activity current_activity = getCurrentActivity();
        if (current_activity == null || current_activity.isFinishing() || current_activity.isDestroyed()) {
            SLog.w(TAG, "Current Activity is not valid, unable to execute UI update.");
        } else {
            current_activity.runOnUiThread(r);
        }
    }

    @Override
    public String getDecoratedWebSessionURL(String baseURL) {
        // Appends _ci_ as a query parameter, keeping any query the base URL already has. It
        // returns null when no binding value can be built.
        String val = getSessionBindingParameterValue();
        if (val == null) {
            return null;
        }
        Uri uri = Uri.parse(baseURL).buildUpon().appendQueryParameter("_ci_", val).build();
        return uri.toString();
    }

    @Override
    public String getSessionBindingParameter() {
        // When no binding value is available, String.format writes the literal text "_ci_=null".
        return String.format("_ci_=%s", getSessionBindingParameterValue());
    }

    /**
     * This method verifies that the current configuration is valid so that we can we
     * can decide whether to make API calls once certain things are in place.
     * @return true if the configuration values are valid
     */
    public boolean isConfigurationValid() {
        // Checks the application ID, tenant ID and tag server in that order, and logs only the
        // first one that fails.
        if (!StringUtil.isStringValid(getApplicationID())) {
            SLog.e(TAG,"Application ID is invalid");
            return false;
        }
        if (!StringUtil.isStringValid(getTenantID())) {
            SLog.e(TAG,"Tenant ID is invalid");
            return false;
        }
        if (!StringUtil.isStringValid(getTagServer())) {
            SLog.e(TAG,"Tag server is invalid");
            return false;
        }

        return true;
    }

    @Override
    public void useLocalResourcesForSpots(boolean isUseLocal, String path) {
        // Disabling always drops the stored path. Enabling stores the given path, which may be
        // null.
        useLocalResourcesForSpots = isUseLocal;
        if (isUseLocal) {
            localResourcesPathForSpots = path;
        } else {
            localResourcesPathForSpots = null;
        }
    }

    @Override
    public void useLocalResources(boolean isUseLocal) {
        // Passes a null path, so local resources are used without a configured path.
        useLocalResourcesForSpots(isUseLocal, null);
    }

    public boolean isUseLocalResourcesForSpots() {
        return useLocalResourcesForSpots;
    }

    public String getLocalResourcesPathForSpots() {
        return localResourcesPathForSpots;
    }

    public List<Integer> getRemoteRetries() {
        return remoteRetries;
    }

    /**
     * Stores the list as given and replaces the configured or default retries.
     */
    public void setRemoteRetries(List<Integer> retries) {
        remoteRetries = retries;
    }

    @Override
    public boolean allowForegroundPushNotifications() {
        return allowForegroundPushNotifications;
    }

    @Override
    public void setAllowForegroundPushNotifications(boolean allowForegroundPushNotifications) {
        // Overrides the value read from allow.foreground.push.notifications during initialize.
        this.allowForegroundPushNotifications = allowForegroundPushNotifications;
    }

    /**
     * Joins the device ID without dashes, the session ID, a fixed 0 and the current epoch millis
     * with asterisks. For example, device "ab-cd" and session "s1" give "abcd*s1*0*" followed by
     * the millis.
     */
    private String getSessionBindingParameterValue() {
        // a) deviceId
        String deviceId = getDeviceID();
        if (deviceId == null) {
            SLog.w(TAG, "No device ID available, unable to create session binding parameter.");
            return null;
        } else {
            //clean up the uuid
            deviceId = deviceId.replace("-", "");
        }

        // b) session id
        SessionData sessionData = getSessionData();
        if (sessionData == null) {
            SLog.w(TAG, "No session available, unable to create session binding parameter.");
            return null;
        }

        String sessionId = sessionData.getCurrentSessionId();
        if (sessionId == null) {
            SLog.w(TAG, "No session ID available, unable to create session binding parameter.");
            return null;
        }

        // c) counter, always 0
        return String.format("%s*%s*0*%s", deviceId, sessionId, System.currentTimeMillis());
    }

    /**
     * Returns a message for the first failed check, or null when the call may proceed. Values made
     * only of whitespace count as empty.
     */
    private String baseIdentityCheck(String value, String type) {
        if (!isInitialized()) {
            return "SASCollector is not initialized";
        } else if (value == null || type == null || value.trim().isEmpty() || type.trim().isEmpty()) {
            return "Identity is called with empty type or value";
        }
        return null;
    }

    /**
     * Created on first use by any of the spot methods below and then shared by all of them.
     */
    private SASCollectorAdData adData;

    @Override
    public void loadSpotData(String spotId, Map<String, String> attributes, SpotDataCallbackBase callback) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.loadSpotData(spotId,attributes,callback);
    }

    @Override
    public void loadSpotData(String spotId, SpotDataCallbackBase callback) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.loadSpotData(spotId,null,callback);
    }

    @Override
    public void registerSpotViewable(String spotId, String taskId, String creativeId, String recGroup) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.registerSpotViewable(spotId,taskId,creativeId,recGroup);
    }

    @Override
    public void registerSpotViewable(String spotId, String taskId, String creativeId) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.registerSpotViewable(spotId,taskId,creativeId);
    }

    @Override
    public void registerSpotViewable(String spotId) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.registerSpotViewable(spotId);
    }

    @Override
    public void registerSpotClicked(String spotId, String taskId, String creativeId, String recGroup) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.registerSpotClicked(spotId,taskId,creativeId,recGroup);
    }

    @Override
    public void registerSpotClicked(String spotId, String taskId, String creativeId) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.registerSpotClicked(spotId,taskId,creativeId);
    }

    @Override
    public void registerSpotClicked(String spotId) {
        if (adData == null) {
            adData = new SASCollectorAdData();
        }
        adData.registerSpotClicked(spotId);
    }

    /**
     * Keyed by spot ID. Putting an existing spot ID replaces its entry.
     */
    private Map<String, SASCollectorAdData.SpotData> mobileSpotsDataCache;

    public void addSpotDataToCache(String spotId, SASCollectorAdData.SpotData spotData) {
        mobileSpotsDataCache.put(spotId, spotData);
    }

    public SASCollectorAdData.SpotData getSpotDataFromCache(String spotId) {
        // A null or empty spot ID returns null without touching the map.
        if (spotId == null || spotId.isEmpty()) {
            return null;
        }
        return mobileSpotsDataCache.get(spotId);
    }
}
