/*
 * Maps numeric WebSocket close status codes to reason names. ErrorHandler searches values() for
 * the received code and falls back to UNKNOWN, then uses the reason name as its key into the
 * error-message properties.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.error;

/**
 * Reference of WebSocket close codes.
 */
public enum WebSocketCloseCodes {
    /**
     * The constants are not in numeric order, but lookups go by code, so the order has no effect.
     */
    BAD_DATA(1007, "BAD_DATA"),
    GOING_AWAY(1001, "GOING_AWAY"),
    NO_CLOSE_FRAME(1006, "NO_CLOSE_FRAME"),
    NO_STATUS_CODE(1005, "NO_STATUS_CODE"),
    NORMAL(1000, "NORMAL"),
    NOT_ACCEPTABLE(1003, "NOT_ACCEPTABLE"),
    POLICY_VIOLATION(1008, "POLICY_VIOLATION"),
    PROTOCOL_ERROR(1002, "PROTOCOL_ERROR"),
    REQUIRED_EXTENSION(1010, "REQUIRED_EXTENSION"),
    SERVER_ERROR(1011, "SERVER_ERROR"),
    SERVICE_OVERLOAD(1013, "SERVICE_OVERLOAD"),
    SERVICE_RESTARTED(1012, "SERVICE_RESTARTED"),
    TLS_HANDSHAKE_FAILURE(1015, "TLS_HANDSHAKE_FAILURE"),
    TOO_BIG_TO_PROCESS(1009, "TOO_BIG_TO_PROCESS"),
    /**
     * The code -1 cannot occur in a close frame, so this entry serves only as the fallback.
     */
    UNKNOWN(-1, "UNKNOWN");

    private int code;
    private String reason;

    WebSocketCloseCodes(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return this.code;
    }

    public String getReason() {
        return this.reason;
    }
}
