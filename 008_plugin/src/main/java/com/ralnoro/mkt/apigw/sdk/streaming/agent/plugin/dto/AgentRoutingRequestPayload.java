/*
 * A mutable holder for one proxied HTTP request: request id, tenant, target agent name, HTTP
 * method, query parameters, headers and body. ConnectorsProcessor builds it from a JSON string
 * with Jackson. It then reads the target URL from the headers or params, removes the Host header,
 * and sends the decoded body with the stored method. The two-argument-free constructor and the
 * setters are what that Jackson binding uses; the seven-argument constructor fills every field
 * except eventName in one call.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.dto;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class AgentRoutingRequestPayload {

  private String requestId;
  private Map<String, String> params;
  private HttpHeaders headers;
  private String body;
  private HttpMethod httpMethod;
  private String tenantId ;
  /**
   * Fixed value, identical to ConnectorsProcessor.CONNECTOR_AGENT_PROXY, the attribute key under
   * which the serialized payload arrives; it is returned by getEventName, so Jackson serialization
   * writes it out.
   */
  public final String eventName = "connector-agent-proxy-event";


  private String connectorAgent;

  public Map<String, String> getParams() {
    return params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  public void setHeaders(HttpHeaders headers) {
    this.headers = headers;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(HttpMethod httpMethod) {
    this.httpMethod = httpMethod;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getEventName() { return eventName; }

  public String getConnectorAgent() {
    return connectorAgent;
  }

  /**
   * Stores into connectorAgent, the same field the constructor's agent argument fills.
   */
  public void setConnectorAgent(String connectorAgentName) {
    this.connectorAgent = connectorAgentName;
  }

  public AgentRoutingRequestPayload(
    String tenantId,
    String agent,
    String requestId,
    HttpMethod method,
    Map<String, String> params,
    HttpHeaders headers, String body){

    this.tenantId = tenantId;
    this.connectorAgent = agent;
    this.requestId = requestId;
    this.params = params;
    this.headers = headers;
    this.body = body;
    this.httpMethod = method;

  }

  /**
   * Needed for Jackson readValue in ConnectorsProcessor, which creates the object empty and then
   * fills it through the setters.
   */
  public AgentRoutingRequestPayload(){
  }

  @Override
  public String toString() {
    // Prints headers and body in full; ConnectorsProcessor logs this text when a forwarded call
    // fails.
    return "AgentRoutingRequestPayload [requestId=" + requestId + ", params=" + params + ", headers="
      + headers + ", body=" + body + ", httpMethod=" + httpMethod + ", tenantId=" + tenantId +
      ", eventName=" + eventName +", connectorAgent=" + connectorAgent + "]";
  }


}
