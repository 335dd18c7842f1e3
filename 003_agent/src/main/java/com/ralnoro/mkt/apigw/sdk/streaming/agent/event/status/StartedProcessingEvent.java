package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

/**
 * Represents a Started Processing message sent to the API Gateway. This message is used to signal
 * that the AgentProcessor has started the processing loop for the events sent by the AgentInstance.
 *
 */
public class StartedProcessingEvent extends BaseStatusEvent {
  //NOTE: No fields in this event
}
