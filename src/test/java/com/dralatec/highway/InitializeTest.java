package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.components.LevelUpHighwayComponent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Before
    public void resetHighway() {
        ReflectionHelpers.setStaticField(DralatecHighway.class, "sInstance", null);
    }

    @Test
    public void initializeConfiguresComponentsAndCachesInitEvent() throws Exception {
        DralatecHighway.getInstance().initialize("game", "env");

        List<HighwayComponent> components = DralatecHighway.getInstance().getConfig().getHighwayComponents();
        assertEquals(2, components.size());
        assertTrue(components.get(0) instanceof CoreHighwayComponent);
        assertTrue(components.get(1) instanceof LevelUpHighwayComponent);

        long deadline = System.currentTimeMillis() + 5000;
        while (KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*")) == 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        JSONObject cached = new JSONObject(KeyValueStorage.getOneForNonEncryptedQuery(HighwayConfig.keyEvent("*")));
        assertEquals("hw_init", cached.getJSONObject("postData").getString("name"));
        assertEquals("game", cached.getJSONObject("postData").getString("gameKey"));
    }
}
