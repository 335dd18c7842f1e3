/*
 * An interstitial ad that reports its lifecycle to SASCollector as app events. load() stores the
 * spot, clears the ids from the last load and submits an AdRequestRedirectTask, which answers
 * through handleResult or handleError. handleResult encodes the tag values and posts the real ad
 * load to the UI thread. processAdHTML pulls creative, task and rec-group ids out of the returned
 * HTML, and getEventAttributes adds those ids to each event. A private delegate, registered with
 * the base class, sends each event and then forwards the callback to the delegate the caller set.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.ia.android.sdk.TagProcessResult;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.tasks.AdRequestRedirectTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Subclass of AbstractAd which requests and displays an interstitial ad with Collector event tracking.
 */
public class SASCollectorInterstitialAd extends InterstitialAd implements AdRequestRedirectTask.ResultHandler {

    /**
     * Used in log lines and passed to the base handleError overload.
     */
    private final String TAG = SASCollectorInterstitialAd.class.getSimpleName();

    /**
     * Static, so every instance shares it: null until the first constructor checks the manifest,
     * then cached for the process so later ads skip the PackageManager lookup.
     */
    private static Boolean internalBrowserAvailable = null;

    /**
     * Both flags start true, and isFullyVisible needs both of them.
     */
    private boolean isAdVisible = true;
    private boolean isAdWindowVisible = true;

    /**
     * spotId is set on each load; creativeId, taskId and recGroup are cleared on load and filled
     * by processAdHTML, and all four feed getEventAttributes.
     */
    private String spotId = null;
    private String creativeId = null;
    private String taskId = null;
    private String recGroup = null;
    /**
     * A per-load copy of the caller's attributes, whose values handleResult overwrites with their
     * encoded form.
     */
    private Map<String, String> tags = null;

    /**
     * interceptDelegate is what the base class calls; userDelegate is only what setDelegate
     * stored, and may be null.
     */
    private AdDelegate interceptDelegate = null;
    private AdDelegate userDelegate = null;

    /**
     * Set by onLoadFailed, cleared by load and by a successful processAdHTML; while true, clicks
     * send no spot_clicked event.
     */
    private boolean loadFailed = false;

    public SASCollectorInterstitialAd(Context context) {
        super(context);
        // This must run in the constructor, because the overridden setDelegate never reaches the
        // base class.
        setupInterceptDelegate(context);
    }

