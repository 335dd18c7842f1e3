package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.status;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.HealthStatusEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.HealthStatusResponse;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Service implementation for updating current agent status.
 *
 */
@Component
public class AgentStatusService {
    private static final Logger logger = LoggerFactory.getLogger(AgentStatusService.class);
    private static Map<String,String> okStatusMap = new HashMap<>();
    static {
        okStatusMap.put("isvalid","true");
        okStatusMap.put("enabled", "true");
        okStatusMap.put("connected","true");
        okStatusMap.put("status", "UP");
    }

    @Autowired
    private Environment env;
    
    /**
     * Replaced by initStatusUpdates with a configured expiry; until then entries expire after 30
     * seconds.
     */
    private com.google.common.cache.Cache<String, JSONObject> statusCache = 
        CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build();
    private ExecutorService componentsExecutor = Executors.newCachedThreadPool();

    /**
     *  Init for current status updates - sets up cache timeout,
     */
    public void initStatusUpdates() {
        String secondsStr = env.getProperty("agent.runtime.agentStatus.cacheTimeout.seconds");
        // Clamped to 0..300 seconds with 30 as the fallback; 0 means entries expire immediately,
        // so every query reloads.
        int timeout = Helper.parseInt(secondsStr, 0, 300, 30);
        statusCache = CacheBuilder.newBuilder().expireAfterWrite(timeout, TimeUnit.SECONDS).build();
        getLogger().trace("Initialized agent status updates");
    }

    /**
     * Shutdown executor for status updates for cleanup on agent stop. 
     */
    public void stopStatusUpdates() {
        try {
            getComponentsExecutor().shutdown();
        } catch(Exception e) {
            logWarningException("Error stopping agent status updates", e);
        }

        getLogger().trace("Stopped agent status updates");
    }

    /**
     * Update status - get current status for specified components (or all components).
     * Tasks are submitted for each component in the services list and cached.
     * A time limit is set on the timeout for the tasks.  Any tasks exceeding the
     * timeout are cancelled and a status is sent for that component.
     * 
     * The timeout is configurable (default 30 seconds) and shared by all tasks; the
     * time spent waiting on each task is subtracted from the timeout for the next one.
     * 
     * @param event The current status event.
     */
    public void processStatusEvent(HealthStatusEvent event) {
        if (event == null) {
            getLogger().error("Invalid health status event");
            return;
        }

        String[] beanNames = getHealthBeanNames(event);
        Map<String,Future<JSONObject>> runMap = new HashMap<>();
        for(int idx = 0; idx < beanNames.length; idx++) {
            GetCurrentStatusTask task = new GetCurrentStatusTask(beanNames[idx]);
            Future<JSONObject> result = getComponentsExecutor().submit(task);
            runMap.put(beanNames[idx], result);
        }

        JSONObject jsonObj = new JSONObject();
        String secondsStr = env.getProperty("agent.runtime.agentStatus.queryTimeout.seconds");
        // Minimum of 1 second, unlike the cache timeout, so the first wait is never zero.
        long timeoutSeconds = Helper.parseInt(secondsStr, 1, 300, 30);
        // The loop walks a HashMap, so waiting order is not the request order; one slow early task
        // consumes budget that later tasks then lack.
        for(Entry<String,Future<JSONObject>> entry : runMap.entrySet()) {
            long startMillis = System.currentTimeMillis();
            JSONObject status = getTaskResult(entry.getValue(), timeoutSeconds);
            addJsonValue(jsonObj, entry.getKey(), status, false);
            // Example: with 30 seconds left and a 12.4 second wait, the next task gets 18 seconds.
            // Once the budget reaches 0, remaining tasks are only checked, not waited on.
            timeoutSeconds = getNextTimeout(startMillis, timeoutSeconds);
        }

        // Tasks still running after the shared budget is spent are interrupted; their entries
        // already hold the error status from getTaskResult.
        cancelRunningTasks(runMap);
        publishStatusResponse(event, jsonObj);
    }

    /**
     * Cancel any currently running tasks.
     * 
     * @param runMap Map of running tasks to cancel.
     * @return Returns true if all tasks were complete or cancelled.
     */
    public boolean cancelRunningTasks(Map<String,Future<JSONObject>> runMap) {
        boolean allComplete = true;
        for(Entry<String,Future<JSONObject>> entry : runMap.entrySet()) {
            if (entry.getValue().isDone() == false) {
                boolean taskCancelled = entry.getValue().cancel(true);
                String msg = (taskCancelled ? "Cancelled status task" : "Could not cancel status task");
                getLogger().debug(msg + ": " + entry.getKey());
                allComplete = allComplete && taskCancelled;
            } else {
                getLogger().trace("Status task completed: " + entry.getKey());
            }
        }

        return allComplete;
    }

