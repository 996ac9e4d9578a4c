// Stand-in for the maker's core module (not available here): the Application that keeps the
// app's context for the modules.
package com.dralatec;

import android.app.Application;
import android.content.Context;

public class DralatecApp extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
