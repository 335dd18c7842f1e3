/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

/** What a publisher or subscriber client is told: event blocks, failures, delivery status. */
public interface clientCallbacks {

	void dfESPsubscriberCB_func(dfESPeventblock events, dfESPschema schema, Object ctx);

	void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object ctx);

	void dfESPGDpublisherCB_func(clientGDStatus status, long eventBlockID, Object ctx);
}
