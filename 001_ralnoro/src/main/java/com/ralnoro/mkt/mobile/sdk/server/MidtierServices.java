/*
 * Sends the SDK's REST calls to the tag server configured on the collector, and keeps the server's
 * cookies in the Android CookieManager between calls. Each public method builds a Uri from the tag
 * server plus path segments such as the tenant, device and application ids, then hands it to
 * executeHttp for one attempt or to executeHttpWithRetries for an immediate attempt followed by
 * one retry per configured delay. Both executors serialize the request object to JSON, send the
 * stored cookies, and read the status code. When a Set-Cookie value carries the session cookie,
 * they copy its session id and timeouts into the shared SessionData. A 2xx result is parsed into
 * the requested type, a 422 shuts the collector down, and any other outcome becomes a
 * MidtierServicesException carrying the status code. Both executors are synchronized on the
 * singleton, so requests through either one run one at a time.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import android.net.Uri;
import android.webkit.CookieManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.domain.TokenData;
import com.ralnoro.mkt.mobile.sdk.domain.VersionedAPIData;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * This class implements the RESTful web services into SAS MMS by
 * relying upon HttpURLConnection.
 */
public class MidtierServices {

    private static final String TAG = MidtierServices.class.getSimpleName();

    // Constants for REST endpoints
    private static final String REST_ENDPOINT_EVENTS = "e";
    private static final String REST_ENDPOINT_GEOFENCES = "geofences";
    private static final String REST_ENDPOINT_SPOT = "spots";
    private static final String REST_ENDPOINT_PUSH_TOKEN = "tokens";
    private static final String REST_ENDPOINT_DEVICES = "device";

    // Constants for parameters of REST endpoints
    private static final String REST_ENDPOINT_PARAM_LATITUDE = "latitude";
    private static final String REST_ENDPOINT_PARAM_LONGITUDE = "longitude";

    // Constants for HTTP headers
    private static final String HTTP_HEADER_COOKIE = "Cookie";
    private static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HTTP_HEADER_ACCEPT = "Accept";
    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final String HTTP_HEADER_DATE = "Date";

    /**
     * Name of the session cookie. Its presence in a cookie string is what hasSession tests for.
     * Its value is split on dots into a session id, an idle timeout in minutes and a maximum
     * session length in minutes.
     */
    private static final String COOKIE_SI_M_SID = "_SI_M_SID";

    private static final String HTTP_DEFAULT_CONTENT_TYPE = "application/json";
    /**
     * Sent as the User-Agent header on every request from both executors.
     */
    private static final String HTTP_USER_AGENT = "SASCollector/Android/1.88.0";

    /**
     * Enumeration of HTTP methods that are used to call the HTTP client.
     *
     */
    private enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * One JSON handler, created in the constructor, serializes request bodies and parses response
     * bodies for every call.
     */
    private JsonHandler jsonHandler;

    /**
     * Created lazily by get() and then reused for every later call.
     */
    private static MidtierServices instance;

    /**
     * Formats the Date header as day name, day, month, year, time and zone, using the formatter's
     * default locale and time zone. It is only used inside the two synchronized executors, so one
     * instance is shared by every request.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");

    /**
     * Static method to get singleton instance for this class.
     *
     * @return the singleton instance.
     */
    public static MidtierServices get() {
        // The first call creates the instance, and each later call returns that same object.
        if (instance == null) {
            instance = new MidtierServices();
        }

        return instance;
    }

    static void inject(MidtierServices instance) { }

    /**
     * Package-private so that code outside the package obtains the instance through get().
     */
    MidtierServices() {
        jsonHandler = new JsonHandler();
    }

    /**
     * Reports whether CookieManager holds a session cookie for the bare tag server URI, which
     * getUriBuilder returns when no segments are given. When no cookie string is stored the result
     * is false; otherwise it is a plain substring test for the session cookie name.
     */
    public boolean hasSession() throws MidtierServicesException {
        String url = getUriBuilder().toString();

        SLog.d(TAG, "Checking for cookie for URL " + url);

        // The cookies looked up here are the ones that both executors store with setCookie after
        // each response.
        String cookie = CookieManager.getInstance().getCookie(url);

        return cookie == null ? false : cookie.contains(COOKIE_SI_M_SID);
    }

    /**
     * Check whether the server corresponding to the base server URL is reachable or not.
     *
     * @return <code>true</code> if server is reachable, or <code>false</code> otherwise.
     */
    public boolean checkConnection() throws MidtierServicesException {
        // Reachability here means only that the host name resolves through DNS; no connection to
        // the server is opened. Because getServerHost runs inside the try, a missing or malformed
        // tag server URL is also caught and reported as false rather than thrown.
        boolean isReachable = false;
        try {
            String host = getServerHost();
            SLog.d(TAG, "Resolving host " + host);
            // Resolution fails with an exception when the name cannot be looked up, for example
            // when the device is offline, and that exception leads to false.
            InetAddress addr = InetAddress.getByName(host);
            SLog.d(TAG, "Resolved to " + addr.getHostAddress());
            isReachable = true;
        }
        catch (Exception e) {
            SLog.i(TAG, "Connection unavailable: " + e.getLocalizedMessage());
            isReachable = false;
        }
        return isReachable;
    }


