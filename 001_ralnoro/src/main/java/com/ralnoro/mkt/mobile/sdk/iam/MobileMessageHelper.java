/*
 * Handles two kinds of marketing message: push notifications, which are posted through
 * NotificationManager with an optional downloaded picture, and in-app messages, which are drawn
 * over the current Activity. An in-app message moves through iamState. handleInAppMessage starts a
 * background image download and sets DOWNLOADING. downloadComplete hops to the UI thread, where
 * renderInAppMessage adds a fragment or a full-screen wrapper view and sets SHOW. The action,
 * dismiss and download-failure callbacks return the state to IDLE, and the action and dismiss
 * callbacks also clear the shared current* fields. Requests that arrive outside IDLE are dropped,
 * and the Activity resume and pause hooks re-render a shown message or optionally remove it.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.tasks.DownloadRemoteImageTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.SystemInfoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implement in-app messaging independent of support library implementation.
 * Provides support for push notification details back to those classes.
 */
public class MobileMessageHelper implements
        DownloadRemoteImageTask.Callback,
        BaseRootView.InAppActionListener {
    private static final String TAG = MobileMessageHelper.class.getSimpleName();

    /**
     * IDLE accepts a new in-app request, DOWNLOADING means the graphic fetch is in flight, and
     * SHOW means the message is rendered and is rendered again on Activity resume.
     */
    public enum IAMState {
        IDLE,
        DOWNLOADING,
        SHOW
    }

    /**
     * View id of the non-fragment wrapper, or null when none has been created; renderInAppMessage
     * and removeCurrentInAppMessage use it to find that view again in the current Activity.
     */
    private Integer currentIAMViewId = null;
    /**
     * Shared between the download callback, the UI-thread render and the action and dismiss
     * callbacks, which clear it together with the two fields around it.
     */
    private PushData currentPushData = null;
    private String currentLocalGraphicFile = null;
    /**
     * Held in an AtomicReference because it is read and written from the executor-driven download
     * callbacks as well as from UI-thread code.
     */
    private AtomicReference<IAMState> iamState = new AtomicReference<>(IAMState.IDLE);

    /**
     * @return true if non-blocking download started, false if not current activity for display
     */
    public boolean handleInAppMessage(Context context, PushData pd, String rawPushData) {
        // A second request while one message is downloading or showing is refused, so at most one
        // in-app message is in progress.
        if (iamState.get() != IAMState.IDLE) {
            SLog.w(TAG, "Ignoring in-app message request, IAM state is " + iamState.get());
            return false;
        }

        Activity currentActivity = InternalSingleton.get().getCurrentActivity();
        // An in-app message needs a graphic, so a message with no content or no graphic is refused
        // and the state stays IDLE.
        if (currentActivity != null && pd.content != null && pd.content.graphic != null) {
            // issue download on background thread
            currentPushData = pd;
            // The state is set before the task is queued, so a request arriving during the
            // download already sees DOWNLOADING.
            iamState.set(IAMState.DOWNLOADING);
            InternalSingleton.get().getCommonExecutor().execute(new DownloadRemoteImageTask(currentPushData.content.graphic, this));
        } else {
            SLog.i(TAG, "No current activity, unable to show mobile message");
            return false;
        }
        return true;
    }

    public IAMState getIAMState() {
        return iamState.get();
    }

    /**
     * When an Activity is current and foreground pushes are not allowed, nothing is posted and no
     * event is recorded. Otherwise the notification is posted, directly or after a graphic
     * download, and the spot_viewable event is recorded at once without waiting for that download.
     * spotData is changed in place: it gains a mobile_platform entry.
     */
    public void handlePushNotification(Context context, final PushData pd, final Map<String, String> spotData) {
        Activity currentActivity = InternalSingleton.get().getCurrentActivity();
        if (currentActivity != null && !InternalSingleton.get().allowForegroundPushNotifications()) {
            SLog.d(TAG, "Ignoring push notification, app is in focus.");
        } else {
            if (pd.content.graphic != null && pd.content.graphic.trim().length() > 0) {
                // issue download on background thread
                InternalSingleton.get().getCommonExecutor().execute(
                        new DownloadRemoteImageTask(
                                pd.content.graphic,
                                new DownloadRemoteImageTask.Callback() {
                                    @Override
                                    public void downloadComplete(String filename) {
                                        // Swaps the remote graphic reference for the local
                                        // downloaded file path, which showNotification decodes
                                        // with BitmapFactory.decodeFile.
                                        pd.content.graphic = filename;
                                        String spotId = spotData.get("spot_id");
                                        showNotification(
                                                InternalSingleton.get().getApplication(),
                                                pd,
                                                spotId);
                                    }

                                    @Override
                                    public void downloadFailure(String reason) {
                                        // On failure the graphic is cleared so showNotification
                                        // takes its BigTextStyle branch instead of giving up.
                                        SLog.e(TAG, "Error during notification graphic download: " + reason);

                                        // show text only notification
                                        pd.content.graphic = null;
                                        String spotId = spotData.get("spot_id");
                                        showNotification(
                                                InternalSingleton.get().getApplication(),
                                                pd,
                                                spotId);
                                    }
                                }
                        )
                );
            } else {
                // A graphic that is null or only whitespace, e.g. "  ", skips the download and
                // posts synchronously with the caller's context rather than the Application.
                String spotId = spotData.get("spot_id");
                showNotification(context, pd, spotId);
            }

            // Added after the notification is requested, so only the event map below carries the
            // platform; spot_id was already read out.
            spotData.put("mobile_platform", DeviceAndApplicationInfoHelper.getDevicePlatform());

            InternalSingleton.get().addAppEventInternal(
                    new SASCollectorEvent("spot_viewable", spotData),
                    MobileEvent.SessionIndicator.NO_NEW_SESSION);
        }
    }

    /**
     * Builds the notification, attaches a tap Intent with the message ids as extras, applies a
     * channel on Android 8.0 and later, and posts it. It returns without posting when the context
     * is null, the package info cannot be loaded, or the graphic cannot be decoded.
     */
    private void showNotification(Context context, PushData pd, String spotId) {
        if (context == null) {
            SLog.e(TAG, "Null context passed to showNotification.");
            return;
        }

        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // It is also the PendingIntent request code, so notifications posted in different
        // milliseconds get separate PendingIntents.
        int notificationId = (int) System.currentTimeMillis();
        int icon = -1;
        int iconColor = -1;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // The icon resource falls back to the application icon when none is stored. The colour
            // falls back to 0, which the code below treats as "no colour".
            icon = sharedPreferences.getInt("mobile.message.icon.resource", ai.icon);
            iconColor = sharedPreferences.getInt("mobile.message.icon.color.resource", 0);
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e(TAG, "Error loading application info: " + e.getMessage());

            // fatal error
            return;
        }

        Notification.Builder builder = new Notification.Builder(context);

        Notification.Style style = null;
        // A non-blank graphic (the local file path after download) selects BigPictureStyle;
        // otherwise BigTextStyle shows the full body.
        if (pd.content.graphic != null && pd.content.graphic.trim().length() != 0) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(pd.content.graphic);
                // decodeFile returns null for a missing or undecodable file, and then no
                // notification is posted at all.
                if (bmp == null) {
                    SLog.e(TAG, "Error loading notification graphic");
                    return;
                }
                // In the expanded view the picture is shown large and the large icon is hidden,
                // while the collapsed view uses the same bitmap as its large icon.
                style = new Notification.BigPictureStyle()
                            .bigPicture(bmp)
                            .bigLargeIcon((Bitmap) null)
                            .setSummaryText(pd.content.body);
                builder.setLargeIcon(bmp);

                if (pd.content.title != null) {
                    ((Notification.BigPictureStyle)style).setBigContentTitle(pd.content.title);
                }
            } catch (Exception e) {
                SLog.e(TAG, "Error loading notification graphic: " + e.getClass().getSimpleName() + " " + e.getMessage());
                return;
            }
        } else {
            style = new Notification.BigTextStyle()
                        .bigText(pd.content.body);
            if (pd.content.title != null) {
                ((Notification.BigTextStyle)style).setBigContentTitle(pd.content.title);
            }
        }
        builder.setStyle(style);

        builder.setSmallIcon(icon);
        if (pd.content.title != null) {
            builder.setContentTitle(pd.content.title);
        } else {
            // Without a message title the app's label from the package manager is used.
            builder.setContentTitle(context.getPackageManager().getApplicationLabel(ai));
        }
        builder.setContentText(pd.content.body);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);

        // The accent colour is only set on Android 8.0 and later and only when a non-zero colour
        // resource was stored.
        if (SystemInfoHelper.getAndroidSdkBuildVersion() >= Build.VERSION_CODES.O) {
            if (iconColor != 0) {
                builder.setColor(iconColor);
            }
        }

        // check for external action to provide launch Intent
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The delegate is consulted only when the first action has a link; if it returns null, the
        // app's launch Intent is kept.
        if (pd.actions != null && pd.actions.length != 0 && pd.actions[0].link != null) {
            if (InternalSingleton.get().getMobileMessagingDelegate2() != null) {
                Intent tmp = InternalSingleton.get().getMobileMessagingDelegate2().getNotificationIntent(pd.actions[0].link);
                if (tmp != null) {
                    // use provided Intent
                    notificationIntent = tmp;
                } else {
                    SLog.i(TAG, "No Notification Intent provided by MobileMessagingDelegate, " +
                            "notification will open default launch Intent for app");
                }
            }
        }

        // Add extras to the Intent passed to the Intent Service
        // this Intent can be handled internally or externally
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID, notificationId);
        // These ids travel with the tap Intent to whatever component finally handles it.
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID, pd.creativeId);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID, pd.taskId);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_EVENT_ID, pd.eventId);
        notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID, spotId);
        // add the action data if available
        if (pd.actions != null && pd.actions.length > 0) {
            // Only the first action is forwarded; any further entries in pd.actions are ignored
            // here.
            SLog.d(TAG, "Adding action: %s %s", pd.actions[0].event, pd.actions[0].link);
            notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID, pd.actions[0].event);
            notificationIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK, pd.actions[0].link);
        } else {
            SLog.w(TAG, "No actions in message.");
        }
        // show extras being passed to processing Intent
        Bundle extras = notificationIntent.getExtras();
        // Debug logging only: every extra on the outgoing Intent is printed.
        for (String key : extras.keySet()) {
            SLog.d(TAG, "Outbound Intent extra: %s=%s", key, notificationIntent.getExtras().get(key));
        }

        // ONE_SHOT lets the tap fire once, IMMUTABLE keeps the receiver from changing the Intent,
        // and the per-notification request code keeps PendingIntents apart.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntentContentIntent = stackBuilder
                .getPendingIntent(notificationId, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // With relaunch disabled, the task-stack PendingIntent is replaced by one from
        // PendingIntentProvider, which calls PendingIntent.getActivity with a fixed request code
        // and the same flags.
        if (InternalSingleton.get().isAppRelaunchDisabledOnPushOpen()) {
            pendingIntentContentIntent = (new PendingIntentProvider()).getPendingIntent(context, notificationIntent);
        }

        builder.setContentIntent(pendingIntentContentIntent);

        // The channel has to be set on the builder before build() below.
        checkForNotificationChannel(context, builder);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * On Android 8.0 and later it sets the channel id stored in preferences, or "miscellaneous"
     * when none is stored. The builder is left without a channel when setChannelId cannot be
     * found, when the channel does not exist, or when its importance is IMPORTANCE_NONE; the
     * caller posts the notification either way.
     */
    private void checkForNotificationChannel(Context context, Notification.Builder builder) {
        if (SystemInfoHelper.getAndroidSdkBuildVersion() >= Build.VERSION_CODES.O) {
            // device supports notification channel, check for channel config
            SharedPreferences prefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
            String channelId = prefs.getString("push.notification.channel.id", null);
            try {
                // use reflection to see check API is available
                Method m = builder.getClass().getMethod("setChannelId", String.class);
                if (m == null) {
                    // shouldn't get here, if it's available then it should exist
                    throw new Exception("No setChannelId method found.");
                }
            } catch (Exception e) {
                // exception when support-v4 is older revision that doesn't support NotificationChannels
                SLog.w(TAG, "Error accessing notification channel API, support-v4 library dependency may need update.");

                return;
            }

            if (channelId == null) {
                // no channel configured, use the default one
                SLog.d(TAG, "Using default notification channel.");
                channelId = "miscellaneous";
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only looks up an existing channel; this code never creates one.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                SLog.e(TAG, "Notification channel %s not found", channelId);
                return;
            }
            // IMPORTANCE_NONE means notifications on this channel are blocked.
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                SLog.w(TAG, "Notification channel is blocked.");
                return;
            }

            builder.setChannelId(channelId);
        } else {
            //show some logging that the channel was not set,expected for 7 or less
            SLog.i(TAG, "Pre-8.0 Android level, skipping notification channel.");
        }
    }

    /**
     * Called when IAM data downloaded and Activity ready for rendering, called in main thread.
     */
    private void renderInAppMessage() {
        SLog.d(TAG, "Rendering in-app message.");

        // The Activity is read again because it may have changed while the graphic was
        // downloading.
        Activity currentActivity = InternalSingleton.get().getCurrentActivity();
        if (currentActivity != null) {
            if (isJetpackActivity(currentActivity)) {
                // current activity is a Jetpack FragmentActivity
                FragmentManager fm = ((FragmentActivity) currentActivity).getSupportFragmentManager();

                // Looking up the tag first avoids adding a second fragment when the message is
                // rendered again on Activity resume.
                Fragment inAppFragment = fm.findFragmentByTag("sas.mobile.message.tag");
                if (inAppFragment == null) {
                    // create new in-app fragment
                    SLog.d(TAG, "Adding new fragment for in-app message.");
                    InAppFragmentInterface frag = null;

                    // The template selects the fragment class; any other template resets to IDLE
                    // so the next message can be accepted.
                    if ("creative.mobileInAppMessage.large".equals(currentPushData.template)) {
                        frag = new LargeMessageFragmentX();
                    } else if ("creative.mobileInAppMessage.small".equals(currentPushData.template)) {
                        frag = new SmallMessageFragmentX();
                    } else {
                        SLog.e(TAG, "Unexpected in-app message template: " + currentPushData.template);
                        iamState.set(IAMState.IDLE);
                        return;
                    }

                    // set click listener to catch action or dismiss events
                    frag.setInAppActionListener(this);
                    Bundle arguments = new Bundle();
                    // The fragment gets the message as JSON and the local graphic path under
                    // "bmp_parcel".
                    arguments.putString("push_data", InternalSingleton.get().getJsonHandler().toJson(currentPushData));
                    arguments.putString("bmp_parcel", currentLocalGraphicFile);
                    frag.setArguments(arguments);

                    frag.showInAppFragment(((FragmentActivity) currentActivity).getSupportFragmentManager());

                    iamState.set(IAMState.SHOW);
                } else {
                    // IAM fragment exists in fragment manager
                    // don't add new fragment
                    SLog.d(TAG, "Fragment already rendered: " + inAppFragment.getClass().getName());
                    // An existing fragment gets this helper as its listener again so its action
                    // and dismiss callbacks reach this instance.
                    if (inAppFragment instanceof InAppFragmentInterface) {
                        ((InAppFragmentInterface) inAppFragment).setInAppActionListener(this);
                        iamState.set(IAMState.SHOW);
                    } else {
                        SLog.e(TAG, "Unexpected fragment class: " + inAppFragment.getClass().getName());
                        iamState.set(IAMState.IDLE);
                    }
                }
            }
            else {
                // current activity does not support Jetpack framework
                try {
                    // check for existing non-fragment wrapper view
                    NonFragmentWrapper currentShadeView = currentIAMViewId == null ? null :
                            (NonFragmentWrapper) currentActivity.findViewById(currentIAMViewId);
                    // When the stored id is null, or no view with that id exists in this Activity
                    // (for example a different Activity after resume), a new wrapper is built.
                    if (currentShadeView == null) {
                        SLog.d(TAG, "Rendering new non-fragment in-app.");

                        currentShadeView = new NonFragmentWrapper(currentActivity, currentPushData, currentLocalGraphicFile);
                        // The generated id is remembered so later resumes and removals can find
                        // this view with findViewById.
                        currentIAMViewId = currentShadeView.getId();
                        currentShadeView.setInAppActionListener(this);



                        ViewGroup.LayoutParams shadeViewParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        // addContentView places the MATCH_PARENT wrapper over the existing
                        // content, so the shade covers the whole window.
                        currentActivity.addContentView(currentShadeView, shadeViewParams);
                        // Focus lets the wrapper's key listener receive the back key that
                        // dismisses the message.
                        currentShadeView.requestFocus();

                        iamState.set(IAMState.SHOW);
                    } else {
                        // in-app view is already attached to the Activity
                        SLog.d(TAG, "Non-fragment in-app already rendered: " + currentIAMViewId);
                        iamState.set(IAMState.SHOW);
                    }
                } catch (Exception e) {
                    // the Activity could not take the in-app view
                    SLog.w(TAG, "Failed to render IAM: " + e.getMessage());
                    // Any failure while attaching resets to IDLE, so nothing is left marked as
                    // shown.
                    iamState.set(IAMState.IDLE);
                }
            }
        } else {
            SLog.w(TAG, "Current Activity is no longer valid, unable to render IAM");
            // No Activity to draw on, so the message is dropped and the slot freed.
            iamState.set(IAMState.IDLE);
        }
    }

    /**
     * The fragment path needs both Jetpack fragment support in the app environment and a
     * FragmentActivity; other activities use the plain view wrapper.
     */
    private boolean isJetpackActivity(Activity activity) {
        return InternalSingleton.get().getAppEnvironment().hasJetpackFragments() &&
                activity instanceof FragmentActivity;
    }

    @Override
    public void downloadComplete(String filename) {
        // Stored before the UI-thread runnable is posted, which reads it when rendering.
        currentLocalGraphicFile = filename;

        // switch to UI thread to render IAM
        InternalSingleton.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Action or dismiss may have cleared the current message before this runnable
                    // runs; rendering is then skipped.
                    if (currentPushData == null) {
                        SLog.w(TAG, "In-app data no longer valid, unable to render.");
                        return;
                    }

                    renderInAppMessage();
                } catch (Exception e) {
                    SLog.e(TAG, "Error rending in-app in UI thread: " + e.getMessage());
                    // nothing is shown, so the slot takes the next message
                    iamState.set(IAMState.IDLE);
                }
            }
        });

        // add spot viewable event here
        SASCollector.getInstance().addAppEvent("spot_viewable", getEventData());
    }

    /**
     * Only the state is reset; currentPushData stays set until the next handleInAppMessage
     * replaces it.
     */
    @Override
    public void downloadFailure(String message) {
        // error during download, nothing to show
        iamState.set(IAMState.IDLE);
    }

    /**
     * Get common Map for both message action and message dismiss events.
     */
    public Map<String, String> getEventData() {
        // A fresh map on every call, so callers can add keys such as "uri" without affecting other
        // events.
        Map<String, String> data = new HashMap<>();

        // spot_id joins the application id and the template; e.g. app id "appX" with
        // "creative.mobileInAppMessage.small" gives "appX_creative.mobileInAppMessage.small".
        // Without a current message the map comes back empty.
        if (currentPushData != null) {
            data.put("creative_id", currentPushData.creativeId);
            data.put("task_id", currentPushData.taskId);

            // SAS application ID + the template used for the message
            data.put("spot_id", String.format("%s_%s",
                    SASCollector.getInstance().getApplicationID(),
                    currentPushData.template));

            data.put("event_id", currentPushData.eventId);
        } else {
            SLog.e(TAG, "Unable to gather event data, current PushData not available.");
        }

        return data;
    }

    @Override
    public void onInAppMessageAction(BaseRootView baseRootView, String event, String url) {
        SLog.d(TAG, "In-app message action: " + event + " " + url);

        // try/finally clears the message and returns to IDLE even if recording the event or
        // calling the delegate throws.
        try {
            Map<String, String> data = getEventData();
            // The action's link is recorded as "uri" alongside the common ids.
            data.put("uri", url);

            SASCollector.getInstance().addAppEvent(event, data);

            // The delegate hears about the action only after the event has been recorded.
            if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                SASCollector.getInstance().getMobileMessagingDelegate2().action(
                        url,
                        SASMobileMessagingDelegate2.SASMobileMessageType.IN_APP_MESSAGE);
            }
        } finally {
            // handle clearing state
            currentPushData = null;
            currentLocalGraphicFile = null;
            currentIAMViewId = null;
            iamState.set(IAMState.IDLE);
        }
    }

    @Override
    public void onInAppMessageDismiss() {
        SLog.d(TAG, "In-app message dismissed.");

        // Same clearing guarantee as the action path: state returns to IDLE whatever happens
        // inside.
        try {
            if (currentPushData != null) {
                if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                    SASCollector.getInstance().getMobileMessagingDelegate2().dismissed();
                }

                Map<String, String> data = getEventData();
                // The event name comes from the message's own dismissEvent field.
                SASCollector.getInstance().addAppEvent(currentPushData.dismissEvent, data);
            } else {
                SLog.e(TAG, "Unexpected in-app message dismiss, no current push data.");
            }
        } finally {
            currentPushData = null;
            currentLocalGraphicFile = null;
            currentIAMViewId = null;
            iamState.set(IAMState.IDLE);
        }
    }

    /**
     * Remove any in-app view that can be found, either fragment based or non-fragment based.
     */
    private void removeCurrentInAppMessage() {
        SLog.d(TAG, "Removing current in-app message.");

        Activity currentActivity = InternalSingleton.get().getCurrentActivity();
        if (currentActivity != null) {
            // Fragment path: only a fragment under the in-app tag that implements
            // InAppFragmentInterface is asked to dismiss itself.
            if (isJetpackActivity(currentActivity)) {
                FragmentManager fm = ((FragmentActivity) currentActivity).getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag("sas.mobile.message.tag");

                if (fragment instanceof InAppFragmentInterface) {
                    ((InAppFragmentInterface) fragment).dismissInAppFragment();
                }
            } else if (currentIAMViewId != null) {
                NonFragmentWrapper currentShadeView = (NonFragmentWrapper) currentActivity.findViewById(currentIAMViewId);
                if (currentShadeView != null) {
                    // dismissInApp detaches the wrapper and calls back onInAppMessageDismiss on
                    // its listener; when that listener is this helper, the dismiss event is
                    // recorded and the state returns to IDLE.
                    currentShadeView.dismissInApp();
                } else {
                    SLog.e(TAG, "No current in-app found by ID " + currentIAMViewId);
                }
            } else {
                SLog.d(TAG, "No in-app active.");
            }
        } else {
            SLog.w(TAG, "No current activity, unable to remove current in-app message.");
        }
    }

    public void notifyActivityResume(Activity activity) {
        // re-render an in-app that is marked as shown
        if (iamState.get() == IAMState.SHOW && currentPushData != null) {
            renderInAppMessage();
        }
    }

    public void notifyActivityPaused(Activity activity) {
        // NOTE: also lands here on rotation events, which are only logged

        if (!activity.isChangingConfigurations()) {
            // check for setting which enables removing of in-app views on focus lost
            boolean dismissOnFocusLost = Boolean.parseBoolean(InternalSingleton.get().getConfigurationOption(
                    "dismiss.in-app.on.activity.pause",
                    Boolean.FALSE.toString()));
            // The option is read as text and defaults to "false", so removal on pause happens only
            // when it is switched on.
            if (dismissOnFocusLost) {
                // Remove even if no in-app is indicated as shown
                removeCurrentInAppMessage();
            }
        } else {
            SLog.d(TAG, "Configuration change.");
        }
    }
}
