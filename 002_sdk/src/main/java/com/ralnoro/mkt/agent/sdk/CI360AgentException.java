package com.ralnoro.mkt.agent.sdk;

/**
 * Exception that is thrown by the Customer Intelligence 360 Agent SDK. The exception will contain an ErrorCode, which
 * provides more information about the error.
 *
 */
public class CI360AgentException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Every constructor sets this field; it is null only if a caller passes null.
     */
    private ErrorCode errorCode;

    /**
     * Creates the CI360AgentException.
     *
     * @param errorCode An ErrorCode describing the exception.
     */
    public CI360AgentException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Creates the CI360AgentException.
     *
     * @param errorCode An ErrorCode describing the exception.
     * @param cause The cause is saved for later retrieval by the Throwable.getCause() method. (A null value is permitted, and indicates
     * that the cause is nonexistent or unknown.)
     */
    public CI360AgentException(ErrorCode errorCode, Throwable cause) {
        // Calls Throwable(Throwable), so with no explicit message getMessage() becomes the cause's
        // toString() when a cause is given.
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Creates the CI360AgentException.
     *
     * @param errorCode An ErrorCode describing the exception.
     * @param message The detail message is saved for later retrieval by the Throwable.getMessage() method.
     */
    public CI360AgentException(ErrorCode errorCode, String message) {
        // A message without a cause leaves getCause() null.
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Creates the CI360AgentException.
     *
     * @param errorCode An ErrorCode describing the exception.
     * @param message The detail message is saved for later retrieval by the Throwable.getMessage() method.
     * @param cause The cause is saved for later retrieval by the Throwable.getCause() method. (A null value is permitted, and indicates
     * that the cause is nonexistent or unknown.)
     */
    public CI360AgentException(ErrorCode errorCode, String message, Throwable cause) {
        // Both message and cause are kept, so the cause's message does not replace this one.
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the ErrorCode describing this exception.
     *
     * @return An ErrorCode which describes the CI360AgentException.
     */
    public ErrorCode getErrorCode() {
        // No default is substituted, so callers switching on the code must handle null.
        return errorCode;
    }
}
