package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents an internal event used to retrieve the initial message from the class extending AbstractAgent.
 *
 */
public class GetInitialMessage extends BaseCommandEvent {
}
