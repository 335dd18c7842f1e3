/*
 * Reads the started SDK's settings, changes them, and checks what comes back, including the
 * configuration option behind the application id and the list of remote retries.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's settings through SASCollector.getInstance() in the example app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsCanBeReadAndChanged() {
        SASCollector sdk = SASCollectorTest.started();
        // "3" is the example app's configured version.
        assertEquals("3", sdk.getApplicationVersion());
        sdk.setApplicationVersion("2.0");
        // The surrounding spaces in these values are trimmed by the setters, as the assertions
        // below expect.
        sdk.setApplicationID("  other-app ");
        sdk.setTenantID(" tenant02");
        sdk.setTagServer("http://localhost:9/t  ");
        assertEquals("2.0", sdk.getApplicationVersion());
        assertEquals("other-app", sdk.getApplicationID());
        assertEquals("tenant02", sdk.getTenantID());
        assertEquals("http://localhost:9/t", sdk.getTagServer());
        // The new application id is also read back through the configuration option
        // "application.id".
        assertEquals("other-app", InternalSingleton.get().getConfigurationOption("application.id", null));
        InternalSingleton.get().setRemoteRetries(Arrays.asList(100, 200, 400));
        assertEquals(Arrays.asList(100, 200, 400), InternalSingleton.get().getRemoteRetries());
    }
}
