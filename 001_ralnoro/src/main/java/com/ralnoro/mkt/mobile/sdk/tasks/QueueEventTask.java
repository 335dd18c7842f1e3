package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.MobileEventConstants;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Runnable that turns the app's events into mobile events and hands them to the offline event
 * manager, which sends them. Each cart item of an event becomes a "cart" event of its own, whose
 * cart_type is the event's key.
 */
public class QueueEventTask extends BaseSASCollectorTask {

	private final List<SASCollectorEvent> events;
	private final MobileEvent.SessionIndicator sessionIndicator;

	public QueueEventTask(List<SASCollectorEvent> events, MobileEvent.SessionIndicator sessionIndicator) {
		super();
		this.events = events;
		this.sessionIndicator = sessionIndicator;
	}

	@Override
	public void run() {
		InternalSingleton sdk = InternalSingleton.get();
		// Read once per run, so every event of the batch carries the same device and app ids.
		String deviceId = sdk.getDeviceID();
		String appId = sdk.getApplicationID();
		List<MobileEvent> mobileEvents = new ArrayList<>();
		for (SASCollectorEvent event : events) {
			mobileEvents.add(new MobileEvent(event.getEventKey(), deviceId, appId, event.getAttributes(), sessionIndicator));
			for (Map<String, String> item : event.getCartItems()) {
				// A copy, so adding cart_type leaves the caller's item unchanged. Example: an
				// event "checkout" with two items queues three events, checkout and then two
				// "cart" events with cart_type "checkout".
				Map<String, String> attributes = new HashMap<>(item);
				attributes.put(MobileEventConstants.EVT_DATA_CART_TYPE, event.getEventKey());
				mobileEvents.add(new MobileEvent(MobileEventConstants.EVT_CART, deviceId, appId, attributes, sessionIndicator));
			}
		}
		// One push for the whole list, in the order built above.
		OfflineEventManager.getInstance().push(mobileEvents);
	}
}
