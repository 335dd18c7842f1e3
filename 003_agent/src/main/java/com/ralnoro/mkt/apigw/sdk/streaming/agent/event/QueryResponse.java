package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents the query response event to be sent to the Services Gateway.
 *
 */
public class QueryResponse extends BaseEvent {

}
