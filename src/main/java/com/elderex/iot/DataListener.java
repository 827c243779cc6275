/*
 * Callback for raw bytes received from a connected peer.
 */
package com.elderex.iot;

public interface DataListener {

    void onDataReceived(byte[] data);
}
