// Stand-in for the maker's core module (not available here): logging and the device id.
package com.dralatec;

import android.provider.Settings;
import android.util.Log;

public class DralatecUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static String deviceId() {
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
