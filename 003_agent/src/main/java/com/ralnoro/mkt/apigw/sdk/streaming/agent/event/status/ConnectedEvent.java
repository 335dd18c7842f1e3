package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Connected message sent from the AgentProcessor to the AgentInstance. This message 
 * is used to signal that the AgentProcessor established a connection to the Services Gateway.
 *
 */
public class ConnectedEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
