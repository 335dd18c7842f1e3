package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents the part of the stream's initial message that a component contributes in answer to
 * GetInitialMessage. The AgentSystemManager joins the parts into the ConnectEvent's message.
 *
 */
public class InitialMessageEvent extends BaseStatusEvent {
  /**
   * This component's part only; the ConnectEvent carries the joined message.
   */
  private String message;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
