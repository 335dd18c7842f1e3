package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

import org.json.JSONObject;

/**
 * Maps an input JSON object to one of the SDK event classes.
 *
 */
public class EventFactory {
  public static BaseEvent createEvent(JSONObject jo) {
    BaseEvent event = null;
    // Keys are checked in a fixed order, so a payload holding both "event" and "query" becomes a
    // StreamEvent.
    if (jo.has("event")) {
      event = new StreamEvent();
    } else if (jo.has("query")) {
      event = new QueryEvent();
    } else if (jo.has("other")) {
      event = new CustomEvent();
    }

    // Returns null when no known key is present; callers must check for it. A null input throws
    // before this point.
    if(event != null) {
      event.setJsonObject(jo);
    }

    return event;
  }
}
