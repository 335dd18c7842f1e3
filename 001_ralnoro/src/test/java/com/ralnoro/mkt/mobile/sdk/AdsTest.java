/*
 * Drives the SDK's banner and interstitial ads end to end in Robolectric. Each test opens the
 * example activity, loads a spot, lets showPage stand in for the web engine, and then sends MRAID
 * commands through mraid. It checks the delegate's calls, the collected events and the activities
 * the SDK starts. Started activities are not run on their own, so the tests build them from the
 * recorded intent and drive their lifecycle by hand.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.InterstitialActivity;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.mkt.mobile.example.ExampleActivity;
import com.ralnoro.mkt.mobile.sdk.ads.SASCollectorAd;
import com.ralnoro.mkt.mobile.sdk.ads.SASCollectorInterstitialAd;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Banner and interstitial ads in the example app. Robolectric's WebView runs no page: the test
 * plays the browser engine's part (the page's requests and the WebViewClient's callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends SdkTestSupport {

    /**
     * JUnit makes a new test instance for each test, so the list starts empty in each. A
     * CopyOnWriteArrayList lets the test read and iterate it while callbacks add to it from any
     * thread.
     */
    final List<String> delegateCalls = new CopyOnWriteArrayList<>();

    /**
     * Records each callback as a short string that the tests look for, with the error code and
     * description for a failure, e.g. "failed 404 Spot Not Found".
     */
    final AdDelegate delegate = new AdDelegate() {
        @Override
        public void onLoaded(AbstractAd ad) {
            delegateCalls.add("loaded");
        }

        @Override
        public void onDefaultLoaded(AbstractAd ad) {
            delegateCalls.add("default");
        }

        @Override
        public void onLoadFailed(AbstractAd ad, int errorCode, String description, String failingURL) {
            delegateCalls.add("failed " + errorCode + " " + description);
        }

        @Override
        public void onClosed(AbstractAd ad) {
            delegateCalls.add("closed");
        }

        @Override
        public boolean willExpand(AbstractAd ad, String url) {
            delegateCalls.add("expand");
            // Returning true lets the expansion go ahead, as the banner test's expand step checks.
            return true;
        }
    };

    /**
     * A minimal main-frame GET with a gesture, enough to route a URL through the WebViewClient as
     * the engine would.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Waits until the ad's content is in its web view, then plays the engine that shows it: mraid.js, the body, the load. */
    static ShadowWebView.LoadDataWithBaseURL showPage(WebView web) throws Exception {
        ShadowWebView engine = Shadows.shadowOf(web);
        // The content is loaded asynchronously, so this waits for the SDK's loadDataWithBaseURL
        // call; the 10 passed to await bounds the wait.
        await(10, () -> engine.getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = engine.getLastLoadDataWithBaseURL();
        // The SDK must answer the page's mraid.js request itself, from under the page's base URL.
        if (page.data.contains("mraid.js")) {
            WebResourceResponse mraid = engine.getWebViewClient().shouldInterceptRequest(web, request(page.baseUrl + "/mraid.js"));
            try (InputStream script = mraid.getData()) {
                assertTrue("mraid.js is served by the SDK", new String(script.readAllBytes(), StandardCharsets.UTF_8).contains("window.mraidBridge"));
            }
        }
        // DOTALL lets the pattern span lines. For "<html><body id=a>Hi</body></html>" it keeps
        // "Hi", and data without a body tag passes through whole.
        String body = page.data.replaceAll("(?s).*<body[^>]*>(.*)</body>.*", "$1");
        Object bridge = engine.getJavascriptInterface("SASIA_MRAID");
        // The bridge is found by its JavaScript name and called by reflection; setAccessible lets
        // the call through even when the bridge's class is not public.
        Method receiveInnerHTML = bridge.getClass().getMethod("receiveInnerHTML", String.class);
        receiveInnerHTML.setAccessible(true);
        receiveInnerHTML.invoke(bridge, body);
        // Finishing the page after its HTML was reported, then idling the main looper, runs the
        // callbacks the SDK posts there before the caller asserts.
        engine.getWebViewClient().onPageFinished(web, page.baseUrl);
        ShadowLooper.idleMainLooper();
        return page;
    }

    /** The page's mraid.js sends a command. */
    static void mraid(WebView web, String command) {
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("mraid://" + command));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBannerIsShownWithMraidAndItsClickOpensTheBrowser() throws Exception {
        // Taking the counts first makes the later waits independent of events that earlier tests
        // left behind.
        int viewable = events("spot_viewable").size(), clicked = events("spot_clicked").size();
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        SASCollectorAd banner = new SASCollectorAd(app);
        ((ViewGroup) app.findViewById(android.R.id.content)).addView(banner);
        banner.setDelegate(delegate);
        // The customer attribute is filled into the creative, which the next assertion finds as
        // "Welcome, Ana".
        banner.load("welcome-banner", Collections.singletonMap("customer", "Ana"));
        ShadowWebView.LoadDataWithBaseURL shown = showPage(banner.getWebView());
        assertTrue(shown.data.contains("Welcome, Ana"));
        // The base URL is the tag server's URL without its "/t" path, so relative resources load
        // from that server.
        assertTrue("the page's resources come from the server", shown.baseUrl.startsWith(tagServer.getUrl().replace("/t", "")));
        await(10, () -> events("spot_viewable").size() == viewable + 1);
        assertEquals(SpotsTest.CREATIVE, events("spot_viewable").get(viewable).path("eventAttributes").path("creative_id").asText());
        assertEquals("loaded", delegateCalls.get(0));

        WebView web = banner.getWebView();
        // No JavaScript has been sent to the web view yet; the SDK answers with sdkExecutionDone
        // only after the page reports "loaded".
        assertNull("nothing goes to the page before mraid.js has loaded", Shadows.shadowOf(web).getLastLoadedUrl());
        mraid(web, "loaded");
        assertEquals("javascript:window.mraidBridge.sdkExecutionDone();", Shadows.shadowOf(web).getLastLoadedUrl());

        // The target is URL-encoded into one path segment of the command. The click event records
        // it, and the SDK opens it in its own in-app browser activity.
        mraid(web, "open/" + Uri.encode("https://shop.example.com/welcome"));
        await(10, () -> events("spot_clicked").size() == clicked + 1);
        assertTrue(events("spot_clicked").get(clicked).path("eventAttributes").path("uri").asText().endsWith("https://shop.example.com/welcome"));
        Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialWebActivity.class.getName(), browser.getComponent().getClassName());
        ActivityController<InterstitialWebActivity> page = Robolectric.buildActivity(InterstitialWebActivity.class, browser).setup();
        List<ImageView> buttons = imageViews(page.get().findViewById(android.R.id.content));
        // imageViews lists buttons in view-tree order, so index 3 is taken to be the close button.
        assertEquals("back, forward, refresh and close", 4, buttons.size());
        buttons.forEach(button -> assertNotNull(button.getDrawable()));
        buttons.get(3).performClick();
        page.pause().stop().destroy();

        // The banner's container is kept to check that expansion moves the web view away and that
        // collapsing brings it back.
        ViewParent container = web.getParent();
        mraid(web, "expand");
        assertTrue(delegateCalls.toString(), delegateCalls.contains("expand"));
        Intent expanded = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<InterstitialActivity> screen = Robolectric.buildActivity(InterstitialActivity.class, expanded).setup();
        assertNotSame("the expanded ad shows in the interstitial", container, web.getParent());
        // The first close of an expanded ad collapses it without telling the delegate; only a
        // close in the banner state reports closed.
        mraid(web, "close");
        screen.pause().stop().destroy();
        assertFalse("closing the expanded ad collapses it", delegateCalls.contains("closed"));
        assertSame("the ad is back in the banner", container, web.getParent());
        mraid(web, "close");
        assertTrue(delegateCalls.toString(), delegateCalls.contains("closed"));
    }

    @Test
    public void anInterstitialShowsFullScreenWithItsCloseIconAndClosing() throws Exception {
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        SASCollectorInterstitialAd interstitial = new SASCollectorInterstitialAd(app);
        interstitial.setDelegate(delegate);
        interstitial.load("welcome-banner", Collections.singletonMap("customer", "Ana"));
        assertTrue(showPage(interstitial.getWebView()).data.contains("Welcome, Ana"));
        await(10, () -> delegateCalls.contains("loaded"));
        interstitial.show();
        Intent shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<InterstitialActivity> opened = Robolectric.buildActivity(InterstitialActivity.class, shown).setup();
        InterstitialActivity screen = opened.get();
        View content = screen.findViewById(android.R.id.content);
        ImageView close = imageViews(content).get(0);
        assertNotNull("the close icon", close.getDrawable());

        WebView web = interstitial.getWebView();
        mraid(web, "loaded");
        // The third parameter asks for a custom close, so the SDK hides its icon;
        // useCustomClose/false brings the icon back.
        mraid(web, "setExpandProperties/-1/-1/true");
        assertNull("the ad draws its own close control", close.getDrawable());
        mraid(web, "useCustomClose/false");
        assertNotNull(close.getDrawable());

        // A full pause, save, stop and restart before the click shows that the close icon still
        // works after the screen went to the background.
        opened.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        close.performClick();
        ShadowLooper.idleMainLooper();
        await(10, () -> events("spot_closed").size() == 1);
        assertTrue(delegateCalls.contains("closed"));

        // Rebuilding the activity from the same intent after the ad closed finishes it at once,
        // with no ad left to show.
        opened.pause().stop().destroy();
        assertTrue("closed after a trip to the background, the screen keeps no ad",
                Robolectric.buildActivity(InterstitialActivity.class, shown).create().get().isFinishing());
    }

    @Test
    public void anUnknownSpotAndAnAdWithoutHtmlFail() throws Exception {
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        int failed = events("spot_failed").size();
        SASCollectorAd unknown = new SASCollectorAd(app);
        unknown.setDelegate(delegate);
        // An unknown spot fails on the server's answer and never reaches the web view, so the
        // failure comes with the HTTP status.
        unknown.load("nowhere", null);
        await(10, () -> delegateCalls.contains("failed 404 Spot Not Found"));

        SASCollectorAd blank = new SASCollectorAd(app);
        blank.setDelegate(delegate);
        blank.load("blank", null);
        // The blank spot's page is played through like any other; the SDK then finds no HTML in
        // its body and fails with code 1.
        showPage(blank.getWebView());
        // Two more spot_failed events are awaited, after the two failed loads.
        await(10, () -> events("spot_failed").size() == failed + 2);
        assertTrue(delegateCalls.toString(), delegateCalls.contains("failed 1 noHtmlContent"));
        assertTrue(events("spot_failed").stream().anyMatch(e -> "No HTML content".equals(e.path("eventAttributes").path("errorCode").asText())));
    }

    @Test
    public void withLocalResourcesThePageIsBasedOnTheAppsAssets() throws Exception {
        Activity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        SASCollectorAd banner = new SASCollectorAd(app);
        banner.useLocalResources(true, "/ads");
        banner.load("welcome-banner", null);
        assertEquals("file:///android_asset/ads", showPage(banner.getWebView()).baseUrl);

        sdk.useLocalResourcesForSpots(true, "spots");
        try {
            SASCollectorAd other = new SASCollectorAd(app);
            other.load("welcome-banner", null);
            assertEquals("file:///android_asset/spots", showPage(other.getWebView()).baseUrl);
        } finally {
            // Reset in finally, since the setting is SDK-wide and would carry into later tests.
            sdk.useLocalResourcesForSpots(false, null);
        }
    }

    /**
     * Depth-first, parent before children, so the list follows the order of the view tree.
     */
    private static List<ImageView> imageViews(View view) {
        List<ImageView> found = new java.util.ArrayList<>();
        if (view instanceof ImageView)
            found.add((ImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(imageViews(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
