package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status;

import org.slf4j.event.Level;

/**
 * Represents a message to the Agent console from the agent instance to the
 * AgentProcessor.
 */
public class ConsoleMessageEvent extends BaseStatusEvent {
	// The message level.
	public Level level;

	// The message to send to the console.
	public String message;
}
