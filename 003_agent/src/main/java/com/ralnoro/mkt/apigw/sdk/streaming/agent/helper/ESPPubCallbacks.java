/*
 * Publisher-side callbacks for the event stream processing pub/sub client, tied to one window name
 * given at construction. Only the error callback acts: it logs failures with that name. The
 * subscriber and guaranteed-delivery callbacks do nothing.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.helper;

import com.ralnoro.esp.api.pubsub.clientCallbacks;
import com.ralnoro.esp.api.pubsub.clientFailureCodes;
import com.ralnoro.esp.api.pubsub.clientFailures;
import com.ralnoro.esp.api.pubsub.clientGDStatus;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESPPubCallbacks implements clientCallbacks {

    private static final Logger logger = LoggerFactory.getLogger(ESPPubCallbacks.class);
    /**
     * Used only to label error log lines and returned by getEspWindow.
     */
    private String eventStreamProcessingWindow;

    public ESPPubCallbacks(String eventStreamProcessingWindow) {
        this.eventStreamProcessingWindow = eventStreamProcessingWindow;
    }

    @Override
    public void dfESPsubscriberCB_func(dfESPeventblock events, dfESPschema eventSchema, Object userContext) {}

    @Override
    public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes errorCode, Object userContext) {
        // An API failure with the events-queued code is not logged. Any other API failure code is
        // logged as an API failure, and every non-API failure is logged as a thread failure.
        if (failure == clientFailures.pubsubFail_APIFAIL)
        {
            if (errorCode == clientFailureCodes.pubsubCode_CLIENTEVENTSQUEUED) {
                //queued client events are not reported as an error
            } else {
                getLogger().error("Client services api failed with code: " + errorCode + " for Event: " + eventStreamProcessingWindow);
            }
        }
        else
        {
            getLogger().error("Client services thread failed with code: " + errorCode + " for Event: " + eventStreamProcessingWindow);
        }
    }

    @Override
    public void dfESPGDpublisherCB_func(clientGDStatus eventBlocksStatus, long lastSavedEventSeqID, Object userContext) {
        //do nothing
    }

    public Logger getLogger() {
        return logger;
    }

    public String getEspWindow() {
        return eventStreamProcessingWindow;
    }
}
