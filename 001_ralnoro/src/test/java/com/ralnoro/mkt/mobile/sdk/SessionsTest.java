package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.mkt.mobile.example.ExampleActivity;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Focus, page views and the session that the server's cookie names. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionsTest extends SdkTestSupport {

    @Test
    public void aFocusedAppStartsASessionThatTheServerNamesAndPagesAreLoads() throws Exception {
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        await(10, () -> delivered.containsAll(Arrays.asList("example_started", "focus")));
        // The XOR requires exactly one of focus and example_started to carry the "ns" (new
        // session) flag.
        assertTrue("one of the two starts the session", events("focus").get(0).path("eventAttributes").path("flags").asText().contains("ns")
                ^ events("example_started").get(0).path("eventAttributes").path("flags").asText().contains("ns"));
        sdk.addAppEvent("checkout", null);
        await(10, () -> delivered.contains("checkout"));
        SessionData session = InternalSingleton.get().getSessionData();
        String sessionId = session.getCurrentSessionId();
        sdk.addAppEvent("next", null);
        await(10, () -> events("next").size() == 1);
        // The id that SessionData holds must match what the server recorded on later events and on
        // the first ones.
        assertEquals("the session id of the server's cookie", sessionId, events("next").get(0).path("sessionId").asText());
        assertEquals("the started event's session", sessionId, events("example_started").get(0).path("sessionId").asText());
        assertEquals(sessionId, events("focus").get(0).path("sessionId").asText());
        // The defaults are 30 min = 1,800,000 ms of inactivity and 240 min = 14,400,000 ms in
        // total.
        assertEquals(30 * 60000L, SessionData.sessionTimeout);
        assertEquals(240 * 60000L, SessionData.sessionMax);

        String deviceWithoutHyphens = sdk.getDeviceID().replace("-", "");
        String decorated = sdk.getDecoratedWebSessionURL("https://shop.example.com/cart?step=2");
        // The URL already has a query, so _ci_ is appended with "&". Its value is the device id
        // without hyphens, "*", the session id, then "*0*".
        assertTrue(decorated, decorated.startsWith("https://shop.example.com/cart?step=2&_ci_=" + deviceWithoutHyphens + "*" + sessionId + "*0*"));
        assertTrue(sdk.getSessionBindingParameter().startsWith("_ci_=" + deviceWithoutHyphens + "*" + sessionId + "*0*"));

        String firstLoad = events("checkout").get(0).path("loadId").asText();
        // A new page sends a "load" event: its uri is the app id, "/" and the page, it carries the
        // "nl" flag, and it has a loadId different from the earlier one.
        sdk.newPage("products/shoes");
        await(10, () -> events("load").size() == 1);
        JsonNode load = events("load").get(0);
        assertEquals("example-app/products/shoes", load.path("eventAttributes").path("uri").asText());
        assertTrue(load.path("eventAttributes").path("flags").asText().contains("nl"));
        assertNotEquals(firstLoad, load.path("loadId").asText());
        assertEquals(sessionId, load.path("sessionId").asText());

        // Pausing and stopping the activity sends defocus, still within the same session.
        app.pause().stop();
        await(10, () -> events("defocus").size() == 1);
        assertEquals(sessionId, events("defocus").get(0).path("sessionId").asText());
    }

    @Test
    public void aSessionThatTimedOutIsFollowedByANewOne() throws Exception {
        sdk.addAppEvent("before", null);
        await(10, () -> events("before").size() == 1);
        SessionData session = InternalSingleton.get().getSessionData();
        String first = session.getCurrentSessionId();
        // The last event is moved to 30 min + 1 s ago, just past the timeout, so the next event
        // opens a new session flagged "ns".
        session.setLastEvent(System.currentTimeMillis() - SessionData.sessionTimeout - 1000);
        sdk.addAppEvent("after", null);
        await(10, () -> events("after").size() == 1);
        assertTrue(events("after").get(0).path("eventAttributes").path("flags").asText().contains("ns"));
        assertNotEquals(first, events("after").get(0).path("sessionId").asText());
    }

    /**
     * The timeout and maximum are static and shared, so the test sets them first and restores the
     * maximum at the end.
     */
    @Test
    public void aSessionEndsItsTimeoutAfterItsLastEventOrItsMaximumAfterItBegan() {
        SessionData session = new SessionData();
        long now = System.currentTimeMillis();
        SessionData.sessionTimeout = 30 * 60000L;
        SessionData.sessionMax = 240 * 60000L;
        session.setLastEvent(now - 1000);
        session.setLastNewSession(now - 29 * 60000L);
        // Last event 1 s ago and session begun 29 min ago: inside both limits.
        assertFalse(session.isSessionTimeout(now));
        session.setLastNewSession(now - 31 * 60000L);
        assertFalse("events extend a session", session.isSessionTimeout(now));
        session.setLastEvent(now - 31 * 60000L);
        // The last event is now 31 min ago, more than the 30 min timeout.
        assertTrue(session.isSessionTimeout(now));
        session.setLastEvent(now - 1000);
        SessionData.sessionMax = 10 * 60000L;
        session.setLastNewSession(now - 11 * 60000L);
        // Even with an event 1 s ago, a session begun 11 min ago passes a 10 min maximum.
        assertTrue(session.isSessionTimeout(now));
        SessionData.sessionMax = 240 * 60000L;
    }
}
