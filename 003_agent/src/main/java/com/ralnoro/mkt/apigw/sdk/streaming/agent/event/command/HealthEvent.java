package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * This class is a placeholder for a health request. It has no members.
 *
 */
public class HealthEvent extends BaseCommandEvent {
  // Note: This event serves merely as an indicator that a health request was made.
}
