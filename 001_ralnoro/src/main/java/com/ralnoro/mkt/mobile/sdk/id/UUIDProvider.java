package com.ralnoro.mkt.mobile.sdk.id;

import java.util.UUID;

/**
 * Generates UUID identifiers using the built-in java.util.UUID class.
 */
public class UUIDProvider implements  IDProvider {

    /**
     * Gets an identifier.
     *
     * @return A unique string identifier.
     */
    @Override
    public String generateID() {
        // Random (version 4) UUID; toString gives the 36-character hyphenated form, so every call
        // yields a distinct value.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }
}
