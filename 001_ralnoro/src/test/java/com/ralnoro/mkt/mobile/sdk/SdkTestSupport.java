package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnoro.stubs.tagserver.TagServer;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example app's SDK (SASCollector.getInstance()) against the collection-server stand-in, which
 * runs for the whole test class. The first test starts the SDK as the app does (in that test's
 * application, so in a class whose tests run in name order, a test that starts activities comes
 * first), and the others go on with it.
 */
public abstract class SdkTestSupport {

    protected static TagServer tagServer;
    /** the stand-in's settings, which it reads on every request */
    protected static Properties tagSettings;
    protected SASCollector sdk;
    protected final List<String> delivered = new CopyOnWriteArrayList<>();

    @Before
    public void startSdk() throws Exception {
        if (tagServer == null) {
            tagSettings = TagServer.defaultSettings();
            tagSettings.setProperty("port", "0");
            tagServer = new TagServer(tagSettings);
            tagServer.start();
        }
        sdk = SASCollectorTest.started();
        sdk.setTagServer(tagServer.getUrl());
        // The SDK calls back from its own thread, hence the copy-on-write list.
        sdk.setEventCallback(delivered::add);
    }

    /** Shuts the SDK down and waits until its event thread has ended, so that it can start again. */
    protected void shutdown() throws InterruptedException {
        sdk.shutdown();
        awaitEventThreadEnded();
    }

    /** Waits until the event thread of a shut down SDK has ended: it ends when it wakes up and finds itself stopped. */
    protected static void awaitEventThreadEnded() throws InterruptedException {
        await(10, () -> {
            // Interrupting wakes a sleeping event thread so it finds itself stopped without
            // waiting for its own wake-up.
            Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SASCollector Event Thread")).forEach(Thread::interrupt);
            return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SASCollector Event Thread"));
        });
    }

    /** Waits for the condition, letting the main looper run what the SDK posts to it. */
    protected static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked again after the loop, so one reached right at the deadline
        // still passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            // Work the SDK posts to the main thread runs only when the looper is idled.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("condition not reached in " + seconds + " s", condition.getAsBoolean());
    }

    /** The events of the example app's tenant at the stand-in, of one type. */
    protected static List<JsonNode> events(String type) {
        // Only tenant01's events are counted. Events sent under another tenant are not counted
        // here.
        return tagServer.getEvents("tenant01").stream().filter(e -> type.equals(e.path("eventType").asText())).collect(Collectors.toList());
    }
}
