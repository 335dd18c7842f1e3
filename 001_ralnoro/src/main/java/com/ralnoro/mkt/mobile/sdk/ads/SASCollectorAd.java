/*
 * An Android ad view that loads a spot in two stages and reports its life cycle to SASCollector as
 * app events. load records the spot, sends spot_requested and runs an AdRequestRedirectTask in the
 * background. The task's handleResult encodes the caller's tags and loads the resulting AdRequest
 * on the UI thread. processAdHTML pulls the creative id, task id and recommendation group out of
 * the ad's data tags, and getEventAttributes puts them into each event. A private intercept
 * delegate is installed as the real delegate: it sends the spot events, then forwards each
 * callback to the delegate the user set.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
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

@SuppressWarnings("unused")
public class SASCollectorAd extends Ad implements AdRequestRedirectTask.ResultHandler
{
    private final String TAG = SASCollectorAd.class.getSimpleName();
    /**
     * Static, so one manifest lookup serves every instance in the process.
     */
    private static Boolean internalBrowserAvailable = null;      // null means not checked yet.
    private boolean isAdVisible = true;                     // Keep track of visibility attribute.
    private boolean isAdWindowVisible = true;               // Keep track of window visibility.
    private String spotId = null;                           // The last spotId used to load.
    private String creativeId = null;                       // The last creativeId loaded.
    private String taskId = null;                           // The last taskId loaded.
    private String recGroup = null;                         // The last recommendation group requested.
    private Map<String, String> tags = null;                // The string list of tags requested.
    private AdDelegate interceptDelegate = null;            // View intercept delegate.
    private AdDelegate userDelegate = null;                 // User delegate
    /**
     * Set when a load fails and cleared by load and by a successful processAdHTML; while set,
     * clicks send no spot_clicked event.
     */
    private boolean loadFailed = false;
    
    /**
     * Every constructor calls setupIADelegate, so each instance has the intercept delegate
     * installed before any user delegate is set.
     */
    public SASCollectorAd(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupIADelegate(context);
    }

    public SASCollectorAd(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupIADelegate(context);
    }

    public SASCollectorAd(Context context)
    {
        super(context);
        setupIADelegate(context);
    }
    
    /**
     * Picks how click throughs open and wires interceptDelegate in as the superclass delegate. The
     * user's delegate is kept separately in userDelegate through the setDelegate override.
     */
    private void setupIADelegate(Context ctx)
    {
        // Check once whether the InterstitialWebActivity is registered in the manifest; if it
        // is not, click throughs are opened in the external browser.
        if (internalBrowserAvailable == null)
        {
            try
            {
                ComponentName cn = new ComponentName(ctx, InterstitialWebActivity.class);
                // getActivityInfo throws NameNotFoundException when the activity is not declared,
                // which selects the external browser below.
                ctx.getPackageManager().getActivityInfo(cn, 0);
                internalBrowserAvailable = true;
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                SLog.i(TAG, InterstitialWebActivity.class.getSimpleName() + " activity is not registered, defaulting to external browser for click through.");
                internalBrowserAvailable = false;
            }
        }
        
        // True means actions open in the external browser, which is the case when the internal
        // activity is missing.
        setActionInBrowser(!internalBrowserAvailable);
        
        // Now setup an intercept delegate so we can send spot events while providing all
        // events to the real user.
        interceptDelegate = new AdDelegate()
        {
            @Override
            public void onLoaded(AbstractAd ad)
            {
                SLog.d(TAG, "Ad loaded: " + spotId);
                // Each event gets its own freshly built attribute map, since getEventAttributes
                // creates a new one per call.
                sendSpotEvent("spot_change", getEventAttributes());
                sendSpotEvent("spot_viewable", getEventAttributes());
                if (userDelegate != null)
                    userDelegate.onLoaded(ad);
                
                // The user delegate sees each event before the inherited AdDelegate handling runs.
                super.onLoaded(ad);
            }

            @Override
            public void onDefaultLoaded(AbstractAd ad)
            {
                SLog.d(TAG, "Default Ad loaded: " + spotId);
                // Sent with null params, so this event carries no spot, task or creative ids.
                sendSpotEvent("spot_default_delivered", null);
                if (userDelegate != null)
                    userDelegate.onDefaultLoaded(ad);
                
                super.onDefaultLoaded(ad);
            }

            @Override
            public void onLoadFailed(AbstractAd ad, int errorCode, String description, String failingUrl)
            {
                SLog.d(TAG, "Ad Load failed: " + spotId);
                // Marks the load as failed so later clicks on this ad are not reported as
                // spot_clicked.
                loadFailed = true;
                
                Map<String, String> eventAttributes = getEventAttributes();
                // Codes 1, 2 and 3 paired with the TagProcessResult names produced by
                // processAdHTML get readable text; anything else is reported as "code:
                // description", or just the code when the description is empty.
                if (errorCode == 1 
                        && description != null 
                        && description.equals("noHtmlContent"))
                {
                    eventAttributes.put("errorCode", "No HTML content");
                }
                else if (errorCode == 2 
                        && description != null 
                        && description.equals("noExpectedTags"))
                {
                    eventAttributes.put("errorCode", "no creative_id and/or task_id");
                }
                else if (errorCode == 3 
                        && description != null 
                        && description.equals("contentParseFailure"))
                {
                    eventAttributes.put("errorCode", "Html contains invalid tags");
                }
                else
                {
                    String errCode;
                    if (description != null && !description.isEmpty())
                    {
                        // For example, code 4 with description "timeout" gives "4: timeout".
                        errCode = errorCode + ": " + description;
                    }
                    else
                    {
                        // For example, code 5 with a null or empty description gives "5".
                        errCode = "" + errorCode;
                    }
                    eventAttributes.put("errorCode", errCode);
                }
                
                sendSpotEvent("spot_failed", eventAttributes);
                if (userDelegate != null)
                    userDelegate.onLoadFailed(ad, errorCode, description, failingUrl);
                
                super.onLoadFailed(ad, errorCode, description, failingUrl);
            }

            @Override
            public boolean willClose(AbstractAd ad)
            {
                // The user delegate is asked only when the inherited check allows the close. It
                // can veto the close but cannot override a refusal; the same pattern holds for
                // willBeginAction, willExpand and willResize.
                boolean result = super.willClose(ad);
                if (userDelegate != null && result == true)
                    result = userDelegate.willClose(ad);
                return result;
            }

            @Override
            public void onClosed(AbstractAd ad)
            {
                if (userDelegate != null)
                    userDelegate.onClosed(ad);
                
                super.onClosed(ad);
            }

            @Override
            public boolean willBeginAction(AbstractAd ad, String url)
            {
                if (!loadFailed)
                {
                    // A new map each time, so adding "uri" affects only this event.
                    Map<String, String> attrs = getEventAttributes();
                    attrs.put("uri", url);
                    sendSpotEvent("spot_clicked", attrs);
                }
                
                boolean result = super.willBeginAction(ad, url);
                if (userDelegate != null && result == true)
                    result = userDelegate.willBeginAction(ad, url);
                return result;
            }

            @Override
            public void onActionFinished(AbstractAd ad)
            {
                if (userDelegate != null)
                    userDelegate.onActionFinished(ad);
                
                super.onActionFinished(ad);
            }

            @Override
            public boolean willExpand(AbstractAd ad, String url)
            {
                boolean result = super.willExpand(ad, url);
                if (userDelegate != null && result == true)
                    result = userDelegate.willExpand(ad, url);
                return result;
            }

            @Override
            public void onExpandFinished(AbstractAd ad)
            {
                if (userDelegate != null)
                    userDelegate.onExpandFinished(ad);
                
                super.onExpandFinished(ad);
            }

            @Override
            public boolean willResize(AbstractAd ad, Rect rect)
            {
                boolean result = super.willResize(ad, rect);
                if (userDelegate != null && result == true)
                    result = userDelegate.willResize(ad, rect);
                return result;
            }

            @Override
            public void onResizeFinished(AbstractAd ad)
            {
                if (userDelegate != null)
                     userDelegate.onResizeFinished(ad);
                
                super.onResizeFinished(ad);
            }
        };
        
        // Calls the superclass directly because this class's setDelegate override only stores the
        // user delegate.
        super.setDelegate(interceptDelegate);
    }
    
    /**
     * Stores the user's delegate to receive forwarded callbacks, leaving interceptDelegate in
     * place; passing null stops the forwarding.
     */
    @Override
    public void setDelegate(AdDelegate delegate)
    {
        userDelegate = delegate;
    }

    public void load(String spotId, Map<String, String> attributes)
    {
        SLog.api("SASCollectorAd.load", spotId, attributes);
        
        // Cleared before the initialization check, so it is reset even when the load is refused.
        loadFailed = false;
        
        if (SASCollector.getInstance().isInitialized())
        {
            this.spotId = spotId;
            // A copy, so encoding the values leaves the caller's map as it was.
            this.tags = attributes == null ? null : new HashMap<>(attributes);
            // Cleared so that spot_requested and later events carry empty task and creative ids,
            // and no rec_group, until processAdHTML fills them in.
            this.creativeId = null;
            this.taskId = null;
            this.recGroup = null;
            
            sendSpotEvent("spot_requested", getEventAttributes());
            
            // The task gets this view as its ResultHandler, so handleResult or handleError is
            // called back with the outcome.
            InternalSingleton.get().getCommonExecutor().execute(new AdRequestRedirectTask(
                    this.spotId,
                    this), true);
        }
        else
        {
            // Nothing else changes here; the previous spot, tags and ids are kept.
            SLog.w(TAG, "SASCollector is not initialized, unable to load spot.");
        }
    }

    /**
     * The string from the redirect task becomes the first AdRequest argument. A null or blank
     * result is reported as a load failure with code 0 and no request is made.
     */
    @Override
    public void handleResult(String result)
    {
        SLog.d(TAG, "Loading ad redirect: " + result);
        if (result == null || result.trim().length() == 0)
        {
            delegate.get().onLoadFailed(this, 0, "Invalid Ad Redirect.", null);
            return;
        }
        
        try
        {
            // Values are replaced in this load's own copy of the caller's map.
            if (tags != null)
            {
                for (Map.Entry<String, String> entry : tags.entrySet())
                {
                    // Tag values are sent Base64 encoded, with '/' and '+' replaced by URL-safe characters.
                    String encoded = Base64.encodeToString(entry.getValue().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    encoded = encoded.replace('/', '-');
                    encoded = encoded.replace('+', '.');
                    
                    // put on an existing key only replaces the value, with no structural change,
                    // so the entrySet iteration continues safely.
                    tags.put(entry.getKey(), encoded);
                }
            }
            
            final AdRequest req = new AdRequest(result, tags);
            // load(req) is posted to the UI thread through the parent activity, and any exception
            // it throws is routed to handleError.
            getParentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        load(req);
                    }
                    catch (Exception e)
                    {
                        handleError(new MidtierServicesException(e));
                    }
                }
            });
        }
        catch (IOException e)
        {
            // Covers an IOException thrown while building the request, before anything is posted
            // to the UI thread.
            handleError(new MidtierServicesException(e));
        }
    }

    @Override
    public void handleError(MidtierServicesException exception)
    {
        // Passes this view and TAG to the inherited three-argument handleError.
        handleError(exception, this, TAG);
    }
    
    private void sendSpotEvent(String eventType, Map<String, String> params)
    {
        // Every spot event goes through SASCollector's addAppEvent; params is null for
        // spot_default_delivered.
        SASCollector.getInstance().addAppEvent(eventType, params);
    }
    
    /**
     * Both flags start true, so this returns true until a visibility change says otherwise.
     */
    public boolean isFullyVisible()
    {
        return isAdVisible && isAdWindowVisible;
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE counts; INVISIBLE and GONE both clear the flag.
        isAdWindowVisible = (visibility == VISIBLE);
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        isAdVisible = (visibility == VISIBLE);
    }

    /**
     * Returns noHtmlContent for null or empty HTML. It returns noExpectedTags unless both
     * creativeId and taskId end up non-empty, and success otherwise; recGroup is optional. When
     * several data tags carry the same attribute, the last one wins.
     */
    @Override
    protected TagProcessResult processAdHTML(String htmlContent)
    {
        SLog.d(TAG, "Processing Ad content: %s", htmlContent);
        if (htmlContent == null || htmlContent.isEmpty())
        {
            return TagProcessResult.noHtmlContent;
        }
        
        DataTagParser parser = new DataTagParser();
        List<DataTagParser.DataTag> dataTags = parser.parse(htmlContent);
        for (DataTagParser.DataTag dataTag : dataTags)
        {
            for (Map.Entry<String, String> e : dataTag.attributes.entrySet())
            {
                SLog.d(TAG, "Data tag attribute: " + e.getKey() + "=" + e.getValue());
            }
            
            // Keys keep the "data-" prefix and are lowercased by DataTagParser, so data-creativeId
            // in the HTML matches here.
            String val = dataTag.attributes.get("data-creativeid");
            if (val != null)
                creativeId = val;
            
            val = dataTag.attributes.get("data-taskid");
            if (val != null)
                taskId = val;
            
            val = dataTag.attributes.get("data-recgroup");
            if (val != null)
                recGroup = val;
        }

        getEventAttributes();
        if (creativeId == null
                || creativeId.isEmpty()
                || taskId == null
                || taskId.isEmpty())
        {
            return TagProcessResult.noExpectedTags;
        }

        // Cleared on success so clicks on this ad are reported again.
        loadFailed = false;
        return TagProcessResult.success;
    }
    
    /**
     * Builds a new map on every call, so callers can add errorCode or uri without affecting other
     * events. Null ids become empty strings, and rec_group appears only when non-empty. For
     * example, with spotId "s1" and nothing loaded the map is {spot_id=s1, task_id=,
     * creative_id=}.
     */
    private Map<String, String> getEventAttributes()
    {
        Map<String, String> attributes = new HashMap<String, String>(3);
        attributes.put("spot_id", Objects.toString(spotId, ""));
        attributes.put("task_id", Objects.toString(taskId, ""));
        attributes.put("creative_id", Objects.toString(creativeId, ""));
        if (recGroup != null && !recGroup.isEmpty())
            attributes.put("rec_group", recGroup);
        
        return attributes;
    }
}
