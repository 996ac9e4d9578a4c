// Stand-in for the maker's core module (not available here): the app's one event bus.
package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {
    private static Bus sBus = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return sBus;
    }
}
