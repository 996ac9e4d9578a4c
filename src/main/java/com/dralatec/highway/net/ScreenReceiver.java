/*
 * Keeps DralatecHighway's screen flag in step with the screen-off and screen-on broadcasts.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.highway.DralatecHighway;

/**
 * Registered by DralatecHighway for screen on and off, so the duration nagger skips touches while
 * the screen is off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves the flag as it is.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            DralatecHighway.getInstance().setScreenOn(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            DralatecHighway.getInstance().setScreenOn(true);
        }
    }
}
