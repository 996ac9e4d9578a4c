/*
 * Checks that LevelUp events posted on the bus become Highway events whose extra fields are read
 * from the LevelUp values already in storage.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;

import org.json.JSONObject;
import org.junit.Test;

public class LevelUpEventsTest extends HighwayTestBase {

    @Test
    public void levelUpBusEventsBecomeHighwayEvents() throws Exception {
        // The level's completion is read from a key under the world prefix, not the level one.
        KeyValueStorage.setNonEncryptedKeyValue("levelup.world.level-1.completed", "true");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.level.level-1.timesPlayed", "3");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.level.level-1.timesStarted", "4");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.level.level-1.fastestDuration", "1500");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.world.world-1.assignedReward", "reward-1");
        startHighway();
        // Waiting for hw_init means the connect is done, so the events below are sent straight
        // rather than cached.
        awaitEvent("hw_init");

        BusProvider.getInstance().post(new GateOpenedEvent("gate-1"));
        BusProvider.getInstance().post(new LevelEndedEvent("level-1"));
        BusProvider.getInstance().post(new WorldAssignedRewardEvent("world-1"));
        awaitEvent("lu_gate_opened");
        awaitEvent("lu_level_ended");
        awaitEvent("lu_world_assigned_reward");

        assertEquals("gate-1", receivedEvent("lu_gate_opened").getJSONObject("extra").getString("id"));
        JSONObject levelEnded = receivedEvent("lu_level_ended").getJSONObject("extra");
        assertEquals("level-1", levelEnded.getString("id"));
        assertTrue(levelEnded.getBoolean("isCompleted"));
        // 3 and 4 come back as numbers although they are stored as strings.
        assertEquals(3, levelEnded.getInt("timesPlayed"));
        assertEquals(4, levelEnded.getInt("timesStarted"));
        assertEquals(1500, levelEnded.getLong("fastestDuration"));
        // No slowestDuration key was stored, so it comes back as 0.
        assertEquals(0, levelEnded.getLong("slowestDuration"));
        JSONObject reward = receivedEvent("lu_world_assigned_reward").getJSONObject("extra");
        assertEquals("world-1", reward.getString("worldId"));
        // rewardId is the value of world-1's assignedReward key, and worldId is the event's id.
        assertEquals("reward-1", reward.getString("rewardId"));
    }
}