    private void setupInterceptDelegate(Context context) {
        // If InterstitialWebActivity isn't registered, defer clicks to the external browser
        if (internalBrowserAvailable == null) {
            try {
                ComponentName cn = new ComponentName(context, InterstitialWebActivity.class);
                context.getPackageManager().getActivityInfo(cn, 0);
                internalBrowserAvailable = true;
            } catch (PackageManager.NameNotFoundException e) {
                SLog.i(TAG, InterstitialWebActivity.class.getSimpleName() + " activity is not registered, defaulting to external browser for click through.");
                internalBrowserAvailable = false;
            }
        }
        // When the activity lookup failed, click-throughs go to the external browser.
        setActionInBrowser(!internalBrowserAvailable);

        // Every callback sends its event first, then calls the user delegate, then the AdDelegate
        // default. In the will* methods the default answers first, and the user delegate is asked
        // only if that answer was true, so either one can veto.
        interceptDelegate = new AdDelegate() {
            @Override
            public void onLoaded(AbstractAd ad) {
                // getEventAttributes builds a new map on each call, so the two events get separate
                // maps with the same content.
                sendSpotEvent("spot_change", getEventAttributes());
                sendSpotEvent("spot_viewable", getEventAttributes());
                if (userDelegate != null) userDelegate.onLoaded(ad);
                super.onLoaded(ad);
            }

            @Override
            public void onDefaultLoaded(AbstractAd ad) {
                // No attributes are sent here, not even spot_id.
                sendSpotEvent("spot_default_delivered", null);
                if (userDelegate != null) userDelegate.onDefaultLoaded(ad);
                super.onDefaultLoaded(ad);
            }

            @Override
            public void onLoadFailed(AbstractAd ad, int errorCode, String description, String failingUrl) {
                loadFailed = true;

                Map<String, String> eventAttributes = getEventAttributes();
                // The three known pairs get fixed text. Anything else is formatted: for example,
                // code 7 with "timeout" gives "7: timeout", and code 7 with a null or empty
                // description gives "7".
                if (errorCode == 1 && description != null && description.equals("noHtmlContent")) {
                    eventAttributes.put("errorCode", "No HTML content");
                } else if (errorCode == 2 && description != null && description.equals("noExpectedTags")) {
                    eventAttributes.put("errorCode", "no creative_id and/or task_id");
                } else if (errorCode == 3 && description != null && description.equals("contentParseFailure")) {
                    eventAttributes.put("errorCode", "Html contains invalid tags");
                }
                else {
                    String errCode = "";
                    if (description != null && !description.isEmpty()) {
                        errCode = errorCode + ": " + description;
                    } else {
                        errCode += errorCode;
                    }
                    eventAttributes.put("errorCode", errCode);
                }

                sendSpotEvent("spot_failed", eventAttributes);
                if (userDelegate != null) userDelegate.onLoadFailed(ad, errorCode, description, failingUrl);
                super.onLoadFailed(ad, errorCode, description, failingUrl);
            }

            @Override
            public boolean willClose(AbstractAd ad) {
                boolean result = super.willClose(ad);
                if (userDelegate != null && result) {
                    result = userDelegate.willClose(ad);
                }
                return result;
            }

            @Override
            public void onClosed(AbstractAd ad) {
                sendSpotEvent("spot_closed", getEventAttributes());
                if (userDelegate != null) userDelegate.onClosed(ad);
                super.onClosed(ad);
            }

            @Override
            public boolean willBeginAction(AbstractAd ad, String url) {
                // After a failed load, clicks still pass through to the delegates but send no
                // event.
                if (!loadFailed) {
                    Map<String, String> eventAttributes = getEventAttributes();
                    eventAttributes.put("uri", url);
                    sendSpotEvent("spot_clicked", eventAttributes);
                }
                boolean result = super.willBeginAction(ad, url);
                if (userDelegate != null && result) {
                    result = userDelegate.willBeginAction(ad, url);
                }
                return result;
            }

            @Override
            public void onActionFinished(AbstractAd ad) {
                if (userDelegate != null) userDelegate.onActionFinished(ad);
                super.onActionFinished(ad);
            }

            @Override
            public boolean willExpand(AbstractAd ad, String url) {
                boolean result = super.willExpand(ad, url);
                if (userDelegate != null && result) {
                    result = userDelegate.willExpand(ad, url);
                }
                return result;
            }

            @Override
            public void onExpandFinished(AbstractAd ad) {
                if (userDelegate != null) userDelegate.onExpandFinished(ad);
                super.onExpandFinished(ad);
            }

            @Override
            public boolean willResize(AbstractAd ad, Rect size) {
                boolean result = super.willResize(ad, size);
                if (userDelegate != null && result) {
                    result = userDelegate.willResize(ad, size);
                }
                return result;
            }

            @Override
            public void onResizeFinished(AbstractAd ad) {
                if (userDelegate != null) userDelegate.onResizeFinished(ad);
                super.onResizeFinished(ad);
            }
        };

        // Intercept callbacks before notifying user.
        super.setDelegate(interceptDelegate);
    }

    @Override
    public void setDelegate(AdDelegate delegate) {
        // Stores the delegate only and does not call super, so the base class keeps
        // interceptDelegate. A null value just stops the forwarding.
        userDelegate = delegate;
    }

    /**
     * Load an interstitial ad for the specified spot ID.
     *
     * @param spotId     A valid SAS spot ID.
     * @param attributes Optional targeting attributes (null permitted).
     */
    public void load(String spotId, Map<String, String> attributes) {
        SLog.api("SASCollectorInterstitialAd.load", spotId, attributes);
        // Cleared even when the collector isn't initialized and nothing else changes.
        loadFailed = false;

        // If the collector is not initialized, no field is touched and no request is made.
        if (SASCollector.getInstance().isInitialized()) {
            this.spotId = spotId;
            // A copy, so encoding the values leaves the caller's map as it was.
            this.tags = attributes == null ? null : new HashMap<>(attributes);
            this.creativeId = null;
            this.taskId = null;
            this.recGroup = null;

            // The task runs on the shared executor and answers through handleResult or
            // handleError. Because the ids were just cleared, spot_requested carries only spot_id,
            // with task_id and creative_id as empty strings.
            InternalSingleton.get().getCommonExecutor().execute(new AdRequestRedirectTask(this.spotId, this));
            sendSpotEvent("spot_requested", getEventAttributes());
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to load spot.");
        }
    }

