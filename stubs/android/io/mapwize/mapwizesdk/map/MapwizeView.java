// Stand-in for the Mapwize SDK's map view (not served by any reachable registry): it renders no
// map, and shows as text the last location of the indoor location provider it is given.
package io.mapwize.mapwizesdk.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;

import java.util.Locale;

public class MapwizeView extends TextView implements IndoorLocationProviderListener {

    public MapwizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndoorLocationProvider(IndoorLocationProvider provider) {
        provider.addListener(this);
    }

    @Override
    public void onIndoorLocationChange(final IndoorLocation location) {
        post(() -> setText(String.format(Locale.ROOT, "You are here: %.6f, %.6f, floor %s",
                location.getLatitude(), location.getLongitude(), location.getFloor())));
    }
}
