/*
 * Checks reconnecting after a refused connect: with a network the client retries by itself,
 * without one it waits for a connectivity broadcast. While refused, events are dropped rather than
 * cached.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dralatec.DralatecApp;

import highwayserver.HighwayServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ReconnectTest extends HighwayTestBase {

    /**
     * Runs after the base class's setup and swaps in a server that accepts no keys, so every
     * connect is refused until accept is called.
     */
    @Before
    public void refuseKeys() throws Exception {
        server.stop();
        server = new HighwayServer(0);
    }

    @Test
    public void refusedConnectIsRetriedAndDropsEventsUntilThen() throws Exception {
        DralatecHighway highway = startHighway();
        await("the refused connect", () -> received("/connect").size() == 1);
        // The 401 turned caching off: this event is dropped
        highway.sendEvent("ev_dropped", new JSONObject());

        server.accept(GAME_KEY, ENV_KEY);
        awaitEvent("hw_init");
        // The second connect is the retry.
        assertEquals(2, received("/connect").size());
        highway.sendEvent("ev_kept", new JSONObject());
        awaitEvent("ev_kept");
        // Dropped for good: it never reaches the server, even after the connect succeeds.
        assertNull(receivedEvent("ev_dropped"));
    }

    @Test
    public void networkConnectedEventConnects() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so isNetworkAvailable returns false.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        startHighway();
        await("the refused connect", () -> received("/connect").size() == 1);
        // Without a network no reconnect is scheduled
        Thread.sleep(3000);
        assertEquals(1, received("/connect").size());

        server.accept(GAME_KEY, ENV_KEY);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The broadcast reaches NetworkStateReceiver, which now sees a connected network and posts
        // the event that triggers the connect.
        DralatecApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, which Robolectric runs only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        awaitEvent("hw_init");
        assertEquals(2, received("/connect").size());
    }
}
