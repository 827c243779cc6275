// Stand-in for the Mapwize SDK's configuration (not served by any reachable registry): the Builder,
// build() and start() that the app calls. start() keeps the configuration for the map to read.
package io.mapwize.mapwizesdk.core;

import android.content.Context;

public final class MapwizeConfiguration {
    private static MapwizeConfiguration started;

    private final Context context;
    private final String apiKey;

    private MapwizeConfiguration(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static void start(MapwizeConfiguration configuration) {
        started = configuration;
    }

    public static final class Builder {
        private final Context context;
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public MapwizeConfiguration build() {
            return new MapwizeConfiguration(context, apiKey);
        }
    }
}
