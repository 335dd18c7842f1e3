package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Stopped message sent from the AgentProcessor to the AgentInstance. This message
 * is used to signal that the stop lifecycle method was called.
 *
 */
public class StoppedEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
