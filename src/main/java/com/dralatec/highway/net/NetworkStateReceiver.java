/*
 * Turns connectivity broadcasts into a bus event: each broadcast that arrives while a network is
 * connected posts a HighwayNetworkConnectedEvent for DralatecHighway to react to.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;

/**
 * Registered by DralatecHighway for connectivity changes. When the network is up it posts a
 * HighwayNetworkConnectedEvent on the bus.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast for a lost network posts nothing; the intent's contents are never read, only
        // the current connectivity state.
        if (isNetworkAvailable()) {
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
