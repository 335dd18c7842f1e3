package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Started message sent from the AgentProcessor to the AgentInstance. This message
 * is used to signal that the start lifecycle method was called.
 *
 */
public class StartedEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