    /**
     * Only the host part of the base URL is taken; the scheme, port and path are dropped before
     * the DNS lookup.
     */
    private String getServerHost() throws MidtierServicesException {
        return getBaseServerURL().getHost();
    }

    /**
     * Validates the tag server setting before converting it to a URL. A null, empty or
     * all-whitespace value fails with error code -1, and an unparsable value is wrapped in a
     * MidtierServicesException.
     */
    private URL getBaseServerURL() throws MidtierServicesException {
        try {
            String tagServer = SASCollector.getInstance().getTagServer();

            // trim() makes a value made only of spaces count as empty, so it takes the -1 path
            // too.
            if (tagServer == null || tagServer.trim().length() <= 0) {
                ErrorData errorData = new ErrorData();
                errorData.setCode(-1);
                errorData.setMessage("Invalid tag server URL");
                errorData.setDetailedMessage("Invalid tag server URL (" + tagServer + ")");
                throw new MidtierServicesException(errorData);
            }

            SLog.d(TAG, "Using base server URL: " + tagServer);
            return new URL(tagServer);
        }
        catch (MalformedURLException e) {
            throw new MidtierServicesException(e);
        }
    }

    /**
     * Parses the tag server string and appends each argument as one encoded path segment, in the
     * order given. With no arguments the builder points at the tag server itself. Unlike
     * getBaseServerURL, it does no blank check on the setting.
     */
    private Uri.Builder getUriBuilder(String... append) throws MidtierServicesException {

        Uri.Builder builder = Uri.parse(SASCollector.getInstance().getTagServer()).buildUpon();
        if (append != null) {
            // appendPath encodes each segment, so an id containing a slash stays inside its own
            // segment instead of adding a level to the path.
            for (String segment : append) {
                builder.appendPath(segment);
            }
        }

        return builder;
    }

    /**
     * Post a single mobile event to the MMS server.
     *
     * @param event the mobile event.
     * @throws MidtierServicesException if error posting events to the MMS server.
     */
    public void postEvent(MobileEvent event) throws MidtierServicesException {
        // Wraps the single event in a one-element list so that it follows the same path and
        // session filling as a batch.
        EventList mobileEvents = new EventList();
        mobileEvents.add(event);
        postEvents(mobileEvents);
    }

    /**
     * Post a list of mobile events to the MMS server.
     *
     * @param events the list of mobile events.
     * @throws MidtierServicesException if error posting events to the MMS server.
     */
    public void postEvents(EventList events) throws MidtierServicesException {

        // Builds the URI tag server / e / tenant id, for example a tenant "t1" gives the path
        // ending in e/t1.
        Uri uri = getUriBuilder(REST_ENDPOINT_EVENTS, SASCollector.getInstance().getTenantID()).build();

        SessionData sessionData = InternalSingleton.get().getSessionData();

        String appId = InternalSingleton.get().getApplicationID();

        // Fills in missing values on the caller's own event objects before sending. A session id
        // or app id that StringUtil rejects is replaced by the current session id or the
        // application id, while accepted values are left untouched.
        for (MobileEvent event : events) {
            if (!StringUtil.isStringValid(event.getSessionId())) {
                event.setSessionId(sessionData.getCurrentSessionId());
            }

            if (!StringUtil.isStringValid(event.getAppId())) {
                event.setAppId(appId);
            }
        }

        // A single attempt with no response type, so a 2xx answer yields no parsed object and any
        // other status is thrown as a MidtierServicesException.
        executeHttp(HttpMethod.POST, uri, events, null);
    }

    /**
     * Send a targeting request for a spot to the MMS server.
     * <p>
     * Remote service:
     * http://<b>&lt;server&gt;</b>/spots/<b>&lt;tenantID&gt;</b>/<b>&lt;deviceID&gt;</b>/<b>&lt;appID&gt;</b>/<b>&lt;spotID&gt;</b>
     *
     * @param spotId   - spot id
     * @param deviceId - device identification
     * @param appId    - application id
     * @return {@link AdRequestRedirect}
     * @throws MidtierServicesException
     */
    public AdRequestRedirect getAdRequestRedirect(String spotId, String deviceId, String appId) throws MidtierServicesException {

        // Path segment order is tenant, device, app, spot, which matches the remote service layout
        // in the method comment.
        Uri uri = getUriBuilder(REST_ENDPOINT_SPOT, SASCollector.getInstance().getTenantID(), deviceId, appId, spotId).build();

        return executeHttp(HttpMethod.GET, uri, null, AdRequestRedirect.class);
    }

    /**
     * Send a targeting request for a spot to the MMS server, associated with the given session.
     * If <code>sessionId</code> is null, this is the same as
     * {@link MidtierServices#getAdRequestRedirect(String, String, String)}.
     *
     * @param spotId    - spot id
     * @param deviceId  - device identification
     * @param appId     - application id
     * @param sessionId - user session identifier, sent as the sessionId query parameter
     * @return {@link AdRequestRedirect}
     * @throws MidtierServicesException
     */
    public AdRequestRedirect getAdRequestRedirect(String spotId, String deviceId, String appId, String sessionId) throws MidtierServicesException {

        // A null session id sends the request without the query parameter. Any other value,
        // including an empty string, is added as sessionId.
        if (sessionId == null) {
            return getAdRequestRedirect(spotId, deviceId, appId);
        }
        else {
            // The same path as the three-argument overload, with the session id added as a query
            // string.
            Uri uri = getUriBuilder(REST_ENDPOINT_SPOT, SASCollector.getInstance().getTenantID(), deviceId, appId, spotId)
                    .appendQueryParameter("sessionId", sessionId)
                    .build();


            return executeHttp(HttpMethod.GET, uri, null, AdRequestRedirect.class);
        }
    }


