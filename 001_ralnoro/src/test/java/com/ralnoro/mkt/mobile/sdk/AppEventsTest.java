/*
 * Sends app events through the SDK and checks, in the events the server records, what each one
 * carries. One test adds events singly, as an event object with a cart item, and as a list.
 * Another stops the server so an event is held in the offline database, then restarts it on the
 * same port and expects that event to go out. The third writes two aged events straight into that
 * database and expects only the younger one to be sent. The helpers ago and kept build an event
 * timestamp and look up the offline store.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.stubs.tagserver.TagServer;

import java.text.SimpleDateFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App events through SASCollector.getInstance() to the collection-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest extends SdkTestSupport {

    @Test
    public void appEventsReachTheServerWithTheirSessionAndLoad() throws Exception {
        sdk.addAppEvent("cart_viewed", Collections.singletonMap("items", "3"));
        SASCollectorEvent purchase = new SASCollectorEvent("purchase", Collections.singletonMap("total", "19.50"));
        // The cart item is expected to arrive as a separate cart event whose attributes hold the
        // item's sku and a cart_type naming its parent event, purchase.
        purchase.addCartItem(Collections.singletonMap("sku", "A-1"));
        sdk.addAppEvent(purchase);
        sdk.addAppEvents(Arrays.asList(new SASCollectorEvent("search", Collections.singletonMap("q", "shoes")), new SASCollectorEvent("share")));

        // share is added last, and only it is awaited, so the get(0) calls below rely on the
        // earlier events having arrived by then; an empty list would throw
        // IndexOutOfBoundsException.
        await(10, () -> events("share").size() == 1);
        JsonNode cart = events("cart_viewed").get(0);
        assertEquals("3", cart.path("eventAttributes").path("items").asText());
        assertEquals(sdk.getDeviceID(), cart.path("deviceId").asText());
        assertEquals("example-app", cart.path("appId").asText());
        // Session and load ids are made at run time, so they are only checked as present.
        assertFalse(cart.path("sessionId").asText().isEmpty());
        assertFalse(cart.path("loadId").asText().isEmpty());
        assertEquals("19.50", events("purchase").get(0).path("eventAttributes").path("total").asText());
        JsonNode item = events("cart").get(0).path("eventAttributes");
        assertEquals("A-1", item.path("sku").asText());
        assertEquals("purchase", item.path("cart_type").asText());
        assertEquals("shoes", events("search").get(0).path("eventAttributes").path("q").asText());
        // All five types must also show up in delivered, including the cart event split off the
        // purchase.
        await(5, () -> delivered.containsAll(Arrays.asList("cart_viewed", "purchase", "cart", "search", "share")));
    }

    @Test
    public void withTheServerDownEventsAreKeptOfflineAndSentWhenItIsBack() throws Exception {
        // The URL is read before the stop so its port can be reused; the regex keeps the digits
        // between the last colon and the next slash, so a URL holding ":8123/" gives 8123.
        String url = tagServer.getUrl();
        tagServer.stop();
        sdk.addAppEvent("offline_one", null);
        await(10, () -> kept("offline_one"));
        // With nothing listening the event stays in the offline database and the server never sees
        // it.
        assertTrue(events("offline_one").isEmpty());

        tagSettings.setProperty("port", url.replaceAll(".*:(\\d+)/.*", "$1"));
        tagServer = new TagServer(tagSettings);
        tagServer.start();
        // Set back to 0 so TagServer instances built later from tagSettings don't take this fixed
        // port.
        tagSettings.setProperty("port", "0");
        // A new event makes the SDK send again, and the kept event is expected to go out with it.
        sdk.addAppEvent("online_two", null);
        await(10, () -> events("offline_one").size() == 1 && events("online_two").size() == 1);
        // Once sent, the event is removed from the offline database.
        assertFalse(kept("offline_one"));
    }

    @Test
    public void offlineEventsOlderThanTheAgeLimitAreNotSent() throws Exception {
        EventsDataSource db = EventsDataSource.getInstance();
        // Holds the lock on the shared EventsDataSource instance while it is opened, written and
        // closed, so other code that locks the same instance can't use it in between.
        synchronized (db) {
            db.open();
            // 61 and 59 minutes sit on either side of the age limit the test expects, so only
            // recent should be sent.
            db.addEvent(new JsonHandler().fromJson("{\"eventType\":\"too_old\",\"eventDateTime\":\"" + ago(61) + "\",\"deviceId\":\"d\"}", MobileEvent.class));
            db.addEvent(new JsonHandler().fromJson("{\"eventType\":\"recent\",\"eventDateTime\":\"" + ago(59) + "\",\"deviceId\":\"d\"}", MobileEvent.class));
            db.close();
        }
        // An empty failure report is made only for its side effect, which per its message marks
        // the database to be read, so the two rows written above get picked up.
        OfflineEventManager.getInstance().handleFailure(Collections.emptyList(), new Exception("marks the database for reading"));
        // wake_up gives the SDK a send to which the kept events can be added.
        sdk.addAppEvent("wake_up", null);
        await(10, () -> events("recent").size() == 1 && events("wake_up").size() == 1);
        assertTrue(events("too_old").isEmpty());
        // The too-old event is dropped from the database too, not just left unsent.
        assertFalse(kept("too_old"));
    }

    /** An event date as the SDK writes it, the given minutes ago. */
    private static String ago(int minutes) {
        // UTC and Locale.US make the text match the SDK's JSON date pattern whatever the machine's
        // zone and locale.
        SimpleDateFormat format = new SimpleDateFormat(MobileEventConstants.JSON_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 60000L makes the product a long; 61 minutes gives 3,660,000 ms before now.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** Whether the offline database holds an event of the type. */
    private static boolean kept(String type) {
        // A null from keptEvent means no stored event of that type.
        return SASCollectorTest.keptEvent(type) != null;
    }
}
