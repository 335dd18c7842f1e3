package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents the the event that caused the agent version info message to be requested.
 *
 */
public class AgentVersionInfoEvent extends BaseEvent {

}
