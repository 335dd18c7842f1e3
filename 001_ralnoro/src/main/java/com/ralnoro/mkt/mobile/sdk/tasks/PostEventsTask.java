package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.List;

/**
 * A Runnable that posts a batch of events to the server and tells the handler how it went.
 */
public class PostEventsTask extends BaseSASCollectorTask {

	/** Told of the outcome of a post. */
	public interface ResultHandler {
		void handleSuccess(List<MobileEvent> successfulEvents);

		void handleFailure(List<MobileEvent> failedEvents, Exception exception);
	}

	private final ResultHandler handler;
	private final List<MobileEvent> events;

	public PostEventsTask(ResultHandler handler, List<MobileEvent> events) {
		super();
		this.handler = handler;
		this.events = events;
	}

	@Override
	public void run() {
		// A new service object for each run.
		MidtierServices midTierBridge = MidtierServicesFactory.newMidtierServices();
		try {
			EventList eventList = new EventList();
			eventList.addAll(events);
			midTierBridge.postEvents(eventList);
			// Called inside the try, so if handleSuccess throws, handleFailure is then called for
			// the same events.
			handler.handleSuccess(events);
		} catch (Exception e) {
			// Any failure, a server error included, hands back the whole batch; nothing is
			// reported per event.
			handler.handleFailure(events, e);
		}
	}
}
