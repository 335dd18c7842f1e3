package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Disconnected message sent from the AgentProcessor to the AgentInstance. This message
 * is used to signal that the Websocket connection to the Services Gateway has been closed.
 *
 */
public class DisconnectedEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
