package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents a query event received from the API Gateway.
 *
 */
public class QueryEvent extends BaseEvent {

}
