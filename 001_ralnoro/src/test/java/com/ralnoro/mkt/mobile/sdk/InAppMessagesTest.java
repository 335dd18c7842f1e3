/*
 * Shows in-app messages from push payloads on the example app's activities and checks how they are
 * placed, built and acted on. handleMobileMessage takes either a Bundle or a map holding the
 * message JSON, built with MobileMessagesTest's helpers. On a fragment activity the message
 * becomes a tagged fragment; on a plain activity it becomes a wrapper view in the window's decor
 * view. Clicking a button or the close button sends offer_accepted or offer_dismissed and calls
 * the delegate, whose calls are recorded in order.
 */
package com.ralnoro.mkt.mobile.sdk;

import static com.ralnoro.mkt.mobile.sdk.MobileMessagesTest.LATER;
import static com.ralnoro.mkt.mobile.sdk.MobileMessagesTest.SHOP;
import static com.ralnoro.mkt.mobile.sdk.MobileMessagesTest.graphic;
import static com.ralnoro.mkt.mobile.sdk.MobileMessagesTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.example.ExampleActivity;
import com.ralnoro.mkt.mobile.example.ExampleFragmentActivity;
import com.ralnoro.mkt.mobile.sdk.iam.LargeIAMRootView;
import com.ralnoro.mkt.mobile.sdk.iam.NonFragmentWrapper;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.iam.SmallIAMRootView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In-app messages on the example app's activities, through SASCollector.getInstance().handleMobileMessage. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest extends SdkTestSupport {

    /**
     * The delegate's calls in order, read back by index.
     */
    final List<String> delegateCalls = new CopyOnWriteArrayList<>();

    final SASMobileMessagingDelegate2 delegate = new SASMobileMessagingDelegate2() {
        @Override
        public Intent getNotificationIntent(String actionUri) {
            return null;
        }

        @Override
        public void action(String actionUri, SASMobileMessageType type) {
            delegateCalls.add("action " + actionUri + " " + type);
        }

        @Override
        public void dismissed() {
            delegateCalls.add("dismissed");
        }
    };

    @Test
    public void anInAppMessageIsAFragmentOnAFragmentActivityAndAViewOnAPlainOne() throws Exception {
        sdk.setMobileMessagingDelegate2(delegate);
        ExampleFragmentActivity shop = Robolectric.buildActivity(ExampleFragmentActivity.class).setup().get();
        Bundle push = new Bundle();
        // Two actions, SHOP then LATER, fill the first two buttons.
        push.putString("MobileMessage", message("creative.mobileInAppMessage.large", graphic(), SHOP + "," + LATER));
        assertTrue(sdk.handleMobileMessage(push));
        // Both the fragment and its view are awaited, since the fragment can be found before its
        // view is created.
        await(10, () -> shop.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") != null
                && shop.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag").getView() != null);
        View large = shop.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag").getView();
        assertEquals("Winter sale", ((TextView) large.findViewWithTag(LargeIAMRootView.TAG_TITLE)).getText().toString());
        assertEquals("Everything 20% off", ((TextView) large.findViewWithTag(LargeIAMRootView.TAG_BODY)).getText().toString());
        assertNotNull(large.findViewWithTag(LargeIAMRootView.TAG_GRAPHIC));
        // Button tags are indexed from 0, so index 1 holds the second action, Later, and index 0
        // the shop action clicked next.
        assertEquals("Later", ((Button) large.findViewWithTag(LargeIAMRootView.TAG_BUTTON[1])).getText().toString());
        large.findViewWithTag(LargeIAMRootView.TAG_BUTTON[0]).performClick();
        await(10, () -> events("offer_accepted").size() == 1);
        // The click sends the action's uri in offer_accepted and gives it to the delegate with
        // type IN_APP_MESSAGE.
        assertEquals("https://shop.example.com/sale", events("offer_accepted").get(0).path("eventAttributes").path("uri").asText());
        assertEquals("action https://shop.example.com/sale IN_APP_MESSAGE", delegateCalls.get(0));

        Activity plain = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(sdk.handleMobileMessage(Collections.singletonMap("MobileMessage", message("creative.mobileInAppMessage.small", graphic(), SHOP))));
        await(10, () -> plain.getWindow().getDecorView().findViewWithTag(SmallIAMRootView.TAG_BODY) != null);
        // The body tag is awaited, but the wrapper is taken, because the close button is in the
        // wrapper's subtree.
        View small = plain.getWindow().getDecorView().findViewWithTag(NonFragmentWrapper.TAG_NON_FRAGMENT_WRAPPER);
        assertEquals("Everything 20% off", ((TextView) small.findViewWithTag(SmallIAMRootView.TAG_BODY)).getText().toString());
        small.findViewWithTag(SmallIAMRootView.TAG_CLOSE_BTN).performClick();
        await(10, () -> events("offer_dismissed").size() == 1);
        assertEquals("dismissed", delegateCalls.get(1));
        // The spot id joins the application id and the message type with an underscore.
        assertEquals("example-app_creative.mobileInAppMessage.small", events("offer_dismissed").get(0).path("eventAttributes").path("spot_id").asText());

        // a large message has room for three buttons
        assertTrue(sdk.handleMobileMessage(Collections.singletonMap("MobileMessage",
                message("creative.mobileInAppMessage.large", graphic(), SHOP + "," + LATER + "," + LATER + "," + LATER))));
        // With four actions the wrapper still appears, but it holds no title or buttons. Clicking
        // the wrapper itself dismisses it and gives the second offer_dismissed.
        await(10, () -> plain.getWindow().getDecorView().findViewWithTag(NonFragmentWrapper.TAG_NON_FRAGMENT_WRAPPER) != null);
        View crowded = plain.getWindow().getDecorView().findViewWithTag(NonFragmentWrapper.TAG_NON_FRAGMENT_WRAPPER);
        assertNull("a fourth action leaves the message unbuilt", crowded.findViewWithTag(LargeIAMRootView.TAG_TITLE));
        assertNull(crowded.findViewWithTag(LargeIAMRootView.TAG_BUTTON[0]));
        crowded.performClick();
        await(10, () -> events("offer_dismissed").size() == 2);

        // a message without actions shows its text
        assertTrue(sdk.handleMobileMessage(Collections.singletonMap("MobileMessage",
                message("creative.mobileInAppMessage.large", graphic(), "").replace("\"actions\":[]", "\"actions\":null"))));
        // The empty action list is rewritten to null in the JSON, and the title must still be
        // shown.
        await(10, () -> plain.getWindow().getDecorView().findViewWithTag(LargeIAMRootView.TAG_TITLE) != null);
    }
}
