/*
 * Receives every QueryResponse published in the context, including those returned by
 * QueryEventProcessor's stream handler, and only traces it.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.query;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.QueryResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class QueryResponseProcessor {

	private static final Logger logger = LoggerFactory.getLogger(QueryResponseProcessor.class);

	/**
	 * Runs asynchronously when async support is enabled.
	 */
	@Async
	@EventListener
	public void handleQueryResponse(QueryResponse response) {
		getLogger().trace("received:" + response);
	}
	
	public Logger getLogger() {
		return logger;
	}
}
