/*
 * Drives the whole library once as a game would, against a server that asks for the LevelUp model,
 * and prints every request the server got; it fails only when an expected request never arrives.
 */
package com.dralatec.highway;

import android.content.Context;
import android.provider.Settings;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.LevelStartedEvent;

import highwayserver.HighwayServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run as a game runs it in the Android host (Robolectric), against the
 * Highway server stand-in on a free loopback port. Not part of the test run:
 * mvn -B -ntp -q test -Dtest=HighwayExample
 */
@RunWith(RobolectricTestRunner.class)
public class HighwayExample {

    @Test
    public void runAsAGame() throws Exception {
        // Port 0 takes a free port; "levelupModel" makes the server ask for that model before it
        // takes events.
        HighwayServer server = new HighwayServer(0, "levelupModel");
        // Only accepted keys get a successful connect; a server without them refuses every
        // connect.
        server.accept("example-game", "example-env");

        // A device has an ANDROID_ID; Robolectric's has none until it is set
        Settings.Secure.putString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device");
        // What the LevelUp module stores: its model, and the flag that it is not sent yet
        KeyValueStorage.setNonEncryptedKeyValue("dralatec.levelup.model",
                "{\"mainWorld\":{\"itemId\":\"main\",\"className\":\"World\",\"worlds\":[],\"missions\":[]}}");
        // True means the model is still to be sent; the library writes it back to false once the
        // model has gone out.
        DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("com.dralatec.HWMetaLevelUp", true).commit();

        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize("example-game", "example-env");
        highway.getConfig().setUrl(server.getUrl());
        highway.start();

        // A LevelUp bus event, which the library turns into a lu_level_started event.
        BusProvider.getInstance().post(new LevelStartedEvent("level-1"));
        highway.sendEvent("coins_bought", new JSONObject().put("amount", 100));

        // Polls every 50 ms for up to 20 s until the requests include both events and a touch,
        // matching on the printed form of the list.
        long deadline = System.currentTimeMillis() + 20000;
        String received;
        while (!(received = server.getReceived().toString()).contains("lu_level_started")
                || !received.contains("coins_bought") || !received.contains("/touch")) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the server did not get all requests: " + server.getReceived());
            }
            Thread.sleep(50);
        }
        // The nagger is stopped before the server so no further touch is tried against a closed
        // port.
        highway.stopDurationNagger();
        server.stop();

        System.out.println("The server received:");
        for (HighwayServer.Request request : server.getReceived()) {
            System.out.println("  " + request);
        }
    }
}
