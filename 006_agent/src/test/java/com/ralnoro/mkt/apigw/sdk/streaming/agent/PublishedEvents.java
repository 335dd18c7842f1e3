package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationListener;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.stereotype.Component;

/** Keeps what the agent publishes from its start on (found by the agent's component scan in tests). */
@Component
class PublishedEvents implements ApplicationListener<PayloadApplicationEvent<?>> {

	/**
	 * Static, so tests can read it without the Spring context. It is shared by every agent started
	 * in the process and never cleared here.
	 */
	static final List<Object> published = new CopyOnWriteArrayList<>();

	@Override
	public void onApplicationEvent(PayloadApplicationEvent<?> event) {
		// Only the payload is kept, not the event's source.
		published.add(event.getPayload());
	}
}
