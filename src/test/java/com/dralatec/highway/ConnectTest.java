/*
 * Checks the first connect: its body carries the keys, the protocol version, the client time and
 * the device fields, and the uid the server answers with is used on later requests. Also checks
 * that start sends nothing before initialize.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dralatec.DralatecApp;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectTest extends HighwayTestBase {

    @Test
    public void startConnectsAndUsesTheUidItGets() throws Exception {
        // Gives the device a known id so the deviceId field can be compared.
        Settings.Secure.putString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        startHighway();
        // Waits for a touch, whose uid is checked below, rather than for the connect alone.
        await("a touch", () -> !received("/touch").isEmpty());

        JSONObject connect = received("/connect").get(0);
        assertEquals(GAME_KEY, connect.getString("gameKey"));
        assertEquals(ENV_KEY, connect.getString("envKey"));
        assertEquals(DralatecHighway.ServiceVersion, connect.getInt("hwVersion"));
        // Empty on the first connect, as the device has no uid until the server answers with one.
        assertEquals("", connect.getString("uid"));
        assertTrue(connect.has("clientTime") && connect.has("clientTimeZone"));
        JSONObject deviceInfo = connect.getJSONObject("deviceInfo");
        assertEquals("device-1", deviceInfo.getString("deviceId"));
        assertEquals("robolectric", deviceInfo.getString("platform"));
        assertEquals("android", deviceInfo.getString("deviceFamily"));
        // The config sets no country, so this one comes from the default locale.
        assertEquals("US", deviceInfo.getString("countryCode"));

        assertFalse(received("/touch").get(0).getString("uid").isEmpty());
    }

    @Test
    public void startBeforeInitializeSendsNothing() throws Exception {
        DralatecHighway.getInstance().start();

        // Without initialize there is no config, and start sends no request.
        assertNull(DralatecHighway.getInstance().getConfig());
        assertTrue(server.getReceived().isEmpty());
    }
}
