package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents the health event to be sent to the Services Gateway.
 *
 */
public class HealthStatusResponse extends BaseEvent {

}
