package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents a streaming event received from the API Gateway.
 *
 */
public class StreamEvent extends BaseEvent {

}
