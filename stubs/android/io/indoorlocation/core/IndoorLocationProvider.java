// Stand-in for io.indoorlocation.core (not served by any reachable registry): the base of a
// location provider, which hands each dispatched location to its listeners, such as a map.
package io.indoorlocation.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class IndoorLocationProvider {
    private final List<IndoorLocationProviderListener> listeners = new CopyOnWriteArrayList<>();

    public abstract boolean supportsFloor();

    public abstract void start();

    public abstract void stop();

    public abstract boolean isStarted();

    public void addListener(IndoorLocationProviderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IndoorLocationProviderListener listener) {
        listeners.remove(listener);
    }

    public void dispatchIndoorLocationChange(IndoorLocation location) {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onIndoorLocationChange(location);
        }
    }
}