    /**
     * Called by {@link AdRequestRedirectTask} following a redirect.
     * Continues to the ad request if a result URL was returned.
     *
     * @param result result URL
     */
    @Override
    public void handleResult(String result) {
        // A null or blank URL ends the load silently, with no event and no delegate callback.
        if (result == null || result.trim().length() == 0) return;

        try {
            // Rewrites this load's own copy of the caller's attributes map.
            if (this.tags != null) {
                for (Map.Entry<String, String> entry : this.tags.entrySet()) {
                    // URL-safe Base64 of each tag value
                    String base64Tag = Base64.encodeToString(entry.getValue().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    base64Tag = base64Tag.replace('/', '-');
                    base64Tag = base64Tag.replace('+', '.');
                    this.tags.put(entry.getKey(), base64Tag);
                }
            }
            final AdRequest req = new AdRequest(result, tags);
            // load(req) must run on the parent activity's UI thread. Any exception it throws there
            // is wrapped and sent to handleError, just like the IOException caught below.
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        load(req);
                    } catch (Exception e) {
                        handleError(new MidtierServicesException(e));
                    }
                }
            });
        } catch (IOException e) {
            handleError(new MidtierServicesException(e));
        }

    }

    /**
     * Called when a {@link MidtierServicesException} occurs.
     *
     * @param exception exception
     */
    @Override
    public void handleError(MidtierServicesException exception) {
        // Passes this ad and TAG to the base overload.
        this.handleError(exception, this, TAG);
    }

    private void sendSpotEvent(String eventType, Map<String, String> params) {
        SASCollector.getInstance().addAppEvent(eventType, params);
    }

    /**
     * A view is fully visible if its visibility is set to VISIBLE and all of its parents have visibility VISIBLE.
     */
    public boolean isFullyVisible() {
        // True only when the latest setVisibility value and the latest window visibility were both
        // VISIBLE; INVISIBLE or GONE in either one makes it false.
        return isAdVisible && isAdWindowVisible;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        isAdWindowVisible = (visibility == View.VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        isAdVisible = (visibility == View.VISIBLE);
    }

    @Override
    protected TagProcessResult processAdHTML(String htmlContent) {
        // Empty HTML skips parsing, so the ids stay as load cleared them.
        if (htmlContent == null || htmlContent.isEmpty()) {
            return TagProcessResult.noHtmlContent;
        }

        DataTagParser parser = new DataTagParser();
        List<DataTagParser.DataTag> dataTags = parser.parse(htmlContent);
        // Each attribute is taken from any tag that has it, and a later tag wins. Tags without the
        // attribute leave the earlier value.
        for (DataTagParser.DataTag dataTag : dataTags) {
            String val = dataTag.attributes.get("data-creativeid");
            if (val != null) {
                this.creativeId = val;
            }
            val = dataTag.attributes.get("data-taskid");
            if (val != null) {
                this.taskId = val;
            }
            val = dataTag.attributes.get("data-recgroup");
            if (val != null) {
                this.recGroup = val;
            }
        }

        getEventAttributes();

        // creativeId and taskId must both be non-empty, but recGroup is optional. Ids found before
        // this return are kept, so a later spot_failed can still carry a creative_id.
        if (this.creativeId == null || this.creativeId.isEmpty() || this.taskId == null || this.taskId.isEmpty()) {
            return TagProcessResult.noExpectedTags;
        }

        // Clicks count again once the HTML parses.
        loadFailed = false; // reset on successful parse
        return TagProcessResult.success;
    }

    /**
     * A new map on each call, so callers can add errorCode or uri without affecting other events.
     * For example, with only spotId "s1" set, the result is {spot_id=s1, task_id=, creative_id=},
     * with no rec_group key.
     */
    private Map<String,String> getEventAttributes() {
        Map<String,String> attributes = new HashMap<String,String>(3);
        attributes.put("spot_id", Objects.toString(this.spotId, ""));
        attributes.put("task_id", Objects.toString(this.taskId, ""));
        attributes.put("creative_id", Objects.toString(this.creativeId, ""));
        if (this.recGroup != null && !this.recGroup.isEmpty()) {
            attributes.put("rec_group", recGroup);
        }
        return attributes;
    }

}
