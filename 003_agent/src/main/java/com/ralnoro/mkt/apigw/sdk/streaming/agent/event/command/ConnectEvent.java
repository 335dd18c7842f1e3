package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents an internal event used to start the Websocket connection to the Services Gateway.
 *
 */
public class ConnectEvent extends BaseCommandEvent {
  /**
   * The initial message to send to the Services Gateway once the connection has been established.
   */
  private String initialMessage = null;

  /**
   * Null until set, which means no initial message is sent after connecting.
   */
  public String getInitialMessage() {
    return this.initialMessage;
  }

  public void setInitialMessage(String initialMessage) {
    this.initialMessage = initialMessage;
  }
}
