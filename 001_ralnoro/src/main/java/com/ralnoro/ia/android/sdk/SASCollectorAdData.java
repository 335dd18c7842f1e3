/*
 * Loads the content of a marketing spot and records spot events. loadSpotData first checks that
 * the collector is initialized and logs a spot_requested event. It then resolves a redirect URL on
 * the shared executor, adds the caller's attributes to that URL, and fetches the page on a new
 * thread. The listener sorts the result into a failure, a default delivery or real content. For
 * real content it collects the ids from data tags, caches them under the spot id, strips the tags
 * and passes the rest to the callback. The register methods report viewable and clicked events
 * using ids the caller supplies or ids cached by an earlier load.
 */
package com.ralnoro.ia.android.sdk;

import android.util.Base64;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.ads.DataTagParser;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.tasks.AdRequestRedirectTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SASCollectorAdData {
    private static final String TAG_LOAD_SPOT_DATA = "loadSpotData";

    /**
     * Returns at once and reports the outcome later through failure, noData or data. The one
     * exception is an uninitialized collector, where failure is called right away, on the calling
     * thread, with code 0.
     */
    public void loadSpotData(final String spotId, final Map<String, String> attributes, final SASCollector.SpotDataCallbackBase callback) {
        if (!SASCollector.getInstance().isInitialized()) {
            callback.failure(spotId, 0, "SASCollector is not initialized");
            return;
        }

        // Pending tasks hold only this weak reference, so they do not keep the caller's callback
        // alive. If the callback is collected before a result arrives, the outcome is only logged.
        final WeakReference<SASCollector.SpotDataCallbackBase> callback_ref = new WeakReference<>(callback);

        final ContentLoadingTask.ContentLoadingListener listener = new ContentLoadingTask.ContentLoadingListener() {

            @Override
            public void loadComplete(String pageContent, String errorMessage) {
                // A non-empty error message wins even when page content is also present.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    Map<String, String> evtAttributes = getSpotEventAttributes(spotId, null, null, null);
                    evtAttributes.put("errorCode", errorMessage);
                    SASCollector.getInstance().addAppEvent("spot_failed", evtAttributes);
                    SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                    if (cb != null) {
                        cb.failure(spotId, 0, errorMessage);
                    } else {
                        SLog.w(TAG_LOAD_SPOT_DATA, "SpotDataCallback reference is no longer valid.");
                    }
                } else if (pageContent != null && (pageContent.contains("/FCID=-") || pageContent.contains("/FCID=0"))) {
                    SASCollector.getInstance().addAppEvent("spot_default_delivered", getSpotEventAttributes(spotId, null, null, null));
                    SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                    if (cb != null) {
                        cb.noData(spotId);
                    } else {
                        SLog.w(TAG_LOAD_SPOT_DATA, "SpotDataCallback reference is no longer valid.");
                    }
                } else {
                    if (pageContent != null && !pageContent.isEmpty()) {
                        SLog.d(TAG_LOAD_SPOT_DATA, "Spot content: " + pageContent);

                        DataTagParser parser = new DataTagParser();
                        List<DataTagParser.DataTag> dataTags = parser.parse(pageContent);

                        String creativeId = null;
                        String taskId = null;
                        String recGroup = null;

                        // When several tags carry the same attribute, the last non-null value
                        // wins. For example, a tag with data-creativeid=a followed by one with
                        // data-creativeid=b gives b.
                        for (DataTagParser.DataTag dataTag: dataTags) {
                            for (Map.Entry<String, String> entry : dataTag.getAttributes().entrySet()) {
                                SLog.d(TAG_LOAD_SPOT_DATA, "Data tag attribute: " + entry.getKey() + "=" + entry.getValue());
                            }

                            String val;
                            val = dataTag.getAttributes().get("data-creativeid");
                            if (val != null) creativeId = val;

                            val = dataTag.getAttributes().get("data-taskid");
                            if (val != null) taskId = val;

                            val = dataTag.getAttributes().get("data-recgroup");
                            if (val != null) recGroup = val;
                        }

                        // Both ids must be non-empty before anything is cached, while recGroup may
                        // be null. A spot that is not cached cannot later be registered with only
                        // its spot id.
                        if (creativeId != null && !creativeId.isEmpty() && taskId != null && !taskId.isEmpty()) {
                            SpotData spotData = new SpotData(spotId, taskId, creativeId, recGroup);
                            InternalSingleton.get().addSpotDataToCache(spotId, spotData);
                        } else {
                            SLog.d(TAG_LOAD_SPOT_DATA, "No creative id or task id");
                        }

                        // The callback receives the content with the data tags removed, while the
                        // ids reach it only as separate arguments.
                        String newPageContent = removeDataTagsFromPageContent(pageContent);

                        // spot_change is logged even when no ids were found, and the missing ids
                        // become empty strings.
                        InternalSingleton.get().addAppEvent("spot_change", getSpotEventAttributes(spotId, taskId, creativeId, recGroup));

                        SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                        if (cb != null) {
                            // A plain SpotDataCallback gets only the content.
                            // SpotDataCallbackWithIds gets the ids too, with "" in place of null.
                            // Any other subtype of the base callback is not called here.
                            if (cb instanceof SASCollector.SpotDataCallback) {
                                SASCollector.SpotDataCallback callbackWithoutIds = ((SASCollector.SpotDataCallback) cb);
                                callbackWithoutIds.data(spotId, newPageContent);
                            } else if (cb instanceof SASCollector.SpotDataCallbackWithIds){
                                SASCollector.SpotDataCallbackWithIds callbackWithIds = ((SASCollector.SpotDataCallbackWithIds) cb);
                                callbackWithIds.data(spotId, newPageContent, creativeId == null ? "" : creativeId, taskId == null ? "" : taskId, recGroup == null ? "" : recGroup);
                            }
                        } else {
                            SLog.w(TAG_LOAD_SPOT_DATA, "SpotDataCallback reference is no longer valid.");
                        }

                    } else {
                        // Empty content with no error is logged as spot_failed, yet the caller is
                        // told noData instead of failure.
                        Map<String, String> evtAttributes = getSpotEventAttributes(spotId, null, null, null);
                        evtAttributes.put("errorCode", "No content");
                        SASCollector.getInstance().addAppEvent("spot_failed", evtAttributes);
                        SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                        if (cb != null) {
                            cb.noData(spotId);
                        } else {
                            SLog.w(TAG_LOAD_SPOT_DATA, "SpotDataCallback reference is no longer valid.");
                        }
                    }
                }
            }
        };

        // The empty strings produce the same attributes as nulls, because getSpotEventAttributes
        // maps null to "".
        InternalSingleton.get().addAppEvent("spot_requested", getSpotEventAttributes(spotId, "", "", ""));

        InternalSingleton.get().getCommonExecutor().execute(new AdRequestRedirectTask(spotId, new AdRequestRedirectTask.ResultHandler() {

            @Override
            public void handleResult(String result) {
                if (result != null && !result.trim().isEmpty()) {

                    // The spot's attributes are appended to the redirect URL as encoded path
                    // segments.
                    String url = composeIAUrl(result, attributes);

                    ContentLoadingTask contentTask = new ContentLoadingTask(url, "", true, listener);
                    // Each content load runs on its own new thread rather than on the common
                    // executor.
                    Thread t = new Thread(contentTask);
                    t.start();
                } else {
                    // A null or blank redirect fails with code 0 and, unlike the other failures,
                    // logs no spot_failed event.
                    SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                    if (cb != null) {
                        cb.failure(spotId, 0, "Invalid Ad Redirect.");
                    } else {
                        SLog.w(TAG_LOAD_SPOT_DATA, "SpotDataCallback reference is no longer valid.");
                    }
                }
            }

            @Override
            public void handleError(MidtierServicesException exception) {
                SLog.e(exception, TAG_LOAD_SPOT_DATA, "Error fetching ad redirect: " + exception.getLocalizedMessage());

                Map<String, String> errorAttributes = new HashMap<String, String>();
                errorAttributes.put("spot_id", spotId);
                errorAttributes.put("task_id", "");
                errorAttributes.put("creative_id", "");

                // The server's error code is passed through to the callback. Only 404 gets the
                // "Spot Not Found" message, and every other code is reported as "Unable to load
                // spot".
                int errorCode = exception.getErrorData().getCode();
                if (errorCode == 404) {
                    //Spot Not Found
                    errorAttributes.put("errorCode", "Spot Not Found");
                    InternalSingleton.get().addAppEvent("spot_failed", errorAttributes);
                    SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                    if (cb != null) {
                        cb.failure(spotId, errorCode, "Spot Not Found");
                    } else {
                        SLog.w(TAG_LOAD_SPOT_DATA, "SpotDataCallback reference is no longer valid.");
                    }
                } else {
                    errorAttributes.put("errorCode", "Unable to load spot");
                    InternalSingleton.get().addAppEvent("spot_failed", errorAttributes);
                    SASCollector.SpotDataCallbackBase cb = callback_ref.get();
                    if (cb != null) {
                        cb.failure(spotId, errorCode, "Unable to load spot");
                    }
                }
            }
        }), true);
    }

    public void registerSpotViewable(String spotId, String taskId, String creativeId) {
        registerSpotEvent("spot_viewable", spotId, taskId, creativeId, null, "registerSpotViewable");
    }

    public void registerSpotViewable(String spotId, String taskId, String creativeId, String recGroup) {
        registerSpotEvent("spot_viewable", spotId, taskId, creativeId, recGroup, "registerSpotViewable");
    }

    public void registerSpotViewable(String spotId) {
        registerSpotEvent("spot_viewable", spotId, null, null, null, "registerSpotViewable");
    }

    public void registerSpotClicked(String spotId, String taskId, String creativeId, String recGroup) {
        registerSpotEvent("spot_clicked", spotId, taskId, creativeId, recGroup, "registerSpotClicked");
    }

    public void registerSpotClicked(String spotId, String taskId, String creativeId) {
        registerSpotEvent("spot_clicked", spotId, taskId, creativeId, null, "registerSpotClicked");
    }

    public void registerSpotClicked(String spotId) {
        registerSpotEvent("spot_clicked", spotId, null, null, null, "registerSpotClicked");
    }

    /**
     * Caller-supplied ids are used only when both taskId and creativeId are non-empty, and then
     * each must parse as a UUID or nothing is recorded. Otherwise the ids come from the cache
     * filled by loadSpotData. For example, a taskId with a null creativeId is ignored and the
     * cache is used instead.
     */
    private void registerSpotEvent(String event, String spotId, String taskId, String creativeId, String recGroup, String methodName) {
        if (spotId == null || spotId.isEmpty()) {
            SLog.d(methodName, "spotId is null or empty. " + event + " is not registered.");
            return;
        }

        boolean useExternalTaskId = taskId != null && !taskId.isEmpty();
        boolean useExternalCreativeId = creativeId != null && !creativeId.isEmpty();

        if (useExternalTaskId && useExternalCreativeId) {
            if (!isUUID(taskId)) {
                SLog.d(methodName, "Task Id " + taskId + " is invalid.");
                return;
            } else if (!isUUID(creativeId)) {
                SLog.d(methodName, "Creative Id " + creativeId + " is invalid.");
                return;
            }
            // recGroup is passed exactly as given, and a null or empty value simply leaves
            // rec_group out.
            Map<String, String> eventAttributes = getSpotEventAttributes(spotId, taskId, creativeId, recGroup);
            InternalSingleton.get().addAppEvent(event, eventAttributes);
        } else {
            SpotData spotData = InternalSingleton.get().getSpotDataFromCache(spotId);
            if (spotData == null) {
                SLog.d(methodName, "Spot " + spotId + " is not found in cache. " + event + " is not registered.");
                return;
            }

            // The cached entry must hold both ids, and the same condition is applied when
            // loadSpotData stores one.
            if (spotData.taskId == null || spotData.taskId.isEmpty() || spotData.creativeId == null || spotData.creativeId.isEmpty()) {
                SLog.d(methodName, "No creative id or task id is associated with " + spotId + ". " + event + " is not registered.");
                return;
            }

            Map<String, String> eventAttributes = getSpotEventAttributes(spotId, spotData.taskId, spotData.creativeId, spotData.recGroup);
            InternalSingleton.get().addAppEvent(event, eventAttributes);
        }
    }

    /**
     * Builds event attributes in which spot_id, task_id and creative_id are always present, with
     * "" standing in for null. rec_group is added only when it is non-empty.
     */
    private static Map<String, String> getSpotEventAttributes(final String _spotId, final String _taskId, final String _creativeId, final String _recGroup) {
        final Map<String, String> attributes = new HashMap<>(3);

        attributes.put("spot_id", Objects.toString(_spotId, ""));
        attributes.put("task_id", Objects.toString(_taskId, ""));
        attributes.put("creative_id", Objects.toString(_creativeId, ""));

        if (_recGroup != null && !_recGroup.isEmpty()) {
            attributes.put("rec_group", _recGroup);
        }

        return attributes;
    }

    /**
     * Cuts everything from the first "<data data-" through the end of the last "</data>",
     * including any text between separate tags. For example, "A<data data-x=1></data>B<data
     * data-y=2></data>C" becomes "AC". The 7 is the length of "</data>".
     */
    private static String removeDataTagsFromPageContent(String pageContent) {
        if (pageContent == null || pageContent.isEmpty()) {
            return pageContent;
        }

        int startIndex = pageContent.indexOf("<data data-");
        if (startIndex < 0) {
            return pageContent;
        }

        int endIndex = pageContent.lastIndexOf("</data>");
        if (endIndex < 0) {
            return pageContent;
        }

        return pageContent.substring(0, startIndex) + pageContent.substring(endIndex + 7);
    }

    /**
     * Appends each attribute as "/key=value", where the value is Base64 of its bytes in the
     * default charset, with no padding and no line breaks. Then '/' becomes '-' and '+' becomes
     * '.', so the value cannot add path separators. For example, value "hi" encodes to "aGk=", the
     * padding is dropped, and the segment is "/key=aGk". Segments follow the map's iteration
     * order. A null or empty URL yields null.
     */
    private static String composeIAUrl(String url, Map<String, String> tags) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        if (tags == null || tags.isEmpty()) {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);
        if (tags != null) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                builder.append("/").append(entry.getKey());

                String encoded = Base64.encodeToString(entry.getValue().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                encoded = encoded.replace('/', '-');
                encoded = encoded.replace('+', '.');

                builder.append("=").append(encoded);
            }
        }

        return builder.toString();
    }

    /**
     * Validity is whatever UUID.fromString accepts. The only caller here passes non-empty strings.
     */
    private boolean isUUID(String s) {
        try {
            UUID.fromString(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Holds the ids parsed from a loaded spot. It is written to the cache by loadSpotData and read
     * by registerSpotEvent, which can reach its private fields because it is a nested class.
     */
    public static class SpotData {
        private String spotId;
        private String taskId;
        private String creativeId;
        private String recGroup;

        public SpotData(String spotId, String taskId, String creativeId, String recGroup) {
            this.spotId = spotId;
            this.taskId = taskId;
            this.creativeId = creativeId;
            this.recGroup = recGroup;
        }
    }
}
