package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents a configuration event received from the API Gateway.
 *
 */
public class ConfigurationEvent extends BaseEvent {

}
