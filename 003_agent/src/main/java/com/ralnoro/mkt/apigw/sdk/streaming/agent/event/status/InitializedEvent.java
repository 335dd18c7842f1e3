package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Initialized message sent from the AgentProcessor to the AgentInstance. This message
 * is used to signal that the Initialize lifecycle method was called.
 *
 */
public class InitializedEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
