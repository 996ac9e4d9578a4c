// Stand-in for Play services' advertising id (an ad service, not available here). It answers as a
// device without Play services does, so callers fall back to their own device id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Always throws, unlike Play services, which return an Info whenever the service is
        // available.
        throw new IOException("Play services are not available on this device");
    }

    public static class Info {
        private String mId;

        public String getId() {
            return mId;
        }
    }
}
