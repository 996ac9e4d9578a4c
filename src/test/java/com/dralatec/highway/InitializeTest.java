/*
 * Checks what initialize alone does, before any start: it builds the default components and caches
 * the hw_init event. An unknown config name is rejected.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.components.LevelUpHighwayComponent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class InitializeTest extends HighwayTestBase {

    @Test
    public void initializeConfiguresComponentsAndCachesInitEvent() throws Exception {
        DralatecHighway.getInstance().initialize(GAME_KEY, ENV_KEY);

        List<HighwayComponent> components = DralatecHighway.getInstance().getConfig().getHighwayComponents();
        // The order matters to code that takes component 0 as the core one.
        assertEquals(2, components.size());
        assertTrue(components.get(0) instanceof CoreHighwayComponent);
        assertTrue(components.get(1) instanceof LevelUpHighwayComponent);

        // Caching is awaited rather than assumed done when initialize returns; the "*" key matches
        // every cached event.
        await("hw_init in the cache", () -> KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*")) == 1);
        JSONObject cached = new JSONObject(KeyValueStorage.getOneForNonEncryptedQuery(HighwayConfig.keyEvent("*")));
        // The cached value wraps the request body under postData.
        assertEquals("hw_init", cached.getJSONObject("postData").getString("name"));
        assertEquals(GAME_KEY, cached.getJSONObject("postData").getString("gameKey"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void otherConfigNameThrows() {
        // "other" is not a config name the factory knows.
        HighwayConfigFactory.create(GAME_KEY, ENV_KEY, "other");
    }
}
