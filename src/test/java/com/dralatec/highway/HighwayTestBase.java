/*
 * Gives each test a clean singleton, country code and bus, a fresh server on a free port that
 * accepts the test keys, and helpers to start Highway against it and to wait for what it receives.
 * Tests that need another server stop this one and assign their own to the field, which
 * stopHighway then stops.
 */
package com.dralatec.highway;

import static org.junit.Assert.fail;

import com.dralatec.BusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import highwayserver.HighwayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs Highway as a game does, against the server stand-in on a free loopback port. Robolectric
 * keeps static state between tests, so the singleton, the country code and the bus start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HighwayTestBase {
    protected static final String GAME_KEY = "game-key";
    protected static final String ENV_KEY = "env-key";

    protected HighwayServer server;

    @Before
    public void resetHighway() throws Exception {
        ReflectionHelpers.setStaticField(DralatecHighway.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DralatecHighway.class, "sCountryCode", null);
        ReflectionHelpers.setStaticField(BusProvider.class, "sBus", new Bus(ThreadEnforcer.ANY));
        server = new HighwayServer(0);
        // Without this the server refuses the keys, which ReconnectTest relies on.
        server.accept(GAME_KEY, ENV_KEY);
    }

    @After
    public void stopHighway() {
        // Stops the periodic touches so none keeps running past the test.
        DralatecHighway.getInstance().stopDurationNagger();
        server.stop();
    }

    /** initialize, point the config at the server, start. */
    protected DralatecHighway startHighway() {
        DralatecHighway highway = DralatecHighway.getInstance();
        // initialize must come first, as it creates the config whose URL is set next, and the URL
        // must be set before start connects.
        highway.initialize(GAME_KEY, ENV_KEY);
        highway.getConfig().setUrl(server.getUrl());
        highway.start();
        return highway;
    }

    /** @return the bodies the server received on a path, in order */
    protected List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (HighwayServer.Request request : server.getReceived()) {
            if (request.path.equals(path)) {
                // Bodies keep the server's order, so index 0 is the earliest request on that path.
                bodies.add(request.body);
            }
        }
        return bodies;
    }

    /** @return the body of the first event of that name that the server received, or null */
    protected JSONObject receivedEvent(String name) {
        for (JSONObject body : received("/fastlane")) {
            // optString gives "" for a body without a name, so such a body never matches a real
            // event name.
            if (body.optString("name").equals(name)) {
                return body;
            }
        }
        return null;
    }

    /**
     * Polls the condition every 20 ms for up to 10 s and fails with everything the server has
     * received so far; an exception thrown by the condition ends the wait at once.
     */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; the server received " + server.getReceived());
            }
            Thread.sleep(20);
        }
    }

    protected void awaitEvent(String name) throws Exception {
        await(name, () -> receivedEvent(name) != null);
    }
}
