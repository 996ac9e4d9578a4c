/*
 * Checks that events sent before the connect are kept and sent once connected, and that later
 * events go out at once with the same uid.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dralatec.data.KeyValueStorage;

import org.json.JSONObject;
import org.junit.Test;

public class EventsTest extends HighwayTestBase {

    @Test
    public void eventsAreCachedUntilConnectedThenSentStraight() throws Exception {
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize(GAME_KEY, ENV_KEY);
        highway.getConfig().setUrl(server.getUrl());
        highway.sendEvent("ev_offline", new JSONObject().put("coins", 5));
        // Two cached entries, the hw_init that initialize caches and ev_offline; caching is
        // awaited, not assumed done when sendEvent returns.
        await("hw_init and ev_offline in the cache",
                () -> KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*")) == 2);
        highway.start();
        awaitEvent("ev_offline");

        JSONObject offline = receivedEvent("ev_offline");
        // The cached event went out only after the connect, so it carries the uid from that
        // connect.
        assertFalse(offline.getString("uid").isEmpty());
        assertEquals(5, offline.getJSONObject("extra").getInt("coins"));

        highway.sendEvent("ev_online", new JSONObject());
        awaitEvent("ev_online");
        assertEquals(offline.getString("uid"), receivedEvent("ev_online").getString("uid"));
    }
}
