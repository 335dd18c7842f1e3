package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.mkt.mobile.example.ExampleActivity;
import com.ralnoro.mkt.mobile.sdk.tasks.CleanRemoteImagesTask;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Push notifications and in-app messages through SASCollector.getInstance().handleMobileMessage. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileMessagesTest extends SdkTestSupport {

    /**
     * Builds the message JSON with fixed ids; the test later expects creative_id "cr-1". A null
     * graphic leaves the graphic key out entirely. The actions text goes between the brackets as
     * it is, so callers pass one action object or several joined by commas.
     */
    static String message(String template, String graphic, String actions) {
        return "{\"template\":\"" + template + "\",\"creativeId\":\"cr-1\",\"taskId\":\"tk-1\",\"eventId\":\"ev-1\",\"dismissEvent\":\"offer_dismissed\","
                + "\"content\":{\"title\":\"Winter sale\",\"body\":\"Everything 20% off\"" + (graphic == null ? "" : ",\"graphic\":\"" + graphic + "\"")
                + ",\"titleFont\":{\"color\":\"#FFFFFF\",\"size\":20,\"style\":\"bold\"},\"background\":{\"color\":\"#1F4E79\"}},\"actions\":[" + actions + "]}";
    }

    static String graphic() {
        return tagServer.getUrl() + "/images/offer.png";
    }

    /**
     * Its link comes back when the notification is opened, as the suffix of offer_accepted's uri.
     */
    static final String SHOP = "{\"label\":\"Shop now\",\"link\":\"https://shop.example.com/sale\",\"event\":\"offer_accepted\"}";
    static final String LATER = "{\"label\":\"Later\",\"event\":\"offer_later\"}";

    /**
     * Shadows.shadowOf on this manager lists the notifications posted so far.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNotificationIsPostedOnTheAppsChannelItsOpeningReportedAndInFrontOnlyWhenAllowed() throws Exception {
        // The channel is created before its id is set on the SDK, so the test can check that the
        // posted notification carries "offers".
        notifications().createNotificationChannel(new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_DEFAULT));
        sdk.setPushNotificationChannelId("offers");
        sdk.setMobileMessagingIcon(android.R.drawable.star_on);
        sdk.setMobileMessagingIconColor(0xFF336699);
        assertTrue(sdk.handleMobileMessage(Collections.singletonMap("MobileMessage", message("creative.pushNotification", graphic(), SHOP))));

        // Posting happens asynchronously; await also idles the main looper so that work posted
        // there runs.
        await(10, () -> Shadows.shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification shown = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("offers", shown.getChannelId());
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
        assertEquals(0xFF336699, shown.color);
        assertEquals("Winter sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Everything 20% off", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("a big picture", shown.extras.get(Notification.EXTRA_PICTURE));
        // One graphic was downloaded, so the remote files folder holds exactly one file.
        File[] cached = InternalSingleton.get().getRemoteFilesDir().listFiles();
        assertEquals(1, cached.length);
        await(10, () -> events("spot_change").size() == 1 && events("spot_viewable").size() == 1);
        // The spot id joins the application id and the template with "_": "example-app" + "_" +
        // "creative.pushNotification".
        assertEquals("example-app_creative.pushNotification", events("spot_viewable").get(0).path("eventAttributes").path("spot_id").asText());

        // The PendingIntent's saved intents are the ones a tap would send; the last one is used to
        // launch the activity, as if the user opened the notification.
        List<Intent> opened = Shadows.shadowOf(shown.contentIntent).getSavedIntents() == null ? null
                : java.util.Arrays.asList(Shadows.shadowOf(shown.contentIntent).getSavedIntents());
        Robolectric.buildActivity(ExampleActivity.class, opened.get(opened.size() - 1)).setup();
        await(10, () -> events("offer_accepted").size() == 1);
        JsonNode open = events("offer_accepted").get(0).path("eventAttributes");
        // The uri ends in "/" followed by the action's link.
        assertTrue("the link, as the load's uri", open.path("uri").asText().endsWith("/https://shop.example.com/sale"));
        assertEquals("cr-1", open.path("creative_id").asText());

        // the app is in front now: the notification shows only when the app allows it
        sdk.handleMobileMessage(Collections.singletonMap("MobileMessage", message("creative.pushNotification", null, SHOP)));
        // The activity launched above is now in front, so without permission the count stays at 1.
        assertEquals(1, Shadows.shadowOf(notifications()).getAllNotifications().size());
        sdk.setAllowForegroundPushNotifications(true);
        sdk.handleMobileMessage(Collections.singletonMap("MobileMessage", message("creative.pushNotification", null, SHOP)));
        // Once foreground notifications are allowed, the same message raises the count to 2.
        await(5, () -> Shadows.shadowOf(notifications()).getAllNotifications().size() == 2);
        // the manager keeps no order: the one without a picture is the new one
        assertEquals("text only", 1, Shadows.shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> n.extras.get(Notification.EXTRA_PICTURE) == null).count());
    }

    /**
     * A file last modified 25 × 60 × 60 × 1000 = 90,000,000 ms ago is past one day (86,400,000
     * ms), so the task deletes it and keeps the new one.
     */
    @Test
    public void cachedImagesOlderThanADayAreCleanedUp() throws Exception {
        File folder = InternalSingleton.get().getRemoteFilesDir();
        folder.mkdirs();
        File old = new File(folder, "old");
        File fresh = new File(folder, "fresh");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        new CleanRemoteImagesTask().run();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void unknownTemplatesAndMessagesWithoutAPayloadAreNotShown() throws Exception {
        int notified = Shadows.shadowOf(notifications()).getAllNotifications().size();
        int spotChanges = events("spot_change").size();
        // An unknown template is accepted (true) but shows nothing. A map without "MobileMessage"
        // returns false. A payload with content but no template is accepted and not shown.
        assertTrue(sdk.handleMobileMessage(Collections.singletonMap("MobileMessage", message("creative.somethingNew", null, SHOP))));
        assertFalse(sdk.handleMobileMessage(Collections.singletonMap("other", "{}")));
        assertTrue(sdk.handleMobileMessage(Collections.singletonMap("MobileMessage", "{\"content\":{}}")));
        assertEquals(notified, Shadows.shadowOf(notifications()).getAllNotifications().size());
        // Waiting for this later event gives any spot_change from the messages above time to
        // arrive before the count is compared.
        sdk.addAppEvent("marker", null);
        await(10, () -> events("marker").size() == 1);
        assertEquals(spotChanges, events("spot_change").size());
    }
}
