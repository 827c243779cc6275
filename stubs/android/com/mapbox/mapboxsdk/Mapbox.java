// Stand-in for the Mapbox Maps SDK for Android (not served by any reachable registry): only the
// member that the app calls. It keeps the access token and the context; it renders nothing.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }
}
