/*
 * Checks that when the server asks for the LevelUp model, events are held until the model is
 * stored and sent, that it is sent exactly once, and that its pending flag is then cleared.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;

import highwayserver.HighwayServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class NeededMetaTest extends HighwayTestBase {
    private static final String MODEL = "{\"mainWorld\":{\"itemId\":\"main\",\"className\":\"World\"}}";

    @Test
    public void eventsWaitUntilTheNeededModelIsSentOnce() throws Exception {
        // This server asks for the LevelUp model before it takes events.
        server.stop();
        server = new HighwayServer(0, "levelupModel");
        server.accept(GAME_KEY, ENV_KEY);

        DralatecHighway highway = startHighway();
        await("connect", () -> !received("/connect").isEmpty());
        highway.sendEvent("ev_while_owed", new JSONObject());
        // The server asked for the model, and the LevelUp module has not stored it yet
        Thread.sleep(1000);
        assertTrue(received("/fastlane").isEmpty());

        KeyValueStorage.setNonEncryptedKeyValue("dralatec.levelup.model", MODEL);
        DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        // The bus event is what makes the client look again for the stored model.
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
        awaitEvent("hw_init");
        awaitEvent("ev_while_owed");
        awaitEvent("lu_init");

        List<HighwayServer.Request> requests = server.getReceived();
        // Index 0 is the connect, so the model is the very next request, ahead of any event.
        assertEquals("/meta", requests.get(1).path);
        assertEquals(new JSONObject(MODEL).toString(), requests.get(1).body.getJSONObject("levelupModel").toString());
        assertEquals(1, received("/meta").size());
        // With a default of true, a false result proves the flag was written false, not merely
        // removed.
        assertFalse(DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE)
                .getBoolean("com.dralatec.HWMetaLevelUp", true));
    }
}
