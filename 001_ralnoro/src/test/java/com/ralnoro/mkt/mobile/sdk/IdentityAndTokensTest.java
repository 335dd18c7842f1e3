/*
 * Covers the SDK's identity, push-token and shutdown calls, checking the server's stored records
 * and its request log. Callbacks add their boolean outcome to results, and the tests await its
 * size; requests counts log entries by prefix. Tests run in name order.
 */
package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Identity, push tokens and shutdown through SASCollector.getInstance() against the collection-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IdentityAndTokensTest extends SdkTestSupport {

    /**
     * Copy-on-write since callbacks complete off the test thread while it polls the size.
     */
    final List<Boolean> results = new CopyOnWriteArrayList<>();

    private long requests(String prefix) {
        return tagServer.getRequests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void identitiesAreSentOnceAndDetached() throws Exception {
        sdk.identityWithType("user-7", SASCollector.IDENTITY_TYPE_LOGIN);
        // The same login twice must give a single identity event.
        sdk.identityWithType("user-7", SASCollector.IDENTITY_TYPE_LOGIN);
        await(10, () -> events("identity").size() == 1);
        JsonNode logon = events("identity").get(0).path("eventAttributes");
        assertEquals("login_id", logon.path("logon_type").asText());
        assertEquals("user-7", logon.path("logon_value").asText());

        // Path of this device's identity record, used to count the POST and DELETE requests made
        // to it.
        String device = "device/tenant01/" + sdk.getDeviceID();
        // The cast selects the IdentityCallback overload for the method reference.
        sdk.identity("c-42", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, (SASCollector.IdentityCallback) results::add);
        await(10, () -> results.size() == 1);
        JsonNode identity = tagServer.getIdentity("tenant01", sdk.getDeviceID());
        assertEquals("customer_id", identity.path("type").asText());
        assertEquals("c-42", identity.path("value").asText());
        assertEquals("example-app", identity.path("appId").asText());
        sdk.identity("c-42", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, (SASCollector.IdentityCallback) results::add);
        // The count is read at once without waiting, so it only shows that no second POST was sent
        // by then.
        assertEquals("a repeat is not sent", 1, requests("POST " + device));

        sdk.detachIdentity(results::add);
        // Detaching adds the third result, and all three must be successes.
        await(10, () -> results.size() == 3);
        assertEquals(Arrays.asList(true, true, true), results);
        assertNull(tagServer.getIdentity("tenant01", sdk.getDeviceID()));
        // Exactly one DELETE, with crossChannel=false.
        assertEquals(1, requests("DELETE " + device + "?crossChannel=false"));
        await(10, () -> events("focus").size() == 1);
        // After the detach, a focus event must follow with ns in its flags.
        assertTrue(events("focus").get(0).path("eventAttributes").path("flags").asText().contains("ns"));

        sdk.identity("c-43", SASCollector.IDENTITY_TYPE_CUSTOMER_ID, (SASCollector.IdentityCallback) results::add);
        await(10, () -> results.size() == 4);
        sdk.shutdownAndDetachIdentity(results::add);
        // The SDK counts as uninitialized right after the call, before its callback. The detach
        // still finishes, and the event thread is awaited before the record is checked.
        assertFalse(sdk.isInitialized());
        await(10, () -> results.size() == 5);
        awaitEventThreadEnded();
        assertNull(tagServer.getIdentity("tenant01", sdk.getDeviceID()));
    }

    @Test
    public void pushTokensAreRegisteredAndUnregistered() throws Exception {
        sdk.registerForMobileMessages("token-1", results::add);
        await(10, () -> results.size() == 1);
        JsonNode token = tagServer.getToken("tenant01", sdk.getDeviceID());
        assertEquals("Android-token-1", token.path("token").asText());
        assertEquals("example-app", token.path("appId").asText());
        sdk.unregisterForMobileMessages(results::add);
        await(10, () -> results.size() == 2);
        assertEquals(Arrays.asList(true, true), results);
        assertNull(tagServer.getToken("tenant01", sdk.getDeviceID()));
    }

    @Test
    public void aFailingRequestIsTriedOnceAndOncePerRetry() throws Exception {
        List<Integer> retries = InternalSingleton.get().getRemoteRetries();
        // Retries are cut to 10 and 20 and the tenant set to one the server doesn't know, so the
        // request fails. Both values are restored in finally so later tests keep their settings.
        InternalSingleton.get().setRemoteRetries(Arrays.asList(10, 20));
        sdk.setTenantID("unknown-tenant");
        try {
            sdk.registerForMobileMessages("token-2", results::add);
            await(10, () -> results.size() == 1);
        } finally {
            sdk.setTenantID("tenant01");
            InternalSingleton.get().setRemoteRetries(retries);
        }
        assertEquals(Arrays.asList(false), results);
        // A single false comes only after every try: the first attempt plus one per retry gives 3
        // PUTs.
        assertEquals(3, requests("PUT tokens/unknown-tenant/"));
    }

    @Test
    public void whenShutDownItSendsNothingAndTheServerCanShutItDown() throws Exception {
        shutdown();
        assertFalse(sdk.isInitialized());
        // After shutdown an added event must never reach the server.
        sdk.addAppEvent("after_shutdown", null);

        // A new SDK is started and pointed at the server, which is set to refuse tenant01, so
        // sending an event gets the SDK shut down.
        sdk = SASCollectorTest.started();
        sdk.setTagServer(tagServer.getUrl());
        tagSettings.setProperty("shutOffTenants", "tenant01");
        try {
            sdk.addAppEvent("refused", null);
            await(10, () -> !sdk.isInitialized());
        } finally {
            tagSettings.setProperty("shutOffTenants", "");
        }
        assertTrue(events("after_shutdown").isEmpty());
        // The refused event was still posted, so the shutdown followed the server's answer.
        assertTrue(tagServer.getRequests().stream().anyMatch(r -> r.startsWith("POST e/tenant01")));
    }
}
