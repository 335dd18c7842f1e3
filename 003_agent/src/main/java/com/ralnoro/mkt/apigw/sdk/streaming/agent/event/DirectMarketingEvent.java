package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

import java.util.UUID;

import org.json.JSONException;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.DirectMarketingConstants;

/**
 * Extends the base event to represent the types of events that can be sent to the
 * services gateway from the Direct Marketing Java Sample agent.
 */
public class DirectMarketingEvent extends BaseEvent {
	/*
	 * An ID used to distinguish events.
	 */
	public String ID;
	
	/**
	 * Constructor.
	 */
	public DirectMarketingEvent() {
		// A random UUID is assigned at construction, so two events with identical payloads still
		// get different IDs.
		ID = UUID.randomUUID().toString();
	}
	
	/**
	 * Returns true if this event request that a segment be executed.
	 * @return A boolean that indicates if a segment is to be executed.
	 */
	public boolean isSegmentEvent() {
		// Matching ignores case, so "Segment" and "SEGMENT" both count as segment events.
		return (DirectMarketingConstants.SEGMENT.equalsIgnoreCase(getEventType()));
	}
	
	public boolean isMetadataEvent() {
		return (DirectMarketingConstants.METADATA.equalsIgnoreCase(getEventType()));
	}
	
	public boolean isSegmentUploadEvent() {
		return (DirectMarketingConstants.SEGMENT_UPLOAD.equalsIgnoreCase(getEventType()));
	}
	
	public boolean isStoredProcessEvent() {
		return (DirectMarketingConstants.STORED_PROCESS.equalsIgnoreCase(getEventType()));
		
	}
	
	public boolean isExportEvent() {
		return (DirectMarketingConstants.EXPORT.equalsIgnoreCase(getEventType()));
		
	}
	
	public boolean isContactsUploadEvent() {
		return (DirectMarketingConstants.CONTACTS_UPLOAD.equalsIgnoreCase(getEventType()));
	}
	
	/**
	 * Parses the JSON Object and returns the event type.
	 * 
	 * @return String
	 */
	protected String getEventType() {
		// A missing payload or missing "type" key yields "unknown", so none of the is...Event
		// checks ever throws or matches.
		if (getJsonObject() == null || (!getJsonObject().has(DirectMarketingConstants.EVENT_TYPE))) {
			return DirectMarketingConstants.UNKNOWN;
		}
		try {
			// getString throws JSONException when the value can't be read as a string, so that
			// case also falls back to "unknown".
			return getJsonObject().getString(DirectMarketingConstants.EVENT_TYPE);
		} catch (JSONException e) {
			return DirectMarketingConstants.UNKNOWN;
		}
	}

}
