package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.dto;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * The answer of a proxied connector request, sent back to the gateway as
 * CONNECTORS_AGENT_PROXY:&lt;json&gt;. The body is Z85(gzip) encoded by the caller.
 */
public class AgentRoutingResponsePayload {

  private final String requestId;
  private final HttpHeaders headers;
  private final String body;
  private final HttpStatus status;

  /**
   * Values are kept as given, with no null checks. Headers is the caller's object, so later
   * changes to it show through getHeaders.
   */
  public AgentRoutingResponsePayload(String requestId, HttpHeaders headers, String body, HttpStatus status) {
    this.requestId = requestId;
    this.headers = headers;
    this.body = body;
    this.status = status;
  }

  public String getRequestId() {
    return requestId;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  public String getBody() {
    return body;
  }

  public HttpStatus getStatus() {
    return status;
  }
}
