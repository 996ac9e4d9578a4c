/*
 * Checks that sending a pr_login_finished event makes the client connect a second time.
 */
package com.dralatec.highway;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends HighwayTestBase {

    @Test
    public void sentLoginEventConnectsAgain() throws Exception {
        DralatecHighway highway = startHighway();
        awaitEvent("hw_init");

        highway.sendEvent("pr_login_finished", new JSONObject());
        await("a second connect", () -> received("/connect").size() == 2);
    }
}
