package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents an internal event used to project the stop phase of the agent lifecycle.
 *
 */
public class StopEvent extends BaseCommandEvent {
  // Note: This event serves merely as an indicator that the agent is expected to perform
  //       any stop related tasks.
}
