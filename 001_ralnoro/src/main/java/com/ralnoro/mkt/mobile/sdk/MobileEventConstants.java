/*
 * Collects the strings the SDK shares across classes: preference keys, event names, event
 * attribute names, HTML data attribute names, template names, configuration property keys and
 * error texts. Code that writes a value and code that reads it must use the same text, so both
 * refer to these fields. For example, ActivityLifecycleListener sends EVT_FOCUS and EVT_DEFOCUS,
 * and DeviceAndApplicationInfoHelper fills the mobile_* attributes.
 */
package com.ralnoro.mkt.mobile.sdk;

/**
 * Constants for mobile SDK
 */
public class MobileEventConstants {

    /**
     * Keys below are looked up under these names. Changing one means values already stored under
     * the old text are no longer found.
     */
    public static final String SHARED_PREFS_NAME = "com.ralnoro.mkt.mobile.sdk.SASCollector";
    public static final String SHARED_PREFS_KEY_DEVICE_ID = "device.id";
    public static final String SHARED_PREFS_KEY_FENCES = "geofences";
    /**
     * Built from the geofences key, giving geofences.enc.
     */
    public static final String SHARED_PREFS_KEY_FENCES_ENC = SHARED_PREFS_KEY_FENCES + ".enc";
    public static final String SHARED_PREFS_KEY_MOBILE_MESSAGE_ICON_RESOURCE = "mobile.message.icon.resource";
    public static final String SHARED_PREFS_KEY_MOBILE_MESSAGE_ICON_COLOR_RESOURCE = "mobile.message.icon.color.resource";
    public static final String SHARED_PREFS_KEY_LOCATION_MONITORING_DISABLED = "location.monitoring.disabled";
    public static final String SHARED_PREFS_KEY_LOCATION_PERMISSION_PROMPT_ENABLE = "location.permission.prompt.enable";
    public static final String SHARED_PREFS_KEY_CURRENT_FENCE = "current.fence";
    public static final String SHARED_PREFS_KEY_PUSH_NOTIFICATION_CHANNEL_ID = "push.notification.channel.id";
    public static final String SHARED_PREFS_KEY_RANDOM_SALT = "random.salt";
    public static final String ALLOW_FOREGROUND_PUSH_NOTIFICATIONS = "allow.foreground.push.notifications";

    /**
     * getDevicePlatform in DeviceAndApplicationInfoHelper returns this before its cache exists;
     * buildDeviceInfo stores it under mobile_platform.
     */
    public static final String PLATFORM = "Android";

    public static final String DEVICE_TYPE_PHONE = "phone";
    public static final String DEVICE_TYPE_TABLET = "tablet";
    /**
     * Compared against the screen diagonal in inches, computed from pixels and dpi. For example,
     * 1920 by 1080 pixels at 420 dpi gives 4.57 and 2.57 inches, a diagonal of about 5.24, so the
     * device is reported as a phone.
     */
    public static final double TABLET_MIN_SCREEN_SIZE = 6.5; //If device diag screen size >= than this then its "tablet" otherwise its a phone

    //event ids
    public static final String EVT_STARTUP = "startup";
    /**
     * ActivityLifecycleListener sends this when the started-activity count rises from 0 to 1, and
     * defocus when the count falls back to 0. Both are suppressed when focus tracking is disabled.
     */
    public static final String EVT_FOCUS = "focus";
    public static final String EVT_DEFOCUS = "defocus";
    public static final String EVT_GEOFENCE_ENTER = "enter_geofence";
    public static final String EVT_GEOFENCE_EXIT = "exit_geofence";
    public static final String EVT_SPOT_CONTENT_REQUESTED = "spot_requested";
    public static final String EVT_SPOT_CONTENT_DELIVERED = "spot_change";
    public static final String EVT_SPOT_CONTENT_DEFAULT_DELIVERED = "spot_default_delivered";
    public static final String EVT_SPOT_CONTENT_FAILED = "spot_failed";
    public static final String EVT_SPOT_CONTENT_VIEWABLE = "spot_viewable";
    public static final String EVT_SPOT_CLICK_THROUGH = "spot_clicked";
    public static final String EVT_SPOT_CLOSED = "spot_closed";
    public static final String EVT_BEACON_ENTER = "device_enter_beacon";
    public static final String EVT_IDENTITY = "identity";
    public static final String EVT_LOAD = "load";
    public static final String EVT_CART = "cart";

    //event data ids
    public static final String EVT_DATA_LOAD_URI = "uri";
    public static final String EVT_DATA_IDENTITY_TYPE = "logon_type";
    public static final String EVT_DATA_IDENTITY_VALUE = "logon_value";
    public static final String EVT_DATA_GEOFENCE_REGION = "geofence_id";
    public static final String EVT_DATA_LATITUDE = "geo_latitude";
    public static final String EVT_DATA_LONGITUDE = "geo_longitude";
    /**
     * Spot, creative and task id, together with uri, are the attributes ActivityLifecycleListener
     * attaches to a notification-open event. Each is added only when the intent carries it.
     */
    public static final String EVT_DATA_SPOT_ID = "spot_id";
    public static final String EVT_DATA_CREATIVE_ID = "creative_id";
    public static final String EVT_DATA_TASK_ID = "task_id";
    public static final String EVT_DATA_EVENT_ID = "event_id";
    public static final String EVT_DATA_FCID = "FCID";
    /**
     * Same text as EVT_DATA_LOAD_URI, so both end up under one attribute name in a map.
     */
    public static final String EVT_DATA_URI = "uri";
    public static final String EVT_DATA_REC_GROUP = "rec_group";
    public static final String EVT_DATA_BEACON_UUID = "beacon_uuid";
    public static final String EVT_DATA_BEACON_MAJOR = "beacon_major";
    public static final String EVT_DATA_BEACON_MINOR = "beacon_minor";

