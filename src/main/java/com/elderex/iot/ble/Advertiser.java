/*
 * Process-wide singleton that runs one Bluetooth LE advertisement carrying caller-supplied
 * manufacturer data. advertise() checks platform support and adapter state, builds the data and
 * settings, and starts advertising with one cached AdvertiseCallback. That callback's success path
 * sets the advertising flag and registers a receiver that pauses and resumes the broadcast as
 * Bluetooth turns off and on. stopAdvertising() reverses these steps and needs a prior successful
 * start. All outcomes reach the optional AdvertisingListener.
 */
package com.elderex.iot.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Internally this class uses android.bluetooth.le.BluetoothLeAdvertiser, so it is available only
 * for minimum SDK API 21 and only on devices that supports BLE advertising.
 */
public class Advertiser {

    public static final String TAG = Advertiser.class.getName();

    public static final String SUPPORTED = "SUPPORTED";
    public static final String NOT_SUPPORTED_MIN_SDK = "NOT_SUPPORTED_MIN_SDK";
    public static final String NOT_SUPPORTED_BLE = "NOT_SUPPORTED_BLE";
    public static final String NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS = "NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS";
    public static final String NOT_SUPPORTED_CANNOT_GET_ADVERTISER = "NOT_SUPPORTED_CANNOT_GET_ADVERTISER";

    /**
     * Eagerly created; every caller shares the same flag, callback, receiver and advertiser.
     */
    private static final Advertiser INSTANCE = new Advertiser();

    private AdvertisingListener listener;
    /**
     * Set true only in onStartSuccess, so a second advertise() call made before the first start
     * succeeds is not rejected by the check below.
     */
    private boolean advertising = false;
    /**
     * Created once and reused, because stopAdvertising must receive the same callback object that
     * started the advertisement.
     */
    private AdvertiseCallback advertiseCallback;
    /**
     * Rebuilt on each advertise() call but registered only after a successful start.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * Cached by getLeAdvertiser on its first non-null lookup.
     */
    private BluetoothLeAdvertiser advertiser;

    private Advertiser() {
    }

    public static Advertiser getInstance() {
        return INSTANCE;
    }

    /**
     * Sets listener that will receive information about advertising state.
     * When this method is not used, none will be notified about advertising state.
     *
     * @param listener listener for advertising state
     */
    public void setListener(AdvertisingListener listener) {
        this.listener = listener;
    }

