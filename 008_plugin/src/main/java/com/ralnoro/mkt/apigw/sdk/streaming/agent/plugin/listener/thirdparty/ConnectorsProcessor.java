/*
 * Plugin that relays HTTP requests arriving as events and tracks its own lifecycle for health
 * reporting. Initialize, start and stop events flip three flags, and health() maps their
 * combination to a status. A JSON event with an "attributes" entry under the
 * connector-agent-proxy-event key is parsed into AgentRoutingRequestPayload and sent to the URL
 * named in its headers or params. Each such event is handled asynchronously with its own HTTP
 * client, RestTemplate and error handler. The target's answer, a captured error response, or a 502
 * is wrapped in AgentRoutingResponsePayload and sent back through connectionManager.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.GatewayEventFactory;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.dto.AgentRoutingRequestPayload;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.dto.AgentRoutingResponsePayload;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Component(value = "ConnectorsProcessor")
public class ConnectorsProcessor extends BaseEventProcessor {

    /**
     * Name searched for the target URL, first in request headers, then in query params.
     */
    private static final String HTTP_HEADER_CI360_CONNECTOR_TARGET_URL = "ci360-connector-target-url";
    private final Logger logger = LoggerFactory.getLogger(ConnectorsProcessor.class);
    /**
     * Attribute key of the proxied payload; public, static and not final, so other code can
     * reassign it.
     */
    public static String CONNECTOR_AGENT_PROXY = "connector-agent-proxy-event";
    public static String ATTRIBUTES = "attributes";

    private ConnectionEventProcessorIf connectionManager;

    /**
     * Written only by the lifecycle handlers below and read by health(), which
     * ConnectorsProcessorHealth may call on a different thread.
     */
    private boolean initialized = false;
    private boolean started = false;
    private boolean stopped = false;

    @Autowired
    public void setConnectionManager(ConnectionEventProcessorIf connectionManager) {
        this.connectionManager = connectionManager;
    }


    @EventListener
    public void handleHealthEvent(HealthEvent event) {
        getLogger().trace("received:" + event);
        Health health = health();
        getLogger().debug(health.toString());
        publishHealthToConsole(health, getLogger());
    }

    @EventListener
    public void handleInitializeEvent(InitializeEvent event) {
        getLogger().trace("received:" + event);
        publishStatusEvent(new InitializedEvent(), getLogger());
        setInitialized(true);
    }

    /**
     * Clearing stopped lets a start after a stop bring health back to UP.
     */
    @EventListener
    public void handleStartEvent(StartEvent event) {
        getLogger().trace("received:" + event);
        publishStatusEvent(new StartedEvent(), getLogger());
        setStarted(true);
        setStopped(false);
    }

    /**
     * Afterwards health() reports STOPPED if initialization happened, and INITIALIZING if it never
     * did.
     */
    @EventListener
    public void handleStopEvent(StopEvent event) {
        getLogger().trace("received:" + event);
        publishStatusEvent(new StoppedEvent(), getLogger());
        setStopped(true);
        setStarted(false);
    }

    /**
     * Only JSONException, IOException and URISyntaxException are caught here; in those cases the
     * event is logged and no reply is sent.
     */
    @Async
    @EventListener
    public void handleEvent(JSONObject event) {
        getLogger().trace("received:{}", event);
        // Read per event, through a bean lookup on each call.
        boolean isConnectorsIntegrationEnabled = getConfigurationService().isConnectorsIntegrationEnabled();

        if(!isConnectorsIntegrationEnabled) {
            getLogger().trace("Connectors Integration not enabled.  Ignoring Connectors message");
            return;
        }
        try{
            // org.json throws JSONException when the key is absent, and the catch at the end
            // handles that.
            JSONObject attributes = event.getJSONObject(ATTRIBUTES);
            if(attributes == null) {
                return;
            }

            // isNull is true both for a missing key and for JSON null, so events for other plugins
            // return quietly.
            String payloadAsString = !attributes.isNull(CONNECTOR_AGENT_PROXY) ? attributes.getString(CONNECTOR_AGENT_PROXY) : null;

            if(payloadAsString == null) {
                return;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            // A field unknown to the payload class makes Jackson throw, by its default settings;
            // that exception is an IOException and lands in the outer catch.
            AgentRoutingRequestPayload payload = objectMapper.readValue(payloadAsString, AgentRoutingRequestPayload.class);

            CloseableHttpClient httpClient = HttpClients.custom()
                    .build();

            HttpComponentsClientHttpRequestFactory clientHttpRequestFactory
                    = new HttpComponentsClientHttpRequestFactory(httpClient);
            // 15 × 60 × 1000 = 900000 ms, so a slow target can hold this async thread for up to 15
            // minutes.
            int readTimeout = 15 * 60 * 1000;  // 15 mins
            clientHttpRequestFactory.setReadTimeout(readTimeout);

            RestTemplate template = new RestTemplate(clientHttpRequestFactory);
            // A new handler for each event, because it keeps the failed response in fields; a
            // shared one would mix responses between concurrent events.
            ResponseErrorHandler errorHandler = new ResponseErrorHandler();
            template.setErrorHandler(errorHandler);

            String urlTxt = getProxiedTargetVariable(HTTP_HEADER_CI360_CONNECTOR_TARGET_URL, payload.getHeaders(), payload.getParams());
            // The URL arrives percent-encoded; for example "%2F" becomes "/" and "+" becomes a
            // space.
            String decodedUrlTxt = URLDecoder.decode(urlTxt, StandardCharsets.UTF_8.name());
            logger.info("rawUrl={}, payload={}, method={}, decodedUrlTxt={}", urlTxt, payload.getBody(),payload.getHttpMethod(), decodedUrlTxt);

            // A malformed URL throws URISyntaxException, which the outer catch logs without
            // replying.
            URI url = new URI(decodedUrlTxt);

            AgentRoutingResponsePayload agentRoutingResponsePayload = null;
            try{
                //remove the Host header
                HttpHeaders headers = payload.getHeaders();
                // Dropped so the HTTP client derives Host from the target URL instead of
                // forwarding the host the caller originally addressed.
                if (headers.containsKey("Host")){
                  headers.remove("Host");
                }
                // The body is decoded with GatewayEventFactory.decode before sending, and the
                // reply body is encoded again below, so both directions travel in the gateway's
                // encoded form.
                ResponseEntity<String> responseEntity = template.exchange(
                        new RequestEntity(GatewayEventFactory.decode(payload.getBody()), headers, payload.getHttpMethod(), url),
                        String.class);

                logger.info("headers=" + responseEntity.getHeaders());
                logger.info("responseBody=" + responseEntity.getBody());

                String body = responseEntity.getBody();
                // Only non-error statuses reach this line, because 4xx and 5xx are thrown from the
                // error handler.
                HttpStatus statusCode = responseEntity.getStatusCode();
                agentRoutingResponsePayload = new AgentRoutingResponsePayload(payload.getRequestId(),
                  responseEntity.getHeaders(), GatewayEventFactory.encode(body), statusCode);
            } catch(Exception e) {
                logger.error("Error handling the request, inputPayload=" + payload, e);
                if (errorHandler.getResponse() == null) {
                  // the target did not answer
                  agentRoutingResponsePayload = new AgentRoutingResponsePayload(payload.getRequestId(), new HttpHeaders(),
                    GatewayEventFactory.encode(e.getMessage()), HttpStatus.BAD_GATEWAY);
                } else
                agentRoutingResponsePayload = new AgentRoutingResponsePayload(payload.getRequestId(),
                  errorHandler.getResponse().getHeaders(), GatewayEventFactory.encode(errorHandler.getBody()),
                  errorHandler.getResponse().getStatusCode());
            }
            // Each event has its own client, closed with its connections once the call is done.
            httpClient.close();

            // The reply text is the fixed prefix followed immediately by the JSON of the response
            // payload.
            String response = "CONNECTORS_AGENT_PROXY:" + objectMapper.writeValueAsString(agentRoutingResponsePayload);
            getLogger().trace("sending response:{}", response);
            connectionManager.sendMessage(response);

        } catch(JSONException | IOException | URISyntaxException e) {
            getLogger().error("Exception handling event: event=" + event, e);
        }
    }


    /**
     * Non-static inner class, so it can write through the enclosing processor's logger.
     */
    private class ResponseErrorHandler extends DefaultResponseErrorHandler {

        private ClientHttpResponse response;
        private String body;

        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            if (hasError(response)) {
                this.response = response;
                Charset charset = getCharset(response);
                charset = charset != null ? charset : Charset.defaultCharset();
                // The body is read here, using the Content-Type charset or the platform default,
                // so the catch block can relay the target's own text.
                body = IOUtils.toString(new InputStreamReader(response.getBody(), charset));

                logger.info("Error response handler: statusText={}, body={}, rawStatusCode={}",
                  response.getStatusText(), body, response.getRawStatusCode());
            }
            // For an error status the parent throws, so exchange always ends in the catch block
            // above.
            super.handleError(response);
        }

        public ClientHttpResponse getResponse(){
          return response;
        }

        public String getBody(){
          return body;
        }
    }

    /**
     * First hit wins, in this order: header with the exact name, header in lower case, param with
     * the exact name, param in lower case; for headers only the first value is taken. For the
     * lower-case constant used here, each second check repeats the first. Returns null when
     * nothing matches.
     */
    private String getProxiedTargetVariable(String variable, HttpHeaders headers, Map<String, String> params) {
        String variableLowerCase = variable.toLowerCase();
        if (headers != null) {
            if (headers.containsKey(variable)) {
                return headers.getFirst(variable);
            } else if (headers.containsKey(variableLowerCase)) {
                return headers.getFirst(variableLowerCase);
            }
        }
        if (params != null) {
            if (params.containsKey(variable)) {
                return params.get(variable);
            } else if (params.containsKey(variableLowerCase)) {
                return params.get(variableLowerCase);
            }
        }
        return null;
    }

    /**
     * The "enabled" detail is always true. The flag combinations map as follows: initialized,
     * started and not stopped gives UP; neither initialized nor started gives INITIALIZING, even
     * if stopped; initialized but not started or stopped gives STARTING; any other stopped state
     * gives STOPPED; anything left, such as started without initialization, gives DOWN.
     */
    public Health health() {

        Map<String, Object> pluginHealth = new HashMap<>();
        boolean enabled = true;
        pluginHealth.put("pluginName", this.getClass().getName());
        pluginHealth.put("enabled", enabled);

        Health.Builder builder;
        if (isInitialized() && isStarted() && !isStopped()) {
            builder = Health.up();
        } else if (!isInitialized() && !isStarted()) {
            builder = Health.status(new Status("INITIALIZING"));
        } else if (isInitialized() && !isStarted() && !isStopped()) {
            builder = Health.status(new Status("STARTING"));
        } else if (isStopped()) {
            builder = Health.status(new Status("STOPPED"));
        } else {
            builder = Health.down();
        }

        for (Map.Entry<String, Object> entry : pluginHealth.entrySet()) {
            builder = builder.withDetail(entry.getKey(), entry.getValue());
        }

        return builder.build();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Looked up by bean name on every call instead of being injected.
     */
    public ConfigurationService getConfigurationService() {
        ApplicationContext ctx = getApplicationContext();
        return (ConfigurationService)ctx.getBean("configurationService");
    }
}
