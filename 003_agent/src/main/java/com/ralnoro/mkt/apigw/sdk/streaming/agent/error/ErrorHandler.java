package com.ralnoro.mkt.apigw.sdk.streaming.agent.error;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers questions about errors that may need to be reported to users.
 */
public class ErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(ErrorHandler.class);
    private static Properties errorMessagesProps;

    /**
     * Given http status code, return an appropriate error message if
     * applicable.
     *
     * @param code http status code
     * @return appropriate error message if applicable.
     */
    public static String getHttpErrorMessage(int code) {
        // load the error messages
        ErrorHandler.loadErrorMessageProps();
        // map to an appropriate error message
        String key = Integer.toString(code);
        // Returns null when no message is configured for the code.
        return errorMessagesProps.getProperty(key);
    }

    /**
     * Given web socket status code, return an appropriate error message if
     * applicable. See error-messages.properties for details.
     *
     * @param code web socket status code
     * @return appropriate error message if applicable.
     */
    public static String getWebSocketErrorMessage(int code) {
        // Codes not in the enum fall back to the UNKNOWN reason, so they share one message key.
        String reason = WebSocketCloseCodes.UNKNOWN.getReason();
        for (WebSocketCloseCodes w : WebSocketCloseCodes.values()) {
            if (code == w.getCode()) {
                reason = w.getReason();
                break;
            }
        }
        // load the error messages
        ErrorHandler.loadErrorMessageProps();
        // The enum reason name, such as "NORMAL", is the properties key; null when the file has no
        // entry.
        return errorMessagesProps.getProperty(reason);
    }

    /**
     * Reads mapping from code to error message from the classpath
     * and sets static var errorMessagesProps.
     */
    private static void loadErrorMessageProps() {
        // Loaded once and cached, and only shown to other threads once filled; if loading fails
        // an empty Properties stays cached and every lookup returns null.
        if (ErrorHandler.errorMessagesProps == null) {
            // load the error messages
            Properties props = new Properties();
            try (InputStream is = ErrorHandler.class.getResourceAsStream("/error-messages.properties")) {
                // If the resource is missing, is is null and load throws a NullPointerException,
                // which this catch does not handle.
                props.load(is);
            } catch (IOException e) {
                ErrorHandler.logger.error("Can't load error-messages.properties");
            }
            ErrorHandler.errorMessagesProps = props;
        }
    }
}
