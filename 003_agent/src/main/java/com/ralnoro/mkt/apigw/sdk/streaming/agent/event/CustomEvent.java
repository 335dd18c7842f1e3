package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents the custom event received from the Services Gateway.
 *
 */
public class CustomEvent extends BaseEvent {

}