    /**
     * Get Geofences. The method requires latitude and longitude of the current location.
     *
     * @return {@link GeofenceContainer}
     * @throws MidtierServicesException
     */
    public GeofenceContainer getGeofences(final double latitude, final double longitude) throws MidtierServicesException {

        // The result starts as null and is replaced either by the parsed container or, on a 404,
        // by an empty one.
        GeofenceContainer rst = null;

        // Path is geofences / tenant / application id, with the coordinates as query parameters in
        // Double.toString form, so 35.5 and -80.25 become latitude=35.5 and longitude=-80.25.
        Uri uri = getUriBuilder(REST_ENDPOINT_GEOFENCES, SASCollector.getInstance().getTenantID(),
                SASCollector.getInstance().getApplicationID())
                .appendQueryParameter(REST_ENDPOINT_PARAM_LATITUDE, Double.toString(latitude))
                .appendQueryParameter(REST_ENDPOINT_PARAM_LONGITUDE, Double.toString(longitude))
                .build();

        try {
            rst = executeHttp(HttpMethod.GET, uri, null, GeofenceContainer.class);
        }
        catch (MidtierServicesException e) {
            // Gracefully handle the case where none are registered
            if (e.getErrorData().getCode() == 404) {
                SLog.d(TAG, "No fences registered for tenant " + SASCollector.getInstance().getTenantID() + " application " +  SASCollector.getInstance().getApplicationID());
                // A 404 becomes a container holding a zero-length region array, so callers can
                // iterate without a null check. executeHttp also reports a FileNotFoundException
                // as 404, so that case ends here too.
                rst = new GeofenceContainer();
                rst.setRegions(new SimpleGeofence[0]);
            }
            else {
                // Any status other than 404 is logged and rethrown unchanged to the caller.
                SLog.d(TAG, "Exception getting geofences: " + e.getErrorData().getCode());
                throw e;
            }

        }

        return rst;
    }

    /**
     * Register a new push notification token for a device
     *
     * @param deviceId a unique device identifier
     * @param token
     * @param appId
     * @throws MidtierServicesException
     */
    public void updateToken(String deviceId, String token, String appId) throws MidtierServicesException {
        // The request body carries the device id, the prefixed token and the app id; the app id
        // appears only in the body, not in the path.
        TokenData request = new TokenData();
        request.setDeviceId(deviceId);
        // The token is prefixed with the platform name and a hyphen, so a token "abc" is sent as
        // "Android-abc".
        request.setToken(String.format("%s-%s", "Android", token));
        request.setAppId(appId);

        // PUT to tokens / tenant / device id. Attempts are spaced by the delays from
        // InternalSingleton's remote retry list, and no response body is parsed.
        executeHttpWithRetries(HttpMethod.PUT, getUriBuilder()
                .appendPath(REST_ENDPOINT_PUSH_TOKEN)
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(deviceId)
                .build(),
                request,
                InternalSingleton.get().getRemoteRetries(),
                null);
    }

    /**
     * Unregister a push notification token for a device
     *
     * @param deviceId a unique device identifier
     * @param appId
     * @throws MidtierServicesException
     */
    public void deleteToken(String appId, String deviceId) throws MidtierServicesException {
        // Note the parameter order (appId, deviceId). The path is tokens / tenant / app id /
        // device id, sent as a DELETE with no body.
        executeHttpWithRetries(HttpMethod.DELETE, getUriBuilder()
                .appendPath(REST_ENDPOINT_PUSH_TOKEN)
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(appId)
                .appendPath(deviceId)
                .build(),
                null,
                InternalSingleton.get().getRemoteRetries(),
                null);
    }

    /**
     * Detach an identity from a device
     *
     * @param deviceId a unique device identifier
     * @param crossChannel
     * @throws MidtierServicesException
     */
    public void detachIdentity(String deviceId, boolean crossChannel) throws MidtierServicesException {
        // DELETE to device / tenant / device id, with crossChannel sent as the text "true" or
        // "false".
        executeHttpWithRetries(HttpMethod.DELETE, getUriBuilder()
                .appendPath(REST_ENDPOINT_DEVICES)
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(deviceId)
                .appendQueryParameter("crossChannel", Boolean.toString(crossChannel).toLowerCase())
                .build(),
                null,
                InternalSingleton.get().getRemoteRetries(),
                null);
    }

    /**
     * Add identity to a device
     *
     * @param deviceId a unique device identifier
     * @throws MidtierServicesException
     */
    public void identity(String deviceId, IdentityData identityData) throws MidtierServicesException {
        // POSTs the identity data as the JSON body to device / tenant / device id, using the same
        // retry delays as the token calls.
        executeHttpWithRetries(HttpMethod.POST, getUriBuilder()
                .appendPath(REST_ENDPOINT_DEVICES)
                .appendPath(SASCollector.getInstance().getTenantID())
                .appendPath(deviceId)
                .build(),
                identityData,
                InternalSingleton.get().getRemoteRetries(),
                null);
    }