    /**
     * Start advertising advData.
     * @param advData manufacturer specific payload
     * @param connectable if true, it allows to request connection to device
     */
    public void advertise(final Context context, byte[] advData, boolean connectable) {
        if (advertising) {
            if (listener != null) {
                listener.onAdvertisingError(new Error("Advertising error: advertising already started"));
            }
            return;
        }
        String supported = isBluetoothAdvertisingSupported(context);
        // NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS is allowed through; if no
        // advertiser can be obtained, the null branch below reports the error instead.
        if (!supported.equals(SUPPORTED) && !supported.equals(NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS)) {
            reportNotSupported(supported);
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Checked only at start; later adapter state changes are handled by stateReceiver once
        // advertising runs.
        if (!bluetoothAdapter.isEnabled()) {
            if (listener != null) {
                listener.onAdvertisingError(new Error("Advertising error: Bluetooth not enabled."));
            }
            return;
        }

        // Constructs AdvertiseData
        final AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(76, advData)
                .build();

        // Constructs AdvertiseSettings
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        // Low-latency mode with the highest transmit power favours fast discovery over battery
        // use.
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setConnectable(connectable);
        // max tx power
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        final AdvertiseSettings settings = builder.build();

        // Start advertising
        BluetoothLeAdvertiser advertiser = getLeAdvertiser(context);
        if (advertiser != null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Pause advertising when Bluetooth is turned off, restart it when turned back on
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // Defaults to BluetoothAdapter.ERROR, so an intent missing the extra
                        // matches no case and is ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                // Stopped while the adapter is still on, since the advertiser
                                // refuses calls once it is off.
                                Log.d(TAG, "Bluetooth disabled, pause advertising");
                                advertiser.stopAdvertising(getAdvertiseCallback(context));

                                break;
                            // The restart reuses the cached callback, so a successful resume runs
                            // onStartSuccess again and reports onAdvertisingStarted once more.
                            case BluetoothAdapter.STATE_ON:
                                Log.d(TAG, "Bluetooth enabled, restart advertising");
                                advertiser.startAdvertising(settings, advertiseData, getAdvertiseCallback(context));
                                break;
                        }
                    }
                }
            };
            // Success and failure arrive asynchronously through the cached callback; this call
            // only requests the start.
            advertiser.startAdvertising(settings, advertiseData, getAdvertiseCallback(context));
        } else {
            if (listener != null) {
                listener.onAdvertisingError(new Error("Advertising error: cannot get Bluetooth LE advertiser instance"));
            }
        }
    }

    private BluetoothLeAdvertiser getLeAdvertiser(Context context) {
        // After one successful lookup, later calls return the cached instance and never query the
        // adapter again.
        if (advertiser == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        return advertiser;
    }

    private void reportNotSupported(String supported) {
        String cause;
        switch (supported) {
            case NOT_SUPPORTED_MIN_SDK:
                cause = "Bluetooth LE advertising is not available on Android SDK API version lower than 21";
                break;
            case NOT_SUPPORTED_BLE:
                cause = "Bluetooth LE is not supported on this device";
                break;
            case NOT_SUPPORTED_CANNOT_GET_ADVERTISER:
                cause = "cannot get Bluetooth LE advertiser";
                break;
            default:
                // Any other code, including one this method has no text for, is reported as the
                // raw code string.
                cause = supported;
                break;
        }

        // not supported
        if (listener != null) {
            listener.onAdvertisingError(new Error("Advertising error: " + cause));
        }
    }

    /**
     * Stops advertising
     */
    public void stopAdvertising(Context context) {
        // Refuses to stop unless a start succeeded, which also keeps unregisterReceiver from
        // running on a receiver that was never registered.
        if (!advertising) {
            if (listener != null) {
                listener.onAdvertisingError(new Error("Advertising error: advertising not yet started"));
            }
            return;
        }
        // The receiver is removed first, so a Bluetooth state change can't restart advertising
        // during shutdown.
        context.unregisterReceiver(stateReceiver);
        advertiser.stopAdvertising(getAdvertiseCallback(context));
        if (listener != null) {
            listener.onAdvertisingStopped();
        }
        advertising = false;
    }

    /**
     * @return true if currently advertising
     */
    public boolean isAdvertising() {
        return advertising;
    }

    /**
     * See return values
     *
     * @return <code>"NOT_SUPPORTED_MIN_SDK"</code> -> Bluetooth LE advertising is not available on Android SDK API version lower than 21
     * <code>"NOT_SUPPORTED_BLE"</code> -> Bluetooth LE is not supported on this device
     * <code>"NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS"</code> -> cannot get Bluetooth LE advertiser and multiple advertisements are not supported
     * <code>"NOT_SUPPORTED_CANNOT_GET_ADVERTISER"</code> -> cannot get Bluetooth LE advertiser
     * <code>"SUPPORTED"</code> -> can get Bluetooth LE advertiser
     */
    public static String isBluetoothAdvertisingSupported(Context context) {
        String result;
        // LOLLIPOP is API 21, the first version with BluetoothLeAdvertiser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = NOT_SUPPORTED_MIN_SDK;
        } else {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                result = NOT_SUPPORTED_BLE;
            } else {
                try {
                    // A null advertiser is split by whether the adapter supports multiple
                    // advertisements, giving the two CANNOT_GET_ADVERTISER codes.
                    if (((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser() == null) {
                        if (!((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isMultipleAdvertisementSupported()) {
                            result = NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS;
                        } else {
                            result = NOT_SUPPORTED_CANNOT_GET_ADVERTISER;
                        }
                    } else {
                        result = SUPPORTED;
                    }
                } catch (Exception e) {
                    result = NOT_SUPPORTED_CANNOT_GET_ADVERTISER;
                }
            }
        }

        return result;
    }

    private AdvertiseCallback getAdvertiseCallback(final Context context) {
        // The callback keeps the context from its first creation, and that context later registers
        // stateReceiver.
        if (advertiseCallback == null) {
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    if (listener != null) {
                        listener.onAdvertisingStarted();
                    }
                    advertising = true;
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    // Registering here rather than in advertise() means the receiver exists only
                    // while a start has succeeded.
                    context.registerReceiver(stateReceiver, filter);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    // Leaves the advertising flag unchanged, so after a failed first start another
                    // advertise() call is accepted.
                    if (listener != null) {
                        listener.onAdvertisingError(new Error("android.bluetooth.le.AdvertiseCallback error: " + errorCode));
                    }
                }
            };
        }
        return advertiseCallback;
    }

    public interface AdvertisingListener {
        /**
         * Invoked when advertising successfully started
         */
        void onAdvertisingStarted();

        /**
         * Invoked when advertising successfully stopped
         */
        void onAdvertisingStopped();

        /**
         * Invoked in case of error in state of advertising
         *
         * @param error error
         */
        void onAdvertisingError(Error error);
    }
}
