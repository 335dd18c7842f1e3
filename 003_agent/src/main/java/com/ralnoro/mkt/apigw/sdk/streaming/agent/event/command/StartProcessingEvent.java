package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents the event sent for the AgentProcessor to start processing events for the agent.
 *
 */
public class StartProcessingEvent extends BaseCommandEvent{
  //NOTE: No fields in this event
}
