package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Basic Status Event class to serve as an ancestor for all Status Event types.
 *
 */
public class BaseStatusEvent {
  @Override
  public String toString() {
    // Prints only the concrete class name; subclasses with fields do not show them here.
    StringBuilder builder = new StringBuilder();
    String eventName = getClass().getSimpleName();
    builder.append(eventName);

    return builder.toString();
  }
}
