/*
 * Tracks whether any of the app's activities is in the foreground and reports the transitions as
 * focus and defocus app events. It also turns notification click-throughs carried in an activity's
 * intent into app events. Android drives it through the lifecycle callbacks. onActivityStarted and
 * onActivityStopped share foregroundCounter, so focus fires only when the count goes from 0 to 1,
 * and defocus only when it falls back to 0. ignoreActivityReload arms a one-shot flag that skips
 * counting until the next start, which clears it. Resume and pause are forwarded to the mobile
 * message helper.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gets callback to track when application comes to foreground. Used to send a focus event.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private final String TAG = ActivityLifecycleListener.class.getSimpleName();

    /**
     * Starts true because the listener exists while the app is in the foreground. Only
     * ignoreActivityReload reads it, so a reload can be ignored only while the app is focused.
     */
    private boolean appIsFocused = true; //true on startup since this is foreground
    /**
     * One-shot flag. While it is set, onActivityStopped skips its counting. The next
     * onActivityStarted also skips counting and then clears the flag, so the stop/start pair of a
     * reloaded activity sends no defocus or focus event.
     */
    private boolean ignoreActivityReload = false;
    /**
     * Number of started but not yet stopped activities. For example, A starts (1, focus), B starts
     * (2), A stops (1), B stops (0, defocus).
     */
    private AtomicInteger foregroundCounter = new AtomicInteger();

    /**
     * Set on every start, counted or not, and cleared only when the count returns to zero.
     */
    private Activity currentActivity = null;

    public ActivityLifecycleListener(Context context) {
    }

    /**
     * Has no effect when the app is not focused, since the next start is then a real return to the
     * foreground that must be reported.
     */
    public void ignoreActivityReload() {
        if (appIsFocused) {
            SLog.d(TAG, "Ignoring next activity load.");
            ignoreActivityReload = true;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * With notifyListener, the counter is forced to 0 before onActivityStarted is replayed. The
     * call therefore counts as a first start and triggers the focus path, unless a reload is being
     * ignored, in which case the counter stays at 0.
     */
    public void setCurrentActivity(Activity activity, boolean notifyListener) {
        currentActivity = activity;
        if (notifyListener) {
            foregroundCounter.set(0);
            onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        SLog.d(TAG, "Activity created: %s", activity.getLocalClassName());
        // Only an intent carrying the notification id is treated as a notification click-through;
        // the other extras are read only in that case.
        Intent intent = activity.getIntent();

        if (intent != null && intent.hasExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID)) {

            SLog.d(TAG, "Notification click through Activity started for notification: " + intent.getIntExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID, 0));
            String actionLink = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK);
            String actionEvent = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID);
            String creativeId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID);
            String taskId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID);
            String spotId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID);

            handleNotificationOpened(actionEvent, creativeId, taskId, spotId, actionLink);
            // Reported here, so the post-resume callback does not report the same open again.
            intent.removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        SLog.d(TAG, "Activity started: " + activity.getLocalClassName());
        if (!this.ignoreActivityReload) {
            // Only the rise from zero to one started activity counts as entering the foreground.
            // notifyFocus and the appIsFocused update happen even when focus tracking is disabled;
            // only the event is suppressed.
            if (foregroundCounter.incrementAndGet() == 1) {
                InternalSingleton.get().notifyFocus(activity);
                appIsFocused = true;
                if (!InternalSingleton.get().isFocusTrackingDisabled()) {
                    InternalSingleton.get().addAppEventInternal(MobileEventConstants.EVT_FOCUS, null);
                }
            }
            SLog.d(TAG, "Foreground counter : " + foregroundCounter.get());
        } else {
            SLog.d(TAG, "Ignoring due to activity reload.");
            this.ignoreActivityReload = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SLog.d(TAG, "Activity resumed: %s", activity.getLocalClassName());
        // Lets the message helper know which activity is now visible; onActivityPaused sends the
        // matching pause.
        InternalSingleton.get().getMobileMessageHelper().notifyActivityResume(activity);
    }

    @Override
    public void onActivityPostResumed(@NonNull Activity activity) {

        // This path is taken only when relaunch on push open is disabled. The notification extras
        // are removed afterwards, so a later resume of the same activity does not report the open
        // again.
        if (InternalSingleton.get().isAppRelaunchDisabledOnPushOpen()) {

            Intent intent = activity.getIntent();

            if (intent != null && intent.hasExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID)) {

                SLog.d(TAG, "Notification click through Activity resumed for notification: " + intent.getIntExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID, 0));
                String actionLink = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK);
                String actionEvent = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID);
                String creativeId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID);
                String taskId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID);
                String spotId = intent.getStringExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID);

                handleNotificationOpened(actionEvent, creativeId, taskId, spotId, actionLink);

                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID);
                activity.getIntent().removeExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SLog.d(TAG, "Activity paused: %s", activity.getLocalClassName());
        InternalSingleton.get().getMobileMessageHelper().notifyActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        SLog.d(TAG, "Activity stopped: " + activity.getLocalClassName());
        if (!this.ignoreActivityReload) {
            // If the counter is already 0, this is a stop with no matching counted start. The
            // counter is not decremented below zero, but currentActivity is still cleared and
            // defocus is still sent.
            if (foregroundCounter.get() == 0 || foregroundCounter.decrementAndGet() == 0) {
                currentActivity = null;
                appIsFocused = false;
                if (!InternalSingleton.get().isFocusTrackingDisabled()) {
                    InternalSingleton.get().addAppEventInternal(MobileEventConstants.EVT_DEFOCUS, null);
                }
            }

            SLog.d(TAG, "Foreground counter : " + foregroundCounter.get());
        } else {
            // The flag is left set here; the following start clears it.
            SLog.d(TAG, "Ignoring due to activity reload.");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        SLog.d(TAG, "Activity save instance state: %s", activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        SLog.d(TAG, "Activity destroyed: %s", activity.getLocalClassName());
    }

    /**
     * Sends eventId as the event name, with only the non-null ids as attributes, so the map may be
     * empty. Without an eventId nothing is sent and only a warning is logged.
     */
    private void handleNotificationOpened(String eventId, String creativeId, String taskId, String spotId, String openActionURL) {

        if (eventId != null) {
            Map<String, String> attributes = new HashMap<>();

            if (creativeId != null) {
                attributes.put(MobileEventConstants.EVT_DATA_CREATIVE_ID, creativeId);
            }

            if (taskId != null) {
                attributes.put(MobileEventConstants.EVT_DATA_TASK_ID, taskId);
            }

            if (spotId != null) {
                attributes.put(MobileEventConstants.EVT_DATA_SPOT_ID, spotId);
            }

            if (openActionURL != null) {
                attributes.put(MobileEventConstants.EVT_DATA_URI, openActionURL);
            }

            InternalSingleton.get().addAppEventInternal(eventId, attributes);
        } else {
            SLog.w(TAG, "No action event specified.");
        }
    }
}
