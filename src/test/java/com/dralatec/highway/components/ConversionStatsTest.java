/*
 * Checks the conversion stats that the core component builds from the stored LevelUp model and
 * progress.
 */
package com.dralatec.highway.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class ConversionStatsTest extends HighwayTestBase {

    @Test
    public void statsComeFromTheStoredModel() throws Exception {
        // World main holds the missions m1 and m2 and the levels A and B.
        KeyValueStorage.setNonEncryptedKeyValue("dralatec.levelup.model", "{\"mainWorld\":{"
                + "\"itemId\":\"main\",\"className\":\"World\","
                + "\"missions\":[{\"itemId\":\"m1\"},{\"itemId\":\"m2\"}],"
                + "\"worlds\":[{\"itemId\":\"A\",\"className\":\"Level\"},{\"itemId\":\"B\",\"className\":\"Level\"}]}}");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.world.main.completed", "true");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.world.A.completed", "true");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.level.A.timesCompleted", "2");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.level.A.timesPlayed", "3");
        KeyValueStorage.setNonEncryptedKeyValue("levelup.mission.m2.completed", "true");
        DralatecHighway.getInstance().initialize(GAME_KEY, ENV_KEY);

        // Component 0 is the core one.
        AbstractHighwayComponent component = (AbstractHighwayComponent)
                DralatecHighway.getInstance().getConfig().getHighwayComponents().get(0);
        JSONObject stats = component.generateConversionStats();

        // main and A are both marked completed, and a level counts as a world here too.
        assertEquals(2, stats.getInt("completedWorlds"));
        assertEquals(1, stats.getInt("completedLevels"));
        // Only A has a stored timesPlayed value.
        assertEquals(1, stats.getInt("playedLevels"));
        // B has no timesCompleted key and is left out of this map, while the played map below
        // lists it with 0.
        assertEquals("{\"total\":2,\"levels\":{\"A\":2}}", stats.getJSONObject("timesCompletedLevels").toString());
        assertEquals(3, stats.getJSONObject("timesPlayedLevels").getInt("total"));
        assertEquals(3, stats.getJSONObject("timesPlayedLevels").getJSONObject("levels").getInt("A"));
        assertEquals(0, stats.getJSONObject("timesPlayedLevels").getJSONObject("levels").getInt("B"));
        // Of m1 and m2, only m2 is marked completed.
        assertEquals(1, stats.getInt("completedMissions"));
        // A timestamp, so only that it is set is checked.
        assertTrue(stats.getLong("convertedAt") > 0);
    }
}
