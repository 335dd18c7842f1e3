package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents an internal event used to project the start phase of the agent lifecycle.
 *
 */
public class StartEvent extends BaseCommandEvent {
  // Note: This event serves merely as an indicator that the agent is expected to perform
  //       any start related tasks.
}
