package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents an internal event used to project the initial phase of the agent lifecycle.
 *
 */
public class InitializeEvent extends BaseCommandEvent {
  // Note: This event serves merely as an indicator that the agent is expected to perform
  //       any initialization related tasks to prepare.
}
