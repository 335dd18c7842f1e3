package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Stopped Processing message sent to the API Gateway. This message is used to signal
 * that the AgentProcessor has stopped the processing loop for the events sent by the AgentInstance.
 *
 */
public class StoppedProcessingEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
