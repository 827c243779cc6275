/*
 * Broadcast receiver that checks the active network each time it gets a broadcast and passes a
 * connected flag to its listener. It hears only the broadcasts it has been registered for.
 */
package com.elderex.indoorlocation.implementation.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener, on each connectivity broadcast, whether the device is now connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface Listener {
        void onConnectivityChanged(boolean isConnected);
    }

    private final Listener listener;

    public ConnectivityReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as disconnected, and so does a network that exists but is not
        // yet connected.
        listener.onConnectivityChanged(network != null && network.isConnected());
    }
}
