package com.ralnoro.mkt.agent.sdk;

/**
 * The CI360 event stream can be closed on request by the client, or unexpectedly because of a serious error.
 *
 * Clients connecting to the CI360 event stream must pass an implementation of CI360StreamClosedInterface to the startStream method on the
 * CI360Agent object to receive the details of the stream errors.
 *
 */
public interface CI360StreamClosedInterface {
    /**
     * Called if the CI360 event stream is closed due to an error.
     *
     * @param errorCode An ErrorCode describing the fault.
     * @param cause A message describing the fault.
     */
    public void streamClosed(ErrorCode errorCode, String cause);
}