    /**
     * Performs one HTTP exchange. It builds the body and headers, sends the request, and stores
     * any cookies from the response whatever its status. It then returns the parsed body on a 2xx
     * or throws for every other outcome. Status-code exceptions are raised inside the try and pass
     * through the MidtierServicesException catch unchanged, while lower-level failures are
     * wrapped. The connection is closed in the finally block on every path.
     */
    private synchronized <T> T executeHttp(HttpMethod method, Uri uri, Object requestData, Class<?> responseType) throws MidtierServicesException {

        SLog.d(TAG, "Outbound request: %s %s", method.toString().toUpperCase(), uri.toString());

        HttpURLConnection httpURLConnection = null;
        String contentType = HTTP_DEFAULT_CONTENT_TYPE;
        String accept = null;
        byte[] outBuffer = null;
        int contentLength;

        try {
            // The Uri is converted to a java.net.URL; a MalformedURLException here is caught below
            // and wrapped.
            URL url = new URL(uri.toString());

            // Connections come from HttpURLConnectionFactory rather than URL.openConnection. This
            // call does not turn off redirect following, unlike executeHttpWithRetries.
            httpURLConnection = HttpURLConnectionFactory.getInstance().open(url);

            httpURLConnection.setRequestMethod(method.toString().toUpperCase());

            if (requestData != null) {
                // A VersionedAPIData annotation on the request's class replaces the default
                // application/json content type with its own value.
                VersionedAPIData versionedData = requestData.getClass().getAnnotation(VersionedAPIData.class);

                if (versionedData != null) {
                    contentType = versionedData.contentType();
                }

                // Build the request payload
                SLog.d(TAG, "JSON data for %s : %s", requestData == null ? "null" : requestData.getClass().getName(), jsonHandler.toJson(requestData));
                // The JSON is written into a byte buffer first so that Content-Length can be set
                // to the exact byte count. That count can differ from the character count when the
                // text has non-ASCII characters.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Write the string to a byte array for size of Content-Length
                OutputStreamWriter osw = new OutputStreamWriter(baos);
                jsonHandler.toJson(requestData, osw);
                osw.flush();
                outBuffer = baos.toByteArray();
                // toByteArray returns an array, so the length is the byte count; a zero length is
                // only logged and the request is still sent.
                contentLength = (outBuffer == null) ? 0 : outBuffer.length;

                SLog.d(TAG, "Content-Length: %d", contentLength);

                if (contentLength == 0) {
                    SLog.d(TAG, "Empty content");
                }

                httpURLConnection.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, Integer.toString(contentLength));
                // setDoOutput must be set before getOutputStream is used to write the body further
                // down; requests without a body skip it.
                httpURLConnection.setDoOutput(true);
            }

            if (responseType != null) {
                // The Accept header is sent only when the response type carries VersionedAPIData;
                // otherwise no Accept header is added.
                VersionedAPIData versionedData = responseType.getAnnotation(VersionedAPIData.class);

                if (versionedData != null) {
                    accept = versionedData.contentType();
                }

                httpURLConnection.setDoInput(true);
            }

            // When CookieManager refuses cookies this is only logged, and the request still goes
            // out with whatever cookies are stored.
            if(!CookieManager.getInstance().acceptCookie()){
                SLog.w(TAG, "Unable to accept session cookie.");
            }
            // Read the cookies
            String cookie = CookieManager.getInstance().getCookie(url.toString());
            // Sends the cookies CookieManager holds for this exact URL, which were saved by
            // earlier responses.
            httpURLConnection.setRequestProperty(HTTP_HEADER_COOKIE, cookie);
            httpURLConnection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, contentType);
            httpURLConnection.setRequestProperty(HTTP_HEADER_USER_AGENT, HTTP_USER_AGENT);
            // Each request gets the current time in the Date header from the shared formatter.
            httpURLConnection.setRequestProperty(HTTP_HEADER_DATE, sdf.format(new Date()));

            if (accept != null) {
                httpURLConnection.setRequestProperty(HTTP_HEADER_ACCEPT, accept);
            }

            if (outBuffer != null) {
                // The body is written before getResponseCode, which is the call that completes the
                // request and waits for the status.
                httpURLConnection.getOutputStream().write(outBuffer);
            }

            // An I/O failure while sending or reading the status surfaces here as an exception and
            // is handled by the catch blocks below.
            int responseCode = httpURLConnection.getResponseCode();

            SLog.d(TAG, "Response Code: %d", responseCode);

            // Get the cookie and store it
            Map<String, List<String>> map = httpURLConnection.getHeaderFields();

