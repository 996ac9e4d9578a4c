/*
 * Checks sendMetaData: before the connect nothing is sent and the handler is not called, while
 * connected the server's answer reaches the handler as success or error.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import highwayserver.HighwayServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SendMetaDataTest extends HighwayTestBase {
    /**
     * Filled by the handler, so it records which callbacks ran and in what order.
     */
    private final List<String> heard = new ArrayList<String>();

    private final DralatecHighway.ISendMetaResponseHandler handler = new DralatecHighway.ISendMetaResponseHandler() {
        @Override
        public synchronized void success() {
            heard.add("success");
        }

        @Override
        public synchronized void error() {
            heard.add("error");
        }
    };

    @Test
    public void metaIsSentOnlyWhileConnectedAndTheHandlerHearsTheAnswer() throws Exception {
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize(GAME_KEY, ENV_KEY);
        highway.getConfig().setUrl(server.getUrl());
        highway.sendMetaData(new JSONObject().put("gameMeta", 1), handler);
        // A fixed wait, since the absence of a request or a callback cannot be awaited.
        Thread.sleep(500);
        assertTrue(received("/meta").isEmpty());
        assertTrue(heard.isEmpty());

        highway.start();
        awaitEvent("hw_init");
        highway.sendMetaData(new JSONObject().put("gameMeta", 2), handler);
        await("success", () -> heard.size() == 1);
        assertEquals(2, received("/meta").get(0).getInt("gameMeta"));

        // A server with no accepted keys refuses the request, which the handler hears as error.
        HighwayServer refusing = new HighwayServer(0);
        try {
            highway.getConfig().setUrl(refusing.getUrl());
            highway.sendMetaData(new JSONObject().put("gameMeta", 3), handler);
            await("error", () -> heard.size() == 2);
        } finally {
            refusing.stop();
        }
        // One callback for each request sent, and none for the one made before connecting.
        assertEquals("[success, error]", heard.toString());
    }
}
