/*
 * Builds a HighwayConfig for a game key and environment key. The core component is always added.
 * The store, profile and level-up components are added only when their library classes are found
 * at runtime. Only the "default" configuration name is accepted.
 */
package com.dralatec.highway;

import com.dralatec.highway.components.AbstractHighwayComponent;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.components.LevelUpHighwayComponent;
import com.dralatec.highway.components.ProfileHighwayComponent;
import com.dralatec.highway.components.StoreHighwayComponent;

public class HighwayConfigFactory {

    public static final String DEFAULT_CONFIG_NAME = "default";

    public static HighwayConfig create(String gameKey, String envKey) {

        return create(gameKey, envKey, DEFAULT_CONFIG_NAME);
    }

    /**
     * Only the first configName is read and any others are ignored. An empty varargs array keeps
     * "default", so create(g, e, "default") and a call with no names give the same config.
     */
    public static HighwayConfig create(String gameKey, String envKey, String ... configName) {
        String hwConfigName = DEFAULT_CONFIG_NAME;

        if (configName.length > 0) {
            hwConfigName = configName[0];
        }

        // Any other name, for example "custom", throws IllegalArgumentException before any config
        // or component is built.
        if (!DEFAULT_CONFIG_NAME.equals(hwConfigName)) {
            throw new IllegalArgumentException("Wrong config name: " + hwConfigName);
        }

        HighwayConfig hwConfig = new HighwayConfig(gameKey, envKey);
        hwConfig.addComponent(new CoreHighwayComponent());

        // Each availability check uses Class.forName on a library class, so a component is only
        // added when its library is present.
        if (AbstractHighwayComponent.isStoreComponentAvailable()) {
            hwConfig.addComponent(new StoreHighwayComponent());
        }

        if (AbstractHighwayComponent.isProfileComponentAvailable()) {
            hwConfig.addComponent(new ProfileHighwayComponent());
        }

        if (AbstractHighwayComponent.isLevelUpComponentAvailable()) {
            hwConfig.addComponent(new LevelUpHighwayComponent());
        }

        return hwConfig;
    }
}
