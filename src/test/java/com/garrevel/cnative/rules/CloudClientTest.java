/*
 * Checks the app's network layer against the stub cloud from AppHarness and, for one case, against
 * a bare JDK HttpServer on loopback. It covers how HttpJsonClient turns a 404, a non-JSON body and
 * a reply without ok into exceptions. It also checks how AppApi.bootstrap keeps default menus and
 * stores the locales. Finally it follows how CloudQueue's listener moves through offline,
 * enabled_waiting, server_confirmed and upload_failed as sessions begin and end.
 */
package com.garrevel.cnative.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.model.BootstrapConfig;
import com.garrevel.cnative.core.network.ApiException;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.network.HttpJsonClient;
import com.garrevel.cnative.core.network.V24Api;
import com.garrevel.cnative.core.protocol.Xm1Parser;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.sync.CloudQueue;
import com.garrevel.cnative.core.sync.PacketGroupAccumulator;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The HTTP client's error handling, bootstrap parsing and the cloud queue's states. */
public class CloudClientTest extends AppHarness {
    @Test
    public void errorsCarryStatusCodeAndMessageAndAReplyWithoutOkFails() throws Exception {
        HttpJsonClient client = new HttpJsonClient();
        // The relative path is taken against the stub cloud's base URL. The stub answers an
        // unknown API with 404 and NOT_FOUND, and both end up in the exception.
        ApiException missing = assertThrows(ApiException.class, () -> client.get("api/nothing.php", false));
        assertEquals(404, missing.httpCode);
        assertEquals("NOT_FOUND", missing.errorCode);
        assertEquals("Unknown API api/nothing.php", missing.getMessage());
        // A PNG body is not JSON, so the failure is a JSONException rather than an ApiException.
        assertThrows(JSONException.class, () -> client.get(cloud.baseUrl() + "files/stub-logo.png", false));

        // Port 0 lets the OS choose a free port, and every path gets status 200 with the two bytes
        // {}.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        bare.start();
        try {
            // Status 200 alone does not mean success: a body without ok still gives API_ERROR.
            ApiException notOk = assertThrows(ApiException.class,
                    () -> client.get("http://127.0.0.1:" + bare.getAddress().getPort() + "/x", false));
            assertEquals(200, notOk.httpCode);
            assertEquals("API_ERROR", notOk.errorCode);
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void bootstrapKeepsDefaultMenusWhenNoEntryHasAKey() throws Exception {
        JSONObject served = cloud.config();
        JSONArray menus = served.getJSONArray("menus");
        JSONArray locales = served.getJSONArray("supported_locales");
        // The served menus and locales are replaced by one keyless entry and one locale. The
        // originals are kept and put back in finally, because the config object is shared.
        served.put("menus", new JSONArray().put(new JSONObject().put("tab_title", "Orphan")));
        served.put("supported_locales", new JSONArray().put("en-US"));
        try {
            BootstrapConfig config = new AppApi(app).bootstrap(false);
            // An entry with no key does not count, so all five default menus remain, with monitor
            // first.
            assertEquals(5, config.menus.size());
            assertEquals("monitor", config.menus.get(0).key);
            assertEquals(java.util.List.of("en-US"), config.supportedLocales);
            assertTrue(config.splashSize > 0);
            assertFalse(config.hasUpdate);
            assertEquals("[\"en-US\"]", SecurePrefs.getString("supported_locales_json", ""));
        } finally {
            served.put("menus", menus).put("supported_locales", locales);
        }
    }

    /**
     * Feeds HW, SYS, PORT and CELL frames with sequence numbers 1 to 4, so the last accept returns
     * a complete group for the given UID.
     */
    private static PacketGroupAccumulator.Result group(String uid) {
        PacketGroupAccumulator groups = new PacketGroupAccumulator();
        groups.accept(Xm1Parser.parse("XM1,HW,UID:" + uid + ",MODEL:XM-000"), 1);
        groups.accept(Xm1Parser.parse("XM1,SYS,SOC:44"), 2);
        groups.accept(Xm1Parser.parse("XM1,PORT,USBW:0"), 3);
        return groups.accept(Xm1Parser.parse("XM1,CELL,CELLS:3.3"), 4);
    }

    @Test
    public void queueReportsOfflineWaitingConfirmedAndFailed() throws Exception {
        CloudQueue queue = new CloudQueue(app);
        String[] last = new String[3];
        queue.setListener((state, pending, session, activation) -> {
            last[0] = state;
            last[1] = session;
            last[2] = activation;
        });
        // With an empty UID the queue reports offline, and a group offered in that state is not
        // kept, so pending stays 0.
        queue.beginSession("", "XM-000", "", "L-Q0");
        waitFor("offline", () -> "offline".equals(last[0]));
        queue.offerCompleteGroup(group("XM0A00000000Q1"));
        assertEquals(0, queue.pending());

        queue.beginSession("XM0A00000000Q1", "XM-000", "", "L-Q1");
        waitFor("waiting", () -> "enabled_waiting".equals(last[0]));
        queue.offerCompleteGroup(group("XM0A00000000Q1"));
        waitFor("confirmed", () -> "server_confirmed".equals(last[0]));
        // After confirmation the listener reports the cloud session id, prefixed CS-, and the
        // queue resolves the local id L-Q1 to that same id.
        assertTrue(last[1].startsWith("CS-"));
        assertEquals(last[1], queue.resolvedSession("L-Q1"));
        assertFalse(last[2].isEmpty());

        V24Api v24 = new V24Api(app);
        // The session is ended on the server first, so the next upload into it fails and the group
        // is dropped rather than left pending.
        v24.sessionEnd(new JSONObject().put("session_id", last[1]));
        queue.beginSession("XM0A00000000Q1", "XM-000", "", last[1]);
        queue.offerCompleteGroup(group("XM0A00000000Q1"));
        waitFor("failed", () -> "upload_failed".equals(last[0]));
        assertEquals(0, queue.pending());
    }
}