            // Scans every Set-Cookie value. For a value "_SI_M_SID=abc.30.480; Path=/", splitting
            // on ";" gives "_SI_M_SID=abc.30.480" and " Path=/". The first part splits on "=" into
            // the name and "abc.30.480", which yields session id abc, a timeout of 30 × 60000 =
            // 1,800,000 ms and a maximum of 480 × 60000 = 28,800,000 ms.
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                if (HTTP_HEADER_SET_COOKIE.equals(entry.getKey())) {
                    for (String value : entry.getValue()) {
                        if (value.indexOf(COOKIE_SI_M_SID) != -1) {
                            // Only values containing the session cookie name are parsed; every
                            // value, parsed or not, is still stored further down.
                            String[] p = value.split(";");

                            if (p != null) {
                                for (String part : p) {
                                    String[] sub = part.split("=");

                                    SLog.d(TAG, "Part %s %d", part, sub.length);

                                    if (sub != null) {
                                        // A part matches only when it splits into exactly two
                                        // pieces and the name equals the cookie name with no
                                        // spaces around it, so a value that itself contains "=" is
                                        // skipped.
                                        if (sub.length == 2 && COOKIE_SI_M_SID.equals(sub[0])) {
                                            // Session cookie value: <sessionId>.<timeout minutes>.<max session minutes>
                                            String[] subpart = sub[1].split("\\.");
                                            SLog.d(TAG, "Subpart %s %d", sub[1], subpart.length);
                                            if (subpart != null) {
                                                // Anything other than exactly three dot-separated
                                                // pieces leaves SessionData as it was, although the
                                                // cookie is still stored.
                                                if (subpart.length == 3) {
                                                    try {
                                                        SessionData sessionData = InternalSingleton.get().getSessionData();
                                                        // The session id is stored before the numbers are
                                                        // parsed, so a bad number keeps the new id but
                                                        // leaves the old timeouts.
                                                        sessionData.setCurrentSessionId(subpart[0]);

                                                        // Strips one double quote from each end of the
                                                        // timeout and maximum pieces, so "480\"" becomes
                                                        // "480" before parsing.
                                                        if (subpart[1].endsWith("\"")){
                                                            subpart[1] = subpart[1].substring(0, subpart[1].length()-1);
                                                        }
                                                        if (subpart[1].startsWith("\"")){
                                                            subpart[1] = subpart[1].substring(1);
                                                        }

                                                        if (subpart[2].endsWith("\"")){
                                                            subpart[2] = subpart[2].substring(0, subpart[2].length()-1);
                                                        }
                                                        if (subpart[2].startsWith("\"")){
                                                            subpart[2] = subpart[2].substring(1);
                                                        }

                                                        // Minutes are parsed as int, then multiplied by a
                                                        // long constant, so the product is computed in long
                                                        // milliseconds and does not overflow int.
                                                        long timeout = Integer.parseInt(subpart[1]) * 60000L;
                                                        long max = Integer.parseInt(subpart[2]) * 60000L;

                                                        SLog.d(TAG, "Timeout update session: %d max: %d", timeout, max);
                                                        // These are static fields on SessionData, so the new
                                                        // timeouts apply to every SessionData reader, not
                                                        // just the current session object.
                                                        SessionData.sessionTimeout = timeout;
                                                        SessionData.sessionMax = max;
                                                    }
                                                    catch (NumberFormatException e) {
                                                        SLog.w(TAG, "Error parsing session timeouts: " + e.getMessage());
                                                    }
                                                }
                                            }
                                            // Once the session part is handled, the remaining
                                            // attributes of this cookie value are not examined.
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Every Set-Cookie value is stored under the full request URL, including
                        // cookies other than the session one.
                        SLog.d(TAG, "Setting cookie %s %s", url.toString(), value);
                        // Save the cookie so that it's included in the next round
                        CookieManager.getInstance().setCookie(url.toString(), value);
                    }

                }
            }

            // Check for 2xx response codes (success)
            if (responseCode / 100 == 2) {
                // On success the input stream is opened and closed even when no response type was
                // asked for, and the parsed object is returned when one was.
                InputStreamReader reader = new InputStreamReader(httpURLConnection.getInputStream());

                try {
                    // Convert response back to target POJO
                    if (responseType != null) {
                        return jsonHandler.fromJson(reader, responseType);
                    }
                }
                finally {
                    reader.close();
                }
            } else  if (responseCode == 422) {
                // A 422 shuts the whole collector down before the exception is thrown, so the
                // caller gets both the shutdown and the error.
                SLog.d(TAG, "Global shutdown signaled.");
                SASCollector.getInstance().shutdown();
                throw composeException(responseCode, url);
            }
            else if (responseCode == 404) {
                // Raise an exception to the caller to allow them to recover.
                throw composeException(responseCode, url);
            }
            else {
                // Any status not handled above, such as 3xx or 5xx, is logged as an error and
                // thrown with its code.
                SLog.e(TAG, "Unexpected status code from server: " + responseCode);
                throw composeException(responseCode, url);
            }
        }
        catch (SSLException e) {
            // An SSL failure shuts the collector down as well as failing this request.
            SLog.e(TAG, "SSLException (" + e + ")in HTTPS comms: " + e.getMessage());

            SLog.fullException(TAG, "MidtierServices executeHttp SSLException", e);

            SASCollector.getInstance().shutdown();

            throw new MidtierServicesException(e);
        } catch (MalformedURLException e) {
            SLog.fullException(TAG, "MidtierServices executeHttp MalformedURLException", e);

            throw new MidtierServicesException(e);
        }
        catch (MidtierServicesException e) {
            SLog.fullException(TAG, "MidtierServices executeHttp MidtierServicesException", e);
            // Status-code exceptions raised in the try are rethrown as they are, so their codes
            // and URL reach the caller unchanged.
            throw e;
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException when the server answers not found.
            // Mapping it to code 404 lets getGeofences treat it like the explicit 404 branch.
            SLog.fullException(TAG, "MidtierServices executeHttp FileNotFoundException", e);
            MidtierServicesException except = new MidtierServicesException(e);
            except.getErrorData().setCode(404);
            throw except;
        } catch (Exception e) {
            SLog.fullException(TAG, "MidtierServices executeHttp unknown exception", e);

            throw new MidtierServicesException(e);
        } finally {
            // The connection is disconnected on every path, and an error while closing is only
            // logged so it cannot replace the real outcome.
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                }
                catch (Exception e) {
                    SLog.e(TAG, "Error closing HTTP connection: " + e.getMessage());
                    SLog.fullException(TAG, "MidtierServices executeHttp closing HTTP connection error", e);
                }
            }
        }

        // Reached after a 2xx response when no response type was requested.
        return null;
    }

