/*
 * Callback for connection state changes and connection errors.
 */
package com.elderex.iot;

public interface ConnectionListener {

    void onConnected();

    void onDisconnected();

    void onConnectionError(Error error);
}
