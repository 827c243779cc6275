/*
 * Callback reporting whether a byte payload was sent or failed.
 */
package com.elderex.iot;

public interface DataSentListener {

    void onDataSent(byte[] data);

    void onError(byte[] data, Error error);
}