    /**
     * Internal utility method to execute HTTP request, retrying after each delay in <code>retryTimes</code>
     *
     * @param method
     * @param uri
     * @param requestData
     * @param retryTimes delays in milliseconds before each retry
     * @param responseType
     * @return response of the request
     * @throws MidtierServicesException
     */
    private synchronized <T> T executeHttpWithRetries(HttpMethod method, Uri uri, Object requestData, List<Integer> retryTimes, Class<?> responseType) throws MidtierServicesException {

        SLog.d(TAG, "Outbound request: %s %s", method.toString().toUpperCase(), uri.toString());

        HttpURLConnection httpURLConnection = null;
        String contentType = HTTP_DEFAULT_CONTENT_TYPE;
        String accept = null;
        byte[] outBuffer = null;
        int contentLength;

        // The delay list gets a leading 0 so the first attempt runs at once. A retry list [1000,
        // 5000] gives [0, 1000, 5000]: three attempts, sent immediately, after one second and
        // after five more seconds.
        List<Integer> timesOfTry = new ArrayList<Integer>();
        timesOfTry.add(0);
        timesOfTry.addAll(retryTimes);

        int attempt = 1;
        int count = timesOfTry.size();
        for (; attempt <= count; attempt += 1) {
            try {

                // Each attempt waits its own delay before opening a connection. Sleeping here
                // keeps the instance lock, so other requests through either executor wait for the
                // whole retry sequence.
                int delay = timesOfTry.get(attempt - 1);
                if (delay > 0) {
                    // An interruption during the sleep falls into the general Exception catch and
                    // is retried or wrapped like any other failure.
                    Thread.sleep(delay);
                }

                URL url = new URL(uri.toString());

                httpURLConnection = HttpURLConnectionFactory.getInstance().open(url);

                String methodString = method.toString().toUpperCase();
                httpURLConnection.setRequestMethod(methodString);
                // Redirects are not followed here, so a 3xx counts as a failed attempt and is
                // retried.
                httpURLConnection.setInstanceFollowRedirects(false);

                if (requestData != null) {
                    VersionedAPIData versionedData = requestData.getClass().getAnnotation(VersionedAPIData.class);

                    if (versionedData != null) {
                        contentType = versionedData.contentType();
                    }

                    // Build the request payload
                    SLog.d(TAG, "JSON data for %s : %s", requestData == null ? "null" : requestData.getClass().getName(), jsonHandler.toJson(requestData));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Write the string to a byte array for size of Content-Length
                    OutputStreamWriter osw = new OutputStreamWriter(baos);
                    jsonHandler.toJson(requestData, osw);
                    osw.flush();
                    outBuffer = baos.toByteArray();
                    contentLength = (outBuffer == null) ? 0 : outBuffer.length;

                    SLog.d(TAG, "Content-Length: %d", contentLength);

                    if (contentLength == 0) {
                        SLog.d(TAG, "Empty content");
                    }

                    httpURLConnection.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, Integer.toString(contentLength));
                    httpURLConnection.setDoOutput(true);
                }

                if (responseType != null) {
                    VersionedAPIData versionedData = responseType.getAnnotation(VersionedAPIData.class);

                    if (versionedData != null) {
                        accept = versionedData.contentType();
                    }

                    httpURLConnection.setDoInput(true);
                }

                if(!CookieManager.getInstance().acceptCookie()){
                    SLog.w(TAG, "Unable to accept session cookie.");
                }
                // Read the cookies
                String cookie = CookieManager.getInstance().getCookie(url.toString());
                httpURLConnection.setRequestProperty(HTTP_HEADER_COOKIE, cookie);
                httpURLConnection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, contentType);
                httpURLConnection.setRequestProperty(HTTP_HEADER_USER_AGENT, HTTP_USER_AGENT);
                httpURLConnection.setRequestProperty(HTTP_HEADER_DATE, sdf.format(new Date()));

                if (accept != null) {
                    httpURLConnection.setRequestProperty(HTTP_HEADER_ACCEPT, accept);
                }

                if (outBuffer != null) {
                    httpURLConnection.getOutputStream().write(outBuffer);
                }

                int responseCode = httpURLConnection.getResponseCode();

                SLog.d(TAG, "Response Code: %d", responseCode);

                // Last attempt: return the result or fail
                if (attempt >= count) {
                    // On the last attempt every outcome returns or throws. A 2xx also stores the
                    // cookies and parses the body.
                    if (responseCode / 100 == 2) {
                        // Session cookies are processed here too, as on an earlier attempt.
                        setCookies(url, httpURLConnection);
                        // Reports the total number of attempts, which equals the retry count plus
                        // one.
                        SLog.d(TAG, "Remote request succeeded with " + count + (count > 1 ? " tries." : " try."));
                        InputStreamReader reader = new InputStreamReader(httpURLConnection.getInputStream());
                        try {
                            // Convert response back to target POJO
                            if (responseType != null) {
                                return jsonHandler.fromJson(reader, responseType);
                            }
                        } finally {
                            reader.close();
                        }
                        return null;
                    } else {
                        // The error body is read only so it can be logged; the getErrorStream call
                        // yields null when there is none, and then nothing is logged.
                        StringBuilder response = null;
                        String errorMsg = null;
                        InputStream errorStream = httpURLConnection.getErrorStream();

                        if (errorStream != null) {
                            response = new StringBuilder();
                            BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
                            String line = "";
                            while ((line = in.readLine()) != null) {
                                response.append(line);
                            }
                            in.close();
                        }

                        if (response != null) {
                            errorMsg = response.toString();
                        }

                        if (errorMsg != null) {
                            SLog.d(TAG, "Remote request failed with message " + errorMsg);
                        }

                        // A 422 on the last attempt shuts the collector down, like on earlier
                        // attempts.
                        if (responseCode == 422) {
                            SLog.d(TAG, "Global shutdown signaled.");
                            SASCollector.getInstance().shutdown();
                            throw composeException(responseCode, url);
                        }
                        else if (responseCode == 404) {
                            SLog.d(TAG, "Remote request failed with " + count
                                    + (count > 1 ? " tries." : " try. ")
                                    + "Error code is " + 404);
                            // Raise an exception to the caller to allow them to recover.
                            throw composeException(responseCode, url);
                        }
                        else {
                            SLog.d(TAG, "Remote request failed with " + count
                                    + (count > 1 ? " tries." : "try. ")
                                    + "Error code is " + responseCode);
                            throw composeException(responseCode, url);
                        }
                    }
                }
                else {
                    // A 422 on an earlier attempt shuts the collector down and throws. The
                    // MidtierServicesException catch then sees code 422 and rethrows instead of
                    // retrying.
                    if (responseCode == 422) {
                        SLog.d(TAG, "Remote request failed with errorCode " + responseCode + ". Global shutdown signaled.");
                        SASCollector.getInstance().shutdown();
                        throw composeException(responseCode, url);
                    }
                    else if (responseCode / 100 == 2) {
                        // A 2xx on an earlier attempt stores the cookies and returns, so the
                        // remaining delays are skipped.
                        setCookies(url, httpURLConnection);
                        SLog.d(TAG, "Remote request succeeded with " + attempt + (attempt > 1 ? " tries." : "try."));
                        InputStreamReader reader = new InputStreamReader(httpURLConnection.getInputStream());
                        try {
                            // Convert response back to target POJO
                            if (responseType != null) {
                                return jsonHandler.fromJson(reader, responseType);
                            }
                        } finally {
                            reader.close();
                        }
                        return null;
                    }
                    else {
                        // Any other status, including 404 and 5xx, only logs on an earlier
                        // attempt; the loop moves on to the next delay.
                        SLog.d(TAG, "Retry remote request " + attempt + (attempt > 1 ? " times." : " time."));
                    }
                }

            } catch (SSLException e) {
                // SSL failures are retried on earlier attempts; only a failure on the last attempt
                // shuts the collector down and throws.
                SLog.e(TAG, "SSLException (" + e + ")in HTTPS comms: " + e.getMessage());

                if (attempt >= count) {

                    SLog.d(TAG, "Remote request failed with " + count
                            + (count > 1 ? " tries." : " try. ")
                            + "Error is " + e.getMessage());

                    SASCollector.getInstance().shutdown();

                    throw new MidtierServicesException(e);
                }
                else {
                    SLog.d(TAG, "Retry remote request " + attempt + (attempt > 1 ? " times." : " time."));
                }

                SLog.fullException(TAG, "MidtierServices executeHttpWithRetries SSLException", e);
            } catch (MalformedURLException e) {
                // A malformed URL fails the same way on every attempt, so it is thrown only once
                // the last attempt is reached.
                if (attempt >= count) {
                    String message = e.getMessage() != null ? e.getMessage() : "MalformedURLException";
                    SLog.d(TAG, "Remote request failed with " + count + (count > 1 ? " tries." : " try. ")
                            + "Error is " + message);
                    throw new MidtierServicesException(e);
                }
                else {
                    SLog.d(TAG, "Retry remote request " + attempt + (attempt > 1 ? " times." : " time."));
                }

                SLog.fullException(TAG, "MidtierServices executeHttpWithRetries MalformedURLException", e);
            } catch (MidtierServicesException e) {
                // A 422 has shut the collector down: it ends the request on any attempt.
                if (attempt >= count || (e.getErrorData() != null && e.getErrorData().getCode() == 422)) {
                    // Thrown either on the last attempt or at once for a 422. Other
                    // MidtierServicesException cases on earlier attempts fall to the retry branch.
                    String message = e.getMessage() != null ? e.getMessage() : "MidtierServicesException";
                    SLog.d(TAG, "Remote request failed with " + count + (count > 1 ? " tries." : " try. ")
                            + "Error is " + message);
                    throw e;
                }
                else {
                    SLog.d(TAG, "Retry remote request " + attempt + (attempt > 1 ? " times." : " time."), e);
                }

                SLog.fullException(TAG, "MidtierServices executeHttpWithRetries MidtierServicesException", e);
            } catch (FileNotFoundException e) {
                // On the last attempt a FileNotFoundException is reported as code 404, matching
                // executeHttp.
                if (attempt >= count) {
                    String message = e.getMessage() != null ? e.getMessage() : "FileNotFoundException";
                    SLog.d(TAG, "Remote request failed with " + count + (count > 1 ? " tries." : " try. ")
                            + "Error is " + message);
                    MidtierServicesException except = new MidtierServicesException(e);
                    except.getErrorData().setCode(404);
                    throw except;
                }
                else {
                    SLog.d(TAG, "Retry remote request " + attempt + (attempt > 1 ? " times." : " time."));
                }

                SLog.fullException(TAG, "MidtierServices executeHttpWithRetries FileNotFoundException", e);
            } catch (Exception e) {
                // Other I/O failures and interruptions are retried until the last attempt, then
                // wrapped.
                if (attempt >= count) {
                    String message = e.getMessage() != null ? e.getMessage() : "unknown exception";
                    SLog.d(TAG, "Remote request failed with " + count + (count > 1 ? " tries." : " try. ")
                            + "Error is " + message);
                    throw new MidtierServicesException(e);
                }
                else {
                    SLog.d(TAG, "Retry remote request " + attempt + (attempt > 1 ? " times." : " time."));
                }

                SLog.fullException(TAG, "MidtierServices executeHttpWithRetries unknown exception", e);
            } finally {
                // Each attempt's connection is disconnected in this finally before the next delay
                // starts.
                if (httpURLConnection != null) {
                    try {
                        httpURLConnection.disconnect();
                    }
                    catch (Exception e) {
                        SLog.e(TAG, "Error closing HTTP connection: " + e.getMessage());
                        SLog.fullException(TAG, "MidtierServices executeHttpWithRetries closing HTTP connection error", e);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds the exception for a failing status: error data holding only the status code, plus the
     * request URL as text.
     */
    private MidtierServicesException composeException(final int errorCode, final URL url) {
        ErrorData error = new ErrorData();
        error.setCode(errorCode);
        MidtierServicesException exception = new MidtierServicesException(error);
        exception.setUrl(url.toString());
        return exception;
    }

    /**
     * Copies the response's Set-Cookie values into CookieManager and updates SessionData from the
     * session cookie. It parses the same way as the loop in executeHttp, and
     * executeHttpWithRetries calls it only after a 2xx response.
     */
    private void setCookies(final URL url, final HttpURLConnection httpURLConnection) {
        // Get the cookie and store it
        Map<String, List<String>> map = httpURLConnection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (HTTP_HEADER_SET_COOKIE.equals(entry.getKey())) {
                for (String value : entry.getValue()) {
                    // Only values naming the session cookie are split into parts; all values are
                    // saved below regardless.
                    if (value.indexOf(COOKIE_SI_M_SID) != -1) {
                        String[] p = value.split(";");

                        if (p != null) {
                            for (String part : p) {
                                String[] sub = part.split("=");

                                SLog.d(TAG, "Part %s %d", part, sub.length);

                                if (sub != null) {
                                    // For the part "_SI_M_SID=abc.30.480", the name matches and
                                    // the value splits into three dot-separated pieces.
                                    if (sub.length == 2 && COOKIE_SI_M_SID.equals(sub[0])) {
                                        // Session cookie value: <sessionId>.<timeout minutes>.<max session minutes>
                                        String[] subpart = sub[1].split("\\.");
                                        SLog.d(TAG, "Subpart %s %d", sub[1], subpart.length);
                                        if (subpart != null) {
                                            // With three pieces, the first becomes the current
                                            // session id and the other two become the timeouts;
                                            // any other count leaves SessionData unchanged.
                                            if (subpart.length == 3) {
                                                try {
                                                    SessionData sessionData = InternalSingleton.get().getSessionData();
                                                    sessionData.setCurrentSessionId(subpart[0]);

                                                    if (subpart[1].endsWith("\"")){
                                                        subpart[1] = subpart[1].substring(0, subpart[1].length()-1);
                                                    }
                                                    if (subpart[1].startsWith("\"")){
                                                        subpart[1] = subpart[1].substring(1);
                                                    }

                                                    if (subpart[2].endsWith("\"")){
                                                        subpart[2] = subpart[2].substring(0, subpart[2].length()-1);
                                                    }
                                                    if (subpart[2].startsWith("\"")){
                                                        subpart[2] = subpart[2].substring(1);
                                                    }

                                                    // With pieces "30" and "480", the timeout becomes
                                                    // 1,800,000 ms and the maximum 28,800,000 ms. A
                                                    // non-numeric piece is caught below and only logged.
                                                    long timeout = Integer.parseInt(subpart[1]) * 60000L;
                                                    long max = Integer.parseInt(subpart[2]) * 60000L;

                                                    SLog.d(TAG, "Timeout update session: %d max: %d", timeout, max);
                                                    SessionData.sessionTimeout = timeout;
                                                    SessionData.sessionMax = max;
                                                }
                                                catch (NumberFormatException e) {
                                                    SLog.w(TAG, "Error parsing session timeouts: " + e.getMessage());
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    SLog.d(TAG, "Setting cookie %s %s", url.toString(), value);
                    // Save the cookie so that it's included in the next round
                    CookieManager.getInstance().setCookie(url.toString(), value);
                }

            }
        }
    }

}
