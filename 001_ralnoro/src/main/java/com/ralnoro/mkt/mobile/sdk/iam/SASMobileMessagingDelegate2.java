package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Intent;

public interface SASMobileMessagingDelegate2 {

    /**
     * Provide Intent that should be used to launch Activity for Intent relaunch based push notification presentation.
     * Returning null uses the default launch Intent of the app.
     */
    Intent getNotificationIntent(String actionUri);

    /**
     * Enum indicating Mobile Marketing message types that can be acted on.
     */
    public enum SASMobileMessageType {
        IN_APP_MESSAGE,
        PUSH_NOTIFICATION,
    }

    /**
     * Provide tracking URI associated with user clicking action button in push or mobile message.
     *
     * @param actionUri URI for action
     * @param type MessageType of push or mobile message that user has interacted with
     */
    void action(String actionUri, SASMobileMessageType type);

    /**
     * Provide callback when IAM message is dismissed.
     */
    void dismissed();

}