    /**
     * Get the status result from a running task. If there's an exception, e.g. a timeout, then an
     * error status response is returned.
     * 
     * @param future The future task to wait on.
     * @param timeoutSeconds The timeout (in seconds) to wait for a task to complete.
     * @return Returns the result for task completion or an error status response if there are issues.
     */
    public JSONObject getTaskResult(Future<JSONObject> future, long timeoutSeconds) {
        JSONObject jsonObj = null;
        try {
            // A timeout, interruption or exception inside the task all fall through to the same
            // error status with code "001".
            jsonObj = future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch(Throwable t) {
            // Exceptions are logged, and an error status response is returned
            logWarningException("Could not get task result", t);
            jsonObj = getErrorStatus(Status.UNKNOWN.getCode(), "001");
        }

        return jsonObj;
    }

    /**
     * Get the current status of the bean component.
     * 
     * @param name Bean name.
     * @return Returns the status for the component.
     */
    public JSONObject getBeanStatus(String name) {
        getLogger().trace("Retrieving health status: " + name);
        JSONObject jsonObj = new JSONObject();

        try {
            // A bean that exists but is not a HealthIndicator raises ClassCastException and ends
            // up with error code "003".
            HealthIndicator hi = (HealthIndicator) getApplicationContext().getBean(name);
            Health h = hi.health();
            String status = h.getStatus().getCode();
            addJsonValue(jsonObj, "statusCode", status, true);

            boolean available = true;
            JSONObject detailsJson = new JSONObject();
            Map<String,Object> healthDetails = h.getDetails();
            for(Entry<String,Object> e : healthDetails.entrySet()) {
                // Add details to JSON and verify values
                String key = Helper.nonNullString(e.getKey()).toLowerCase();
                // A null detail value throws here and turns the whole component status into the
                // "003" error.
                String value = Helper.nonNullString(e.getValue().toString());    
                String okValue = okStatusMap.get(key);
                // Only detail keys listed in okStatusMap are reported or checked; all other health
                // details are left out of the result.
                if (okValue != null) {
                    // The component counts as available only if every listed detail matches its
                    // expected value, ignoring case; with none present it stays true.
                    available = available && value.equalsIgnoreCase(okStatusMap.get(key));
                    addJsonValue(detailsJson, e.getKey(), value, true);
                }
            }

            addJsonValue(jsonObj, "available", available, true);
            // Putting a null value removes the key in org.json, so a successful status carries no
            // errorCode.
            addJsonValue(jsonObj, "errorCode", null, false);
            addJsonValue(jsonObj, "details", detailsJson, true);

        } catch(NoSuchBeanDefinitionException nsbe) {
            // Specified component doesn't exist
            logWarningException("Invalid status bean specified: " + name, nsbe);
            jsonObj = getErrorStatus(Status.UNKNOWN.getCode(), "002");
        } catch(Throwable t) {
            // Uncaught exception - return an error status for the result
            logWarningException("Error retrieving status: " + name, t);
            jsonObj = getErrorStatus(Status.UNKNOWN.getCode(), "003");
        }

        getLogger().trace("Retrieved health status: " + name + " - " + jsonObj);
        return jsonObj;
    }

    /**
     * Add the key and value to the given json object.
     * 
     * @param jsonObj The json object to update.
     * @param key The key for the new value.
     * @param value The value for the key.
     * @param checkError Indicates if an error code should be added to the json object on failure.
     */
    public void addJsonValue(JSONObject jsonObj, String key, Object value, boolean checkError) {
        try {
            jsonObj.put(key, value);
        } catch(Exception je) {
            logWarningException("Error updating json: " + key + " - " + value + " - "  + jsonObj, je);
            // checkError is false for errorCode writes so that a failure while writing the error
            // code cannot recurse.
            if (checkError) {
                addJsonErrorValue(jsonObj);
            }
        }
    }

    /**
     * If an error occurred, add the error code if not already set.
     * 
     * @param jsonObj The json object to update.
     */
    public void addJsonErrorValue(JSONObject jsonObj) {
        if (jsonObj == null) {
            getLogger().debug("JSON object is missing");
            return;
        }

        // Don't update again if already set
        String errVal = Helper.nonNullString(jsonObj.optString("errorCode"));
        // The first error code recorded wins; later failures leave it unchanged.
        if (errVal.trim().equals("") == false) {
            getLogger().debug("JSON object already contains error code: " + errVal);
            return;
        }

        // Passing false stops addJsonErrorValue from calling itself again if this put fails.
        addJsonValue(jsonObj, "errorCode", "004", false);
    }

    /**
     * Get the bean names to query for.  If not specified then default to all health indicators.
     * 
     * @param event The current status event.
     * @return Returns the bean names to query.
     */
    public String[] getHealthBeanNames(HealthStatusEvent event) {
        String[] beanNames = null;
        // With no services requested, every HealthIndicator bean in the context and its ancestors
        // is queried.
        if (!event.hasServices()) {
            beanNames = getAllHealthBeanNames();
        } else {
            JSONArray jsonArr = event.getJsonObject().optJSONArray("agentServices");
            beanNames = new String[jsonArr.length()];
            for(int idx = 0; idx < jsonArr.length(); idx++) {
                // Non-string or missing entries become empty names, which then fail the lookup
                // with error code "002".
                beanNames[idx] = jsonArr.optString(idx);
            }
        }

        return beanNames;
    }

    /**
     * Get the names of all the health indicators defined in the configuration.
     * 
     * @return String array of the names of all the health indicator beans.
     */
    public String[] getAllHealthBeanNames() {
        ApplicationContext ctx = getApplicationContext();
        return BeanFactoryUtils.beanNamesForTypeIncludingAncestors(ctx, HealthIndicator.class);
    }

    /**
     * Get the thread executor for async status queries.
     * 
     * @return Returns executor for status queries.
     */
    public ExecutorService getComponentsExecutor() {
        return componentsExecutor;
    }

    /**
     * Publish a health status response.
     * 
     * @param event The status event being answered.
     * @param jsonObj The collected component statuses.
     */
    public void publishStatusResponse(HealthStatusEvent event, JSONObject jsonObj) {
        JSONObject responseJson = new JSONObject();
        // Without a request body, the response carries no requestId or clientId.
        if (event.getJsonObject() != null) {
            String requestId = event.getJsonObject().optString("requestId");
            String clientId = event.getJsonObject().optString("clientId");
            addJsonValue(responseJson, "requestId", requestId, true);
            addJsonValue(responseJson, "clientId", clientId, true);
        }

        addJsonValue(responseJson, "agentServices", jsonObj, true);
        HealthStatusResponse response = new HealthStatusResponse();
        response.setJsonObject(responseJson);

        getLogger().debug("Publishing status: {}", response);
        // Published through the application context, where AgentStatusProcessor's listener picks
        // it up and sends it on the web socket.
        publishEvent(response);
    }

    /**
     * Publish a health status response.
     * 
     * @param response The response to publish.
     */
    public void publishEvent(HealthStatusResponse response) {
        ApplicationContext ctx = getApplicationContext();
        ctx.publishEvent(response);
    }

    /**
     * Get the application context being processed.
     * 
     * @return Returns the current application context instance.
     */
    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    /**
     * Get the logger instance.
     *
     * @return Returns the logger instance.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Helper function to create an error status json.  A standard error status is returned on error
     * which has the status code as specified, error code, status availability of false, and an
     * empty details block.
     * 
     * @param statusCode Status code for the response.
     * @param errorCode Error code to include in the response.
     * @return Returns an error status json object.
     */
    private JSONObject getErrorStatus(String statusCode, String errorCode) {
        JSONObject jsonObj = new JSONObject();
        addJsonValue(jsonObj, "statusCode", statusCode, true);
        addJsonValue(jsonObj, "available", false, true);
        addJsonValue(jsonObj, "errorCode", errorCode, false);
        JSONObject detailsJson = new JSONObject();
        addJsonValue(jsonObj, "details", detailsJson, true);
        return jsonObj;
    }

    /**
     * Get the next timeout for running tasks. The timeout is updated to account for time
     * already elapsed on the last running task.
     * 
     * @param startMillis Start clock time for last task.
     * @param lastTimeout Last timeout used.
     * @return Returns the next timeout in seconds.
     */
    private long getNextTimeout(long startMillis, long lastTimeout) {
        long diffMillis = (System.currentTimeMillis() - startMillis);
        diffMillis = Math.max(diffMillis, 0);
        // Integer division truncates before the cast, so the elapsed time is rounded down to whole
        // seconds; waits under a second cost nothing.
        double diffSec = (diffMillis / 1000);
        long timeout = (lastTimeout - Math.round(diffSec));
        // Never negative, so get() is still called with 0 and returns at once.
        return Math.max(timeout, 0);
    }

    /**
     * Logger warn helper.
     * 
     * @param msg Message to write to log.
     * @param t Throwable instance to log.
     */
    private void logWarningException(String msg, Throwable t) {
        getLogger().warn(msg + " - " + t.getMessage());
        getLogger().debug(t.getMessage(), t);
    }

    /**
     * Inner class to get status - used by executor.
     */
    public class GetCurrentStatusTask implements Callable<JSONObject> {
        private String beanName;

        /**
         * Create a new task object for processing.
         * 
         * @param beanNm Bean to retrieve status.
         */
        public GetCurrentStatusTask(String beanNm) {
            this.beanName = beanNm;
        }

        /**
         * Get the cached status, loading it if not present.
         */
        @Override
        public JSONObject call() throws Exception {
            // Concurrent requests for the same bean share one load through the cache, and a loaded
            // status is reused until it expires, including error statuses.
            return statusCache.get(this.beanName, new GetBeanStatusTask(this.beanName));
        }
    }

    /**
     * Inner class to get bean status, actual executor logic.
     */
    public class GetBeanStatusTask implements Callable<JSONObject> {
        private String beanName;

        /**
         * Create a new task object for processing.
         * 
         * @param beanNm Bean to retrieve status.
         */
        public GetBeanStatusTask(String beanNm) {
            this.beanName = beanNm;
        }

        /**
         * Get the beans status.
         */
        @Override
        public JSONObject call() throws Exception {
            return getBeanStatus(this.beanName);
        }
    }
}
