package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.mkt.mobile.sdk.ads.DataTagParser;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Spot data through SASCollector.getInstance().loadSpotData against the collection-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpotsTest extends SdkTestSupport {

    static final String CREATIVE = "3f1c0c9e-5a41-4d7e-9c0e-2b6f1e8a7d10";
    static final String TASK = "8b2d6a3e-1f4c-4e7a-b5d2-9c3e0f1a2b4c";

    /** Records what a spot callback is told, one line a call. */
    static class Recorder implements SASCollector.SpotDataCallbackWithIds {
        /**
         * A copy-on-write list, so the test thread's await can read what a callback thread
         * appends.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void data(String spot, String xml, String creativeId, String taskId, String recGroup) {
            // Runs of whitespace in the content become one space, so assertions can match it as a
            // single line.
            calls.add("data " + spot + " " + creativeId + " " + taskId + " " + recGroup + " " + xml.replaceAll("\\s+", " "));
        }

        @Override
        public void noData(String spot) {
            calls.add("noData " + spot);
        }

        @Override
        public void failure(String spot, int code, String message) {
            calls.add("failure " + spot + " " + code + " " + message);
        }
    }

    @Test
    public void aSpotsContentComesWithItsIdsAndItsViewsAndClicksAreReported() throws Exception {
        Recorder callback = new Recorder();
        // The non-ASCII attribute value has to come back inside the served content.
        sdk.loadSpotData("welcome-banner", Collections.singletonMap("customer", "Ana María"), callback);
        await(10, () -> callback.calls.size() == 1);
        String data = callback.calls.get(0);
        // The line reads "data", spot, creativeId, taskId, recGroup, then the content, matching
        // the order used in data.
        assertTrue(data, data.startsWith("data welcome-banner " + CREATIVE + " " + TASK + " welcome "));
        assertTrue("the attribute reached the server", data.contains("Welcome, Ana María"));
        assertFalse("the data tag is cut out", data.contains("<data"));
        await(10, () -> events("spot_change").size() == 1);
        JsonNode change = events("spot_change").get(0).path("eventAttributes");
        assertEquals(CREATIVE, change.path("creative_id").asText());
        assertEquals(TASK, change.path("task_id").asText());
        assertEquals("welcome", change.path("rec_group").asText());
        // The request event is sent before any ids are known, so its creative_id is empty.
        assertEquals("", events("spot_requested").get(0).path("eventAttributes").path("creative_id").asText());

        sdk.registerSpotViewable("welcome-banner");
        sdk.registerSpotClicked("welcome-banner", "c1e4a2b8-0d3f-4a6b-8e9c-7f5a1d2b3c4e", "d2f5b3c9-1e4a-4b7c-9f0d-8a6b2e3c4d5f");
        // Only one spot_clicked is expected, so this call with a non-UUID id sends no event. The
        // first call's first id becomes task_id.
        sdk.registerSpotClicked("welcome-banner", "not-a-uuid", "d2f5b3c9-1e4a-4b7c-9f0d-8a6b2e3c4d5f");
        await(10, () -> events("spot_viewable").size() == 1 && events("spot_clicked").size() == 1);
        assertEquals(TASK, events("spot_viewable").get(0).path("eventAttributes").path("task_id").asText());
        assertEquals("c1e4a2b8-0d3f-4a6b-8e9c-7f5a1d2b3c4e", events("spot_clicked").get(0).path("eventAttributes").path("task_id").asText());
    }

    @Test
    public void aDefaultAnUnknownSpotAndAFailedFetchAreReportedAsSuch() throws Exception {
        Recorder callback = new Recorder();
        // The three spots give three outcomes: no data, failure with 404, and failure with code 0
        // carrying a FileNotFoundException. Together they produce one spot_default_delivered event
        // and two spot_failed events.
        sdk.loadSpotData("no-offer", callback);
        sdk.loadSpotData("nowhere", callback);
        sdk.loadSpotData("retired", callback);
        await(10, () -> callback.calls.size() == 3);
        assertTrue(callback.calls.toString(), callback.calls.contains("noData no-offer"));
        assertTrue(callback.calls.contains("failure nowhere 404 Spot Not Found"));
        assertTrue(callback.calls.stream().anyMatch(c -> c.startsWith("failure retired 0 java.io.FileNotFoundException")));
        await(10, () -> events("spot_default_delivered").size() == 1 && events("spot_failed").size() == 2);
    }

    @Test
    public void dataTagsAreReadWithTheirAttributes() {
        // Two data tags among other markup give two results, each with its own attributes.
        List<DataTagParser.DataTag> tags = new DataTagParser().parse("<p>x</p><data data-creativeId=\"c-1\" data-taskid=\"t 1\"></data>"
                + "<data data-recgroup=\"g\" data-link=\"a=b\"></data>");
        assertEquals(2, tags.size());
        assertEquals("keys are lower case", "c-1", tags.get(0).getAttributes().get("data-creativeid"));
        // An attribute whose value holds a space is left out of the map.
        assertFalse("a value with a space is not read", tags.get(0).getAttributes().containsKey("data-taskid"));
        assertEquals("g", tags.get(1).getAttributes().get("data-recgroup"));
        // So is an attribute whose value holds "=".
        assertFalse("nor one with '='", tags.get(1).getAttributes().containsKey("data-link"));
    }
}
