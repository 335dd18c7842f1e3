package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.ArrayList;

/**
 * A batch of events, broken out so we can Gson into them.
 */
@VersionedAPIData(contentType = "application/vnd.sas.tag.event.version2+json")
@SuppressWarnings("serial")
public class EventList extends ArrayList<MobileEvent> {
	
}
