package com.ralnoro.mkt.mobile.sdk.id;

/**
 * Provides a mechanism to generate or provide unique identifiers.
 */
public interface IDProvider {

    /**
     * Gets an identifier.
     *
     * @return A unique string identifier.
     */
    String generateID();
}
