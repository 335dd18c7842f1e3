package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command;

/**
 * Represents an internal event used to start the disconnect from the Services Gateway.
 *
 */
public class DisconnectEvent extends BaseCommandEvent {
}
