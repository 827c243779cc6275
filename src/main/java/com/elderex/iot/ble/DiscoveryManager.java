package com.elderex.iot.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import org.altbeacon.beacon.service.scanner.CycledLeScanCallback;
import org.altbeacon.beacon.service.scanner.CycledLeScanner;
import org.altbeacon.bluetooth.BluetoothCrashResolver;

/**
 * The DiscoveryManager allows you to discover nearby bluetooth LE devices.
 * The devices are discovered by receiving advertisement packages that usually
 * contain the device address, name and some data.<br>
 * Found devices are collected during a scan cycle and reported to the
 * DiscoveryListener at the end of each cycle.
 */
public class DiscoveryManager {
    public final static String TAG = DiscoveryManager.class.getName();
    
    /**
     * State is static, so at most one discovery runs per process and every caller shares the same
     * scanner, filter and result list.
     */
    private static CycledLeScanner scanner;
    private static boolean scanning;
    private static BleDeviceFilter deviceFilter;
    private static long scanStartTime;
    /**
     * Holds each device seen since the last stop(); it is not emptied between scan cycles.
     */
    private static final ArrayList<BleDevice> foundDevices = new ArrayList<BleDevice>();
    
    public interface DiscoveryListener {
        void onDiscoveryStarted();
        /** Notifies that a BLE device has been found, and returns whether the discovery
         * needs to be stopped immediately. */
        boolean onBleDeviceFound(BleDevice device);
        void onDiscoveryError(Error e);
        void onDiscoveryFinished();
    }

    private static DiscoveryListener listener;

    /**
     * Asynchronously discovers Bluetooth LE devices.
     * @param context Context needed for the BluetoothCrashResolver
     * @param timeout Timeout of the discovery in milliseconds, <br>
     *                 use 0 for no timeout.
     * @param listener DiscoveryListener to receive found BLE devices
     */
    public static void discover(Context context, int timeout,
                                 DiscoveryListener listener) {
        discover(context, timeout, null, listener);
    }

    /**
     * Asynchronously discovers Bluetooth LE devices filtered by the provided
     * BleDeviceFilter.
     * @param context    Context needed for the BluetoothCrashResolver
     * @param timeout       Timeout of the discovery in milliseconds, <br>
     *                        use 0 for no timeout.
     * @param deviceFilter BleDeviceFilter instance
     * @param listener   DiscoveryListener to receive found BLE devices
     */
    public static void discover(Context context, final int timeout,
                                BleDeviceFilter deviceFilter, DiscoveryListener listener) {
        // The error goes to the caller's listener, while onDiscoveryFinished goes to the listener
        // of the discovery already running.
        if (scanning) {
            listener.onDiscoveryError(new Error("Discovery error: Discovery already started"));
            DiscoveryManager.listener.onDiscoveryFinished();
            return;
        }
        scanning = true;

        if (listener == null) {
            scanning = false;
            Log.e(TAG, "Discovery error: DiscoveryListener is null");
            if (DiscoveryManager.listener != null) DiscoveryManager.listener.onDiscoveryFinished();
            return;
        }

        DiscoveryManager.listener = listener;
        DiscoveryManager.deviceFilter = deviceFilter;
        
        // The scanner is built lazily and kept until stop() sets it to null, so the next
        // discover() after a stop builds a new scanner and crash resolver.
        if(scanner == null) {
            BluetoothCrashResolver crashResolver = new BluetoothCrashResolver(context);
            crashResolver.start();
            // Each cycle scans for 1100 ms and then pauses 400 ms, so results and timeout checks
            // come about every 1.5 s.
            scanner = CycledLeScanner.createScanner(context, 1100L, 400L,
                    false, new CycledLeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord, long timestampMillis) {
                    if(!scanning) return;
    
                    BleDevice d = new BleDevice(device, rssi, scanRecord);
    
                    // Matching uses BleDevice.equals; a match is replaced in place, so the list
                    // keeps one entry per device with its latest rssi and scan record.
                    int index = foundDevices.indexOf(d);
    
                    // Packets rejected by the filter leave the list untouched.
                    if(DiscoveryManager.deviceFilter != null) {
                        if(DiscoveryManager.deviceFilter.isCorrect(device, rssi, scanRecord)) {
                            if(index != -1) {
                                foundDevices.set(index, d);
                            } else {
                                foundDevices.add(d);
                            }
                        }
                    } else {
                        if(index != -1) {
                            foundDevices.set(index, d);
                        } else {
                            foundDevices.add(d);
                        }
                    }
    
                }
    
                @Override
                public void onCycleEnd() {
                    if(!scanning) return;

                    // Every collected device is reported again at each cycle end, not only the new
                    // ones.
                    for (BleDevice device : foundDevices) {
                        // A true return stops at once, and the remaining devices in this cycle are
                        // not reported.
                        if (DiscoveryManager.listener.onBleDeviceFound(device)) {
                            stop();
                            return;
                        }
                    }
                    // The timeout is only checked at cycle end, so with timeout 3000 the stop
                    // comes at the first cycle end at or after 3000 ms. A timeout of 0 or less
                    // never stops.
                    if (timeout > 0
                            && SystemClock.elapsedRealtime() - scanStartTime >= timeout) {
                        stop();
                    }
                }
            }, crashResolver);
        }
        
        if(scanner != null) {
            scanStartTime = SystemClock.elapsedRealtime();
            scanner.start();
            listener.onDiscoveryStarted();
        } else {
            scanning = false;
            listener.onDiscoveryError(new Error("Discovery error: Could not create BLE scanner"));
        }
    }

    /**
     * Stops the current discovery
     */
    public static void stop() {
        // Nulling the scanner forces the next discover() to build a fresh one; clearing the list
        // drops all results.
        // With no discovery running there is nothing to stop.
        if (scanner == null) return;
        scanning = false;
        scanner.stop();
        scanner = null;

        foundDevices.clear();
        listener.onDiscoveryFinished();
    }
}
