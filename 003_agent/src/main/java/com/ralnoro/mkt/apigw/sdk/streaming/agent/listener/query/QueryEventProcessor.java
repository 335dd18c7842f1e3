/*
 * Spring listener for query-side events. Query events are only traced. Stream and custom events
 * are echoed back as a QueryResponse or CustomResponse carrying the same JSON object, and Spring
 * publishes a non-null return value from a synchronous @EventListener as a new event. Start and
 * stop commands are answered at once with StartedEvent and StoppedEvent. Initialize and health
 * commands are implemented as empty methods without @EventListener, so they are not received here.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.query;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.CustomEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.CustomResponse;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.QueryEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.QueryResponse;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.StreamEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component("queryEventListener")

public class QueryEventProcessor extends BaseEventProcessor {

	private static final Logger	logger	= LoggerFactory.getLogger(QueryEventProcessor.class);

	@Async
	@EventListener
	public void handleQueryEvent(QueryEvent event) {
		getLogger().trace("handleQueryEvent received:" + event);
	}

	/**
	 * Synchronous. The returned QueryResponse is published and reaches QueryResponseProcessor.
	 */
	@EventListener
	public QueryResponse handleStreamEvent(StreamEvent event) {
		getLogger().trace("handleStreamEvent received:" + event);
		QueryResponse response = new QueryResponse();
		// Passes on the same JSON object reference, so the response shares it with the event.
		response.setJsonObject(event.getJsonObject());
		return response;
	}

	/**
	 * Each CustomEvent invokes both this method and the async variant below.
	 */
	@EventListener
	public CustomResponse handleCustomEvent(CustomEvent event) {
		getLogger().trace("handleCustomEvent received:" + event);
		CustomResponse response = new CustomResponse();
		response.setJsonObject(event.getJsonObject());
		return response;
	}

	@Async
	@EventListener
	public Future<CustomResponse> handleAsyncCustomEventWithFutureResponse(CustomEvent event) {
		getLogger().trace("handleAsyncCustomEventWithFutureResponse received:" + event);
		CustomResponse response = new CustomResponse();
		response.setJsonObject(event.getJsonObject());
		// Wraps the already built response in a completed future.
		return new AsyncResult<CustomResponse>(response);
	}

	@Override
	@EventListener
	public void handleStartEvent(StartEvent event) {
		getLogger().trace("received:" + event);
		// Reports started right away; no state is kept.
		publishStatusEvent(new StartedEvent(),getLogger());
	}
	
	@Override
	@EventListener
	public void handleStopEvent(StopEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new StoppedEvent(),getLogger());
	}

	public QueryEventProcessor() {
	}

	/**
	 * Makes the trace calls in this class's handlers log under QueryEventProcessor.
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public void handleInitializeEvent(InitializeEvent event) {
		// Not used.
		
	}
	
	@Override
	public void handleHealthEvent(HealthEvent event) {
		// Not used.
		
	}

}
