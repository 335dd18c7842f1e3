package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Base command event to represent internal commands to use to encapsulate
 * the lifecycle of a Websocket connection to the Services Gateway.
 *
 */
public class BaseCommandEvent {
  @Override
  public String toString() {
    // Prints only the concrete class name, since command events carry no payload.
    StringBuilder builder = new StringBuilder();
    String eventName = getClass().getSimpleName();
    builder.append(eventName);

    return builder.toString();
  }
}