    /**
     * Attribute names for the device map built by DeviceAndApplicationInfoHelper. Both language
     * keys at the end receive the same value there: the lowercase language code of the current
     * locale.
     */
    public static final String EVT_DATA_PLATFORM = "mobile_platform";
    public static final String EVT_DATA_PLATFORM_VERSION = "mobile_platform_version";
    public static final String EVT_DATA_SDK_VERSION = "mobile_sdk_version";
    public static final String EVT_DATA_DEVICE_TYPE = "mobile_device_type"; //phone vs tablet
    public static final String EVT_DATA_DEVICE_MODEL = "mobile_device_model";
    public static final String EVT_DATA_DEVICE_MFG = "mobile_device_mfg";
    public static final String EVT_DATA_SCREEN_WIDTH = "mobile_screen_width";
    public static final String EVT_DATA_SCREEN_HEIGHT = "mobile_screen_height";
    /**
     * Split from the network operator string. The first three characters become the country code
     * and the rest becomes the network code; an empty part is left out.
     */
    public static final String EVT_DATA_MOBILE_COUNTRY_CODE = "mobile_country_code";
    public static final String EVT_DATA_MOBILE_NETWORK_CODE = "mobile_network_code";
    public static final String EVT_DATA_CARRIER_NAME = "mobile_carrier_name";
    public static final String EVT_DATA_APP_VERSION = "mobile_app_version";
    public static final String EVT_DATA_APP_LANGUAGE = "mobile_app_language";
    public static final String EVT_DATA_DEVICE_LANGUAGE = "mobile_device_language";

    /**
     * The helper sends new only for the first session, then clears the first-session flag, so
     * every later map says returning.
     */
    public static final String EVT_DATA_VISITOR_STATE = "visitor_state";
    public static final String VISITOR_STATE_NEW = "new";
    public static final String VISITOR_STATE_RETURNING = "returning";

    public static final String EVT_DATA_CART_TYPE = "cart_type";

    public static final String EVT_DATA_FLAGS = "flags";
    public static final String EVT_DATA_FLAG_NEW_SESSION = "ns";
    public static final String EVT_DATA_FLAG_NEW_LOAD = "nl";


    //date format
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    //data tag ids in HTML
    public static final String DATA_TAG_CREATIVE_ID = "data-creativeid";
    /**
     * HTML data attribute names, alongside data-creativeid, that carry the task and rec group ids.
     */
    public static final String DATA_TAG_TASK_ID = "data-taskid";
    public static final String DATA_TAG_REC_GROUP = "data-recgroup";

    public static final String HTTP_CLIENT_AGENT = "SASCollector";
    public static final String GEOFENCE_INDEX_REGION = "INDEX";

    //template names
    public static final String IAM_TEMPLATE_LARGE = "creative.mobileInAppMessage.large";
    public static final String IAM_TEMPLATE_SMALL = "creative.mobileInAppMessage.small";
    public static final String IAM_PUSH_NOTIFICATION = "creative.pushNotification";

    public static final String PROPERTY_KEY_APP_RELAUNCH_DISABLED_ON_NOTIFICATION_OPEN = "apprelaunch.disabled.on.notification.open";
    public static final String PROPERTY_KEY_DISABLE_FOCUS_TRACKING = "disable.focus.tracking";
    public static final String PROPERTY_KEY_USE_LOCAL_RESOURCES_MOBILE_SPOTS = "use.local.resources.for.spots";
    public static final String PROPERTY_KEY_LOCAL_RESOURCES_PATH_MOBILE_SPOTS = "local.resources.path.for.spots";
    public static final String PROPERTY_KEY_MAX_OFFLINE_EVENT_AGE_MINUTES = "max.offline.event.age.minutes";
    public static final String PROPERTY_REMOTE_RETRIES = "remote.retries";

    //error keys and messages
    public static final String EVT_ERROR_CODE = "errorCode";
    /**
     * errorCode and errorMessage are attribute keys. The strings after them are message texts, not
     * keys.
     */
    public static final String EVT_ERROR_MESSAGE = "errorMessage";
    public static final String EVT_NO_CREATIVEID_OR_TASKID_ERROR = "no creative_id and/or task_id";
    public static final String EVT_HTML_INVALID = "Html contains invalid tags";
    public static final String EVT_SPOT_NOT_FOUND = "Spot Not Found";
    public static final String EVT_UNABLE_TO_LOAD_SPOT = "Unable to load spot";
    public static final String EVT_NO_HTML_CONTENT = "No HTML content";
}
