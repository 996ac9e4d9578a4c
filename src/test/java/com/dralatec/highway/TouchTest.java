/*
 * Checks the periodic touch: it pauses while the screen is off, resumes when the screen is on, and
 * ends when the nagger is stopped.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dralatec.DralatecApp;

import org.junit.Test;

public class TouchTest extends HighwayTestBase {

    @Test
    public void touchesWhileTheScreenIsOnUntilStopped() throws Exception {
        DralatecHighway highway = startHighway();
        awaitEvent("hw_init");
        await("the first touch", () -> received("/touch").size() == 1);

        // Right after a touch the next one is 5 s away
        DralatecApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the main looper so the broadcast reaches ScreenReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        // 6 s is past the 5 s gap, so with the screen on a second touch would have come by now.
        Thread.sleep(6000);
        assertEquals(1, received("/touch").size());

        DralatecApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        await("a touch with the screen on", () -> received("/touch").size() == 2);

        highway.stopDurationNagger();
        Thread.sleep(6000);
        assertEquals(2, received("/touch").size());
    }
}
