package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

import java.util.UUID;

import org.slf4j.event.Level;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.DirectMarketingConstants;

/**
 * Extends the base event to represent the types of events that can be sent from
 * the services gateway to the Direct Marketing Java Sample agent.
 */
public class DirectMarketingResponse extends BaseEvent {	
	/*
	 * An ID used to distinguish events.
	 */
	public String ID;
	
	public String message;
	
	public Level level;
	
	public String type;
	
	/**
	 * Constructor.
	 */
	public DirectMarketingResponse() {
		// Each response gets a fresh random ID, independent of the request it answers.
		ID = UUID.randomUUID().toString();
		// Defaults give INFO level and the "unknown" type, so every is... check stays false until
		// type is set.
		level = Level.INFO;
		type = DirectMarketingConstants.UNKNOWN;
	}
	
	/**
	 * Returns true if the JSON payload represents the completion of executing a segment.
	 * @return A boolean indicating the completion of a segment.
	 */
	public boolean isSegmentEvent() {
		// Unlike the request event, the type comes from the public field rather than the JSON
		// payload.
		return (DirectMarketingConstants.SEGMENT.equalsIgnoreCase(type));
	}
	
	public boolean isSegmentUploadEvent() {
		return (DirectMarketingConstants.SEGMENT_UPLOAD.equalsIgnoreCase(type));
	}
	
	public boolean isMetadataEvent() {
		return (DirectMarketingConstants.METADATA.equalsIgnoreCase(type));
	}
	
	public boolean isStoredProcessEvent() {
		return (DirectMarketingConstants.STORED_PROCESS.equalsIgnoreCase(type));
	}
	public boolean isExportEvent() {
		return (DirectMarketingConstants.EXPORT.equalsIgnoreCase(type));
	}
	
	/**
	 * This method drops the "Event" suffix that the matching request method carries.
	 */
	public boolean isContactsUpload() {
		return (DirectMarketingConstants.CONTACTS_UPLOAD.equalsIgnoreCase(type));
	}

	@Override
	public String toString() {
		return "DirectMarketingResponse [ID=" + ID + ", message=" + message + ", level=" + level + ", type="
				+ type + ", getJsonObject()=" + getJsonObject() + "]";
	}
}
