package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.SystemInfoHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This helper class can be used to programmatically build a map containing the attributes of the device
 * and app. The static {@link #buildDeviceInfo(Context)} method gathers the device info that does not
 * change the first time it is called and caches it in memory. Subsequent calls return a copy of this
 * cache plus any data that can change with the current device state.
 */
public class DeviceAndApplicationInfoHelper {

    private static final String TAG = DeviceAndApplicationInfoHelper.class.getSimpleName();
    /**
     * Filled once by the first buildDeviceInfo call and never rebuilt, so a first call with a null
     * context leaves carrier and display data out for good.
     */
    private static Map<String, String> cachedDeviceInfo = null;

    /**
     * Builds and returns map of key/value pairs describing the state of the device
     *
     * @param context companion Context instance, can be null but some data will not be gathered if this is not
     *                provided
     * @return map of String key/value pairs
     */
    public static synchronized Map<String, String> buildDeviceInfo(Context context) {

        // Synchronized, so a concurrent first call waits for the cache to be filled.
        if (cachedDeviceInfo == null) {

            cachedDeviceInfo = new HashMap<>();

            //First gather things that will never change; later calls just copy them

            SLog.i(TAG, "SDK Version: %s", BuildInfo.VERSION);
            cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_SDK_VERSION, BuildInfo.VERSION);
            cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_PLATFORM, MobileEventConstants.PLATFORM);
            cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_PLATFORM_VERSION, SystemInfoHelper.getAndroidReleaseBuildVersion());
            cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_DEVICE_MODEL, SystemInfoHelper.getAndroidBuildModel());
            cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_DEVICE_MFG, SystemInfoHelper.getAndroidBuildManufacturer());

            //Carrier and display data need a context
            if (context != null) {

                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager != null) {

                    String networkOperName = telManager.getNetworkOperatorName();
                    if (networkOperName != null && networkOperName.length() > 0) {
                        // Only added when the operator name is not empty.
                        cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_CARRIER_NAME, telManager.getNetworkOperatorName());
                    }

                    //Operator: MCC + MNC (Mobile Country Code + Mobile Network Code)
                    //Mobile Country Code consists of 3 decimal digits, the rest is the Mobile Network Code.
                    String netOper = telManager.getNetworkOperator();
                    if (netOper != null) {
                        // An operator string shorter than 3 characters makes substring throw; the
                        // exception is caught and only logged. Example: "310260" gives MCC "310"
                        // and MNC "260".
                        try {

                            String strMcc = netOper.substring(0, 3);
                            String strMnc = netOper.substring(3);

                            if (strMcc != null && strMcc.length() > 0) {
                                cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_MOBILE_COUNTRY_CODE, strMcc);
                            }

                            if (strMnc != null && strMnc.length() > 0) {
                                cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_MOBILE_NETWORK_CODE, strMnc);
                            }
                        } catch (Exception e) {
                            SLog.w(TAG, "Invalid network operator: " + netOper);
                        }
                    }
                }

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                Point dispDimens = new Point();
                disp.getSize(dispDimens);

                //Physical screen diagonal in inches decides between phone and tablet
                DisplayMetrics dm = new DisplayMetrics();
                disp.getMetrics(dm);

                // Pixels divided by dots per inch gives inches. Example: 1080 px at 400 dpi is 2.7
                // in.
                float heightInches = dm.heightPixels / dm.ydpi;
                float widthInches = dm.widthPixels / dm.xdpi;
                // Diagonal by Pythagoras. Example: 2.7 by 5.4 in gives about 6.04 in, which is a
                // phone.
                double deviceDiag = Math.sqrt(Math.pow(heightInches, 2) + Math.pow(widthInches, 2));

                String deviceType = MobileEventConstants.DEVICE_TYPE_PHONE;

                if (deviceDiag >= MobileEventConstants.TABLET_MIN_SCREEN_SIZE) {
                    deviceType = MobileEventConstants.DEVICE_TYPE_TABLET;
                }

                cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_DEVICE_TYPE, deviceType);
                // Height and width come from getSize, not from the metrics used for the diagonal.
                cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_SCREEN_HEIGHT, Integer.toString(dispDimens.y));
                cachedDeviceInfo.put(MobileEventConstants.EVT_DATA_SCREEN_WIDTH, Integer.toString(dispDimens.x));
            } else {
                SLog.w(TAG, "Context is null, unable to determine carrier or display data.");
            }
        }

        //Now add data that can change
        Map<String, String> toReturn = new HashMap<>();
        // Callers get a copy, so changes to the returned map do not reach the cache.
        toReturn.putAll(cachedDeviceInfo);

        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            Locale locale = null;
            // Locale lists need API 24; older versions use the single configuration locale.
            if (SystemInfoHelper.getAndroidSdkBuildVersion() >= 24) {
                LocaleList locList = context.getResources().getConfiguration().getLocales();
                if (locList != null && locList.size() > 0) {
                    locale = locList.get(0);
                }
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            if (locale != null) {

                // The value is read from the configuration locale, not from the list entry found
                // above; the same value goes into both app and device language.
                String locValue = localeToString(context.getResources().getConfiguration().locale);
                toReturn.put(MobileEventConstants.EVT_DATA_APP_LANGUAGE, locValue);
                toReturn.put(MobileEventConstants.EVT_DATA_DEVICE_LANGUAGE, locValue);
            } else {
                SLog.w(TAG, "Unable to determine current locale.");
            }
        } else {
            SLog.w(TAG, "Unable to determine language from available context data.");
        }

        toReturn.put(MobileEventConstants.EVT_DATA_APP_VERSION, SASCollector.getInstance().getApplicationVersion());

        //visitor_state is "new" only for the first session, "returning" afterwards
        if (InternalSingleton.get().getSessionData().isFirstSession()) {
            toReturn.put(MobileEventConstants.EVT_DATA_VISITOR_STATE, MobileEventConstants.VISITOR_STATE_NEW);
            InternalSingleton.get().getSessionData().setFirstSession(false);
        } else {
            toReturn.put(MobileEventConstants.EVT_DATA_VISITOR_STATE, MobileEventConstants.VISITOR_STATE_RETURNING);
        }

        return toReturn;
    }

    private static String localeToString(Locale l) {
        if (l == null) {
            return "";
        }

        //Only the language part of the locale is reported
        return l.getLanguage().toLowerCase();
    }

    /**
     * Before the cache exists, the constant is returned so callers never get null from a missing
     * cache.
     */
    public static String getDevicePlatform() {
        if (cachedDeviceInfo == null) {
            return MobileEventConstants.PLATFORM;
        }

        return cachedDeviceInfo.get(MobileEventConstants.EVT_DATA_PLATFORM);
    }
}
