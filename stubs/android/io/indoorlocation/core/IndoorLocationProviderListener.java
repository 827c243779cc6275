// Stand-in for io.indoorlocation.core (not served by any reachable registry): what listens to a
// provider's locations.
package io.indoorlocation.core;

public interface IndoorLocationProviderListener {
    void onIndoorLocationChange(IndoorLocation location);
}
