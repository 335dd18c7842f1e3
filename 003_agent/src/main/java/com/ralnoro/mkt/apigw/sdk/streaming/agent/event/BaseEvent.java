package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

import org.json.JSONObject;

/**
 * Base event for events received from the API Gateway.
 *
 */
public abstract class BaseEvent {
  /**
   * Contains a JSON Object that represents the event sent from the API Gateway.
   */
  private JSONObject jsonObject;

  /**
   * Stores the reference as given, and null is accepted; subclasses that read the payload must
   * cope with it being absent.
   */
  public void setJsonObject(JSONObject jo) {
    jsonObject = jo;
  }

  public JSONObject getJsonObject() {
    return jsonObject;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // The simple class name tells subclasses apart in logs, with "null" printed when no payload is
    // set.
    String eventName = getClass().getSimpleName();
    builder.append(eventName);
    builder.append(":");
    builder.append(getJsonObject());
    return builder.toString();
  }
}
