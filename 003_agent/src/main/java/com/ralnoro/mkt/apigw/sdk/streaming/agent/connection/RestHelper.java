/*
 * Sends bearer-token JSON GET and POST requests and streams file downloads through a single Jetty
 * HttpClient held in a static field that every RestHelper instance shares. getHttpClient builds
 * that client the first time it is needed, applies proxy settings read from JVM system properties,
 * and starts it. stopHttpClient stops the client and clears the field, so the next request builds
 * a fresh client and reads the proxy properties again. The steps that create, start and read
 * properties are package-private methods that a subclass can override.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.connection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;

public class RestHelper {

    /**
     * Null before the first getHttpClient call and again after stopHttpClient.
     */
    static HttpClient httpClient = null;

    /**
     * Both arguments are checked before the URL is parsed, so a malformed URL fails with
     * URISyntaxException. The blocking send returns the buffered response whatever its status, so
     * the caller must check for error codes.
     */
    public ContentResponse getRequest(String restUrl, String token) throws Exception {
        if (restUrl == null) {
            throw new Exception("getRequest URL is missing");
        }
        if (token == null) {
            throw new Exception("getRequest JSON Web Token is missing");
        }
        URI uri = new URI(restUrl);
        HttpClient client = this.getHttpClient();
        Request request = client.newRequest(uri);
        return request.header(HttpHeader.CONTENT_TYPE, "application/json")
            .header(HttpHeader.AUTHORIZATION, "Bearer " + token).send();
    }

    //Used for agent download to route download through Proxy.
    public InputStream downloadAgent(String agentDownloadURL) throws Exception {
        // The send is asynchronous. get waits at most 5 seconds for the response headers and
        // throws TimeoutException if none arrive, while the body is read later through the
        // returned stream. Any status other than 200, including other 2xx codes, returns null.
        InputStreamResponseListener listener = this.getInputStreamResponseListener();
        HttpClient client = this.getHttpClient();
        Request request = client.newRequest(agentDownloadURL);
        request.send(listener);
        Response response = listener.get(5, TimeUnit.SECONDS);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            return listener.getInputStream();
        }
        return null;
    }

    /**
     * This applies the same argument checks as getRequest. The body is encoded as UTF-8, so a null
     * input throws NullPointerException at getBytes.
     */
    public ContentResponse postRequest(String restUrl, String token, String input) throws Exception {
        if (restUrl == null) {
            throw new Exception("getRequest URL is missing");
        }
        if (token == null) {
            throw new Exception("getRequest JSON Web Token is missing");
        }
        URI uri = new URI(restUrl);
        HttpClient client = this.getHttpClient();
        return client.POST(uri)
            .header(HttpHeader.CONTENT_TYPE, "application/json;charset=UTF-8")
            .header(HttpHeader.AUTHORIZATION, "Bearer " + token)
            .content(new BytesContentProvider(new byte[][]{input.getBytes(Charset.forName("UTF-8"))}),
                "application/json;charset=UTF-8")
            .send();
    }

    /**
     * If http.proxyHost is set it wins over https.proxyHost, and the chosen prefix selects the
     * port, nonProxyHosts, user, password and realm properties. For example, with only
     * https.proxyHost and https.proxyPort=3128 set, the prefix is "https" and the port is 3128.
     */
    private void processProxySettings(HttpClient httpClient) throws URISyntaxException, Exception {
        String proxyHost = this.getSystemProperty("http.proxyHost");
        String proxyProtocol = null;
        if (proxyHost != null) {
            proxyProtocol = "http";
        } else {
            proxyHost = this.getSystemProperty("https.proxyHost");
            if (proxyHost == null) {
                // no proxy configured
                return;
            } else {
                proxyProtocol = "https";
            }
        }
        ProxyConfiguration proxyConfig = httpClient.getProxyConfiguration();
        int proxyPort;
        try {
            // A missing port property passes null to parseInt, which also throws
            // NumberFormatException and so also ends up as "invalid proxy port".
            proxyPort = Integer.parseInt(this.getSystemProperty(proxyProtocol + ".proxyPort"));
        } catch (NumberFormatException e) {
            throw new Exception("invalid proxy port");
        }
        // https.proxyHost names the proxy for https requests; the proxy itself is a plain forward
        // proxy either way.
        HttpProxy proxy = new HttpProxy(new Origin.Address(proxyHost, proxyPort), false);
        // localhost:8080 is always excluded from proxying, whatever nonProxyHosts says.
        proxy.getExcludedAddresses().add("localhost:8080");
        String nonProxyHostsStr = this.getSystemProperty(proxyProtocol + ".nonProxyHosts");
        if (nonProxyHostsStr != null && !nonProxyHostsStr.isEmpty()) {
            // The list is split on "|", and each entry is added as an excluded address exactly as
            // written.
            String[] nonProxyHosts = nonProxyHostsStr.split("\\|");
            for (int i = 0; i < nonProxyHosts.length; ++i) {
                proxy.getExcludedAddresses().add(nonProxyHosts[i]);
            }
        }
        proxyConfig.getProxies().add(proxy);

        String proxyUser = this.getSystemProperty(proxyProtocol + ".proxyUser");
        // Credentials are set up only when a user is given. In that case both password and realm
        // are required, or setup throws and getHttpClient keeps no client.
        if (proxyUser != null) {
            String proxyPassword = this.getSystemProperty(proxyProtocol + ".proxyPassword");
            if (proxyPassword == null) {
                throw new Exception("invalid proxy password");
            }
            String proxyRealm = this.getSystemProperty(proxyProtocol + ".proxyRealm");
            if (proxyRealm == null) {
                throw new Exception("invalid proxy realm");
            }
            AuthenticationStore auth = httpClient.getAuthenticationStore();
            URI proxyURI = new URI("http://" + proxyHost + ":" + proxyPort);
            // Both Basic and Digest are registered for the same proxy URI, so either challenge
            // scheme can be answered.
            auth.addAuthentication(new BasicAuthentication(proxyURI, proxyRealm, proxyUser, proxyPassword));
            auth.addAuthentication(new DigestAuthentication(proxyURI, proxyRealm, proxyUser, proxyPassword));
        }
    }

    /**
     * A failure in proxy setup or in start propagates to the caller and leaves the static field
     * null.
     */
    HttpClient getHttpClient() throws Exception {
        if (httpClient == null) {
            HttpClient client = this.createHttpClient();
            this.processProxySettings(client);
            this.startHttpClient(client);
            // Kept only once started, so a failed setup is tried again on the next call.
            httpClient = client;
        }
        return httpClient;
    }

    HttpClient createHttpClient() {
        return new HttpClient();
    }

    void startHttpClient(HttpClient client) throws Exception {
        client.start();
    }

    String getSystemProperty(String property) {
        return System.getProperty(property);
    }

    /**
     * Clearing the field makes the next getHttpClient build a new client, because a stopped one is
     * never reused.
     */
    public void stopHttpClient() throws Exception {
        if (httpClient != null) {
            httpClient.stop();
            httpClient = null;
        }
    }

    /**
     * Returns a new listener on each call, since each listener follows one response.
     */
    public InputStreamResponseListener getInputStreamResponseListener() {
        return new InputStreamResponseListener();
    }
}
