package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.event;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.BaseEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.helper.ESPSubCallbacks;

/**
 * The ESP to CI360 event.
 */
public class ESPToCI360StreamEvent extends BaseEvent {
    
    /**
     * Holds a reference to the subscriber callback object rather than a copy, so counters read
     * through it reflect its live state.
     */
    private ESPSubCallbacks subCallbacks;
    private String espWindow;

    /**
     * Getter the subscriber callback
     * 
     * @return  the subscriber callback
     */
    public ESPSubCallbacks getSubCallbacks() {
        return subCallbacks;
    }

    /**
     * Setter the subscriber callback
     * 
     * @param subCallbacks the subscriber callback
     */
    public void setSubCallbacks(ESPSubCallbacks subCallbacks) {
        this.subCallbacks = subCallbacks;
    }

    /**
     * Getter for the window of the model that generated the ESP event
     * 
     * @return  the window of the model that generated the ESP event
     */
    public String getEspWindow() {
        return espWindow;
    }

    /**
     * Setter for the window of the model that generated the ESP event
     * 
     * @param espWindow the window of the model that generated the ESP event
     */
    public void setEspWindow(String espWindow) {
        this.espWindow = espWindow;
    }

}
