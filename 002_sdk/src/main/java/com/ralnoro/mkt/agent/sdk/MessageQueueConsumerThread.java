/*
 * Runs as a daemon thread that sends the agent's queued upstream messages over the stream
 * WebSocket one at a time. It blocks on the agent's message queue, sends the current message, then
 * waits on its own monitor for messageAcknowledged, which another thread calls, before taking the
 * next one. A taken message is kept and resent until it is acknowledged or found blank. While the
 * socket is missing or disconnected, or a step throws, the pause between tries grows from five
 * seconds toward five minutes; an unacknowledged send stops the agent's stream.
 */
package com.ralnoro.mkt.agent.sdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes message queue and processes to provide steady stream of messages to CI360 when connector is attempting to send larger volumes of data
 */
public class MessageQueueConsumerThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(MessageQueueConsumerThread.class);

    // Default retry time when message fails to send to Gateway 5 seconds
    static final int DEFAULT_RETRY_TIME = 5 * 1000;

    // Five minutes max wait between retries
    static final int MAX_RETRY_TIME = 5 * 60 * 1000;

    /**
     * Longest wait in milliseconds for an acknowledgement after a send; the warning text below
     * also says 30 seconds.
     */
    static final int DEFAULT_ACK_WAIT_TIME = 30 * 1000;

    /**
     * Current pause in milliseconds used by sleep(); doubled on socket problems and exceptions,
     * and reset to the default before each send.
     */
    int retryTime = DEFAULT_RETRY_TIME;

    /**
     * Set by messageAcknowledged and cleared by run once an acknowledgement is consumed; both
     * happen under this object's monitor.
     */
    private boolean receivedAck = false;

    CI360Agent ci360Agent;

    /**
     * Daemon status lets the JVM exit while this thread is still blocked on the queue; the thread
     * does nothing until start() is called.
     */
    public MessageQueueConsumerThread(CI360Agent ci360Agent) {
        super("UpstreamMessageProcessor");
        this.setDaemon(true);
        this.ci360Agent = ci360Agent;
    }

    /**
     * Synchronized on this thread object so the flag and notify pair with the wait in run.
     */
    public synchronized void messageAcknowledged() {
        receivedAck = true;
        notify();
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    CI360Agent getCI360Agent() {
        return ci360Agent;
    }

    /**
     * Always returns the fixed default.
     */
    public int getAckWaitTime() {
        return DEFAULT_ACK_WAIT_TIME;
    }

    public boolean getReceivedAck() {
        return receivedAck;
    }

    Logger getLogger() {
        return logger;
    }

    @Override
    public void run() {

        // Held across iterations so that a failed or unacknowledged send retries the same message.
        String messageToSend = null;
        boolean takeNextMessage = true;

        // There is no break or return, so the loop runs for the thread's whole life.
        while (true) {
            try {
                if (takeNextMessage) {
                    takeNextMessage = false;
                    // This call blocks until a message is available.
                    messageToSend = getCI360Agent().getMessageQueue().take();
                }

                if (getCI360Agent().getStreamWebSocket() == null) {
                    getLogger().error("Stream Web Socket is null. Failed to send message.");
                    // Starting at 5000 the pause goes 10000, 20000, 40000, 80000, 160000, 320000
                    // and then settles at 300000, because doubling applies whenever the value is
                    // below the cap.
                    setRetryTime(getRetryTime() < MAX_RETRY_TIME ? getRetryTime() * 2 : MAX_RETRY_TIME);
                    sleep();
                } else {
                    if (!getCI360Agent().getStreamWebSocket().isConnected()) {
                        getLogger().error("Stream Web Socket is not connected. Failed to send message.");
                        setRetryTime(getRetryTime() < MAX_RETRY_TIME ? getRetryTime() * 2 : MAX_RETRY_TIME);
                        sleep();

                    } else {
                        // A blank message is dropped rather than sent, and the pause is reset.
                        if (messageToSend.trim().isEmpty()) {
                            getLogger().error("Message was empty. Skipping message.");
                            setRetryTime(DEFAULT_RETRY_TIME);
                            takeNextMessage = true;
                        } else {
                            // Reset before sending, so a failed send while connected is retried
                            // every five seconds, not after a longer pause.
                            setRetryTime(DEFAULT_RETRY_TIME);
                            boolean success = getCI360Agent().getStreamWebSocket()
                                    .sendWebSocketMessage(messageToSend);

                            if (success) {
                                // Uses the same monitor as messageAcknowledged, so an ack cannot
                                // slip in between the check and the wait.
                                synchronized (this) {
                                    try {
                                        // An ack that came before this wait releases the message
                                        // at once. A wakeup that is not an ack, or an interrupt,
                                        // ends the wait early and is treated as a timeout.
                                        if (!getReceivedAck())
                                            wait(getAckWaitTime());
                                    } catch (InterruptedException ignored) {
                                    }

                                    if (getReceivedAck()) {
                                        // ensure the old ack was not carried
                                        // over to
                                        // next message being sent.
                                        receivedAck = false;

                                        getLogger().debug("Message acknowledged by gateway.");
                                        setRetryTime(DEFAULT_RETRY_TIME);
                                        takeNextMessage = true;
                                    } else {
                                        getLogger().warn(
                                                "Message sent to gateway not acknowledged in 30 seconds, closing connection");
                                        // takeNextMessage stays false, so the same message is sent
                                        // again once a stream socket is available.
                                        getCI360Agent().stopStream();
                                    }
                                }
                            } else {
                                getLogger().warn("Failed to send message. Retry in " + (getRetryTime() / 1000.0)
                                        + " secs.");
                                sleep();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // takeNextMessage is left as is, so a message already taken is retried rather than
                // lost.
                getLogger().error("Failed to send Message", e);
                setRetryTime(getRetryTime() < MAX_RETRY_TIME ? getRetryTime() * 2 : MAX_RETRY_TIME);
                sleep();
            }
        }
    }

    /**
     * An interrupt only cuts the pause short; it is swallowed and does not stop the thread.
     */
    private void sleep() {
        try {
            Thread.sleep(getRetryTime());
        } catch (InterruptedException ignored) {
        }
    }
}
