/*
 * Checks how the platform and country fields are derived from the device and from the config.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public class DeviceFieldsTest extends HighwayTestBase {

    @Test
    public void platformIsManufacturerAndModelAsOneToken() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("X1 Pro/2");
        // "Maker" and "X1 Pro/2" are lowercased and joined with '_', and the space and '/' each
        // become '_'.
        assertEquals("maker_x1_pro_2", DralatecHighway.getInstance().getPlatform());

        // A fresh singleton is needed so the changed model is read again.
        ReflectionHelpers.setStaticField(DralatecHighway.class, "sInstance", null);
        ShadowBuild.setModel("Maker One;S.2$");
        // Each of ' ', ';', '.' and '$' becomes one '_', so the trailing '$' leaves a trailing
        // '_'.
        assertEquals("maker_one_s_2_", DralatecHighway.getInstance().getPlatform());
    }

    @Test
    public void configCountryWinsOverLocale() {
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize(GAME_KEY, ENV_KEY);
        highway.getConfig().setCountryCode("IL");
        assertEquals("IL", highway.getCountry());

        highway.getConfig().setCountryCode(null);
        assertEquals("US", highway.getCountry());
    }

    @Test
    @Config(qualifiers = "en")
    public void noCountryInLocaleNorLocationGivesEmpty() {
        DralatecHighway.getInstance().initialize(GAME_KEY, ENV_KEY);
        // With the qualifier "en" the locale has no region and nothing else supplies a country, so
        // the field is empty.
        assertEquals("", DralatecHighway.getInstance().getCountry());
    }
}
