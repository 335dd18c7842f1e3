package com.ralnoro.mkt.agent.sdk;

/**
 * Implementing classes must provide a handler that is used when connecting to the CI360 event stream.
 *
 * Clients connecting to the CI360 event stream must pass an implementation of CI360StreamInterface to the startStream method on the
 * CI360Agent object to handle events in the CI360 event stream.
 *
 */
public interface CI360StreamInterface extends CI360StreamClosedInterface {
    /**
     * Handle (receipt of) a CI360 event. This method
     * should not do processing that does not pertain to the received event.
     *
     * @param event The event received from the CI360 event stream.
     * @throws CI360AgentException If there is an error encountered when processing the incoming event.
     * @return returns true if the stream should remain open.
     */
    public boolean processEvent(String event) throws CI360AgentException;
}
