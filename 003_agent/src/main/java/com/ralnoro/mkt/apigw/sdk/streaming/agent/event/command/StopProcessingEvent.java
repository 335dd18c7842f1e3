package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents the event sent for the AgentProcessor to stop processing events for the agent.
 *
 */
public class StopProcessingEvent extends BaseCommandEvent{
  //NOTE: No fields in this event
}
