package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

/**
 * Represents the custom response event to be sent to the Services Gateway.
 *
 */
public class CustomResponse extends BaseEvent {

}
