/*
 * Runs a local GATT server with one primary service that holds a readable, notifiable
 * characteristic and a write characteristic, all with UUIDs from the DeviceProfile. openGattServer
 * builds that service and registers a receiver that reopens or closes the server as the Bluetooth
 * adapter switches on and off. The server callback then tracks connected devices, serves reads
 * from the shared value field, and passes writes to the listener either directly or through a
 * BlockReassembler once a long-message protocol is set. writeData stores a new value and pushes it
 * as a notification to each tracked device, so openGattServer has to run first. Most listener
 * events are posted to a Handler with a 500 ms delay.
 */
package com.elderex.iot.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.elderex.iot.ble.BleDevice;
import com.elderex.iot.util.BlockReassembler;
import com.elderex.iot.util.LongDataProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Simple BLE Gatt Server, providing an API to easily send/notify BLE remote devices with data.
 */
public class PeripheralManager {
    public final static String TAG = PeripheralManager.class.getName();

    /**
     * Device Properties interface
     */
    private DeviceProfile profile;

    /**
     * Events from the server callback arrive through the handler; errors raised inside
     * openGattServer and writeData, and write events, arrive directly on the thread that triggered
     * them.
     */
    public interface PeripheralListener {
        void onPeripheralReady();
        void onPeripheralError(Error e);
        /**
         * The state argument is one of the labels produced by stateName.
         */
        void onConnectionStateChange(BluetoothDevice peripheralDevice,
                final String state);
        /**
         * Fires for remote writes with the write characteristic UUID and for local writeData calls
         * with the read characteristic UUID.
         */
        void onCharacteristicWritten(UUID uuid, byte[] value);
        /**
         * Receives the whole stored value, not the slice sent for the request's offset.
         */
        void onCharacteristicRead(UUID uuid, byte[] value);
        void onPeripheralClosed();
    }

    /**
     * May be null; every call site checks it first, and the delayed runnables read it when they
     * run rather than when they are posted.
     */
    private PeripheralListener listener;

    /**
     * Closes and reopens the gatt server when Bluetooth is switched off and on.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * Maps the connected BluetoothDevices here, so that we are able to broadcast characteristic
     * changes to them.
     */
    private final ArrayList<BluetoothDevice> connectedDevices = new ArrayList<BluetoothDevice>();

    /**
     * Context needed to access the Bluetooth service and register the state receiver.
     */
    private Context context;
    /**
     * Local GATT server instance
     */
    private BluetoothGattServer gattServer;
    /**
     * Value of notify characteristics
     */
    private byte[] value;

    /**
     * Handler used to post connection updates and delayed listener callbacks.
     */
    private Handler handler = new Handler();

    /**
     * GATT server callback for handling read, write requests and updating connection status of
     * connected devices.
     */
    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothDevice device,
                final int status, final int newState) {
            super.onConnectionStateChange(device, status, newState);

            // Only CONNECTED and DISCONNECTED change the notification list; connecting and
            // disconnecting states reach the listener only.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setDeviceConnected(device, true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setDeviceConnected(device, false);
            }

            // The listener hears about the change 500 ms later, after the list update posted by
            // setDeviceConnected has run on the same handler.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(listener!=null) listener.onConnectionStateChange(device, stateName(newState));
                }
            }, 500);
        }

        @Override
        public void onServiceAdded(final int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            // Readiness is reported only here, once the asynchronous addService from
            // openGattServer completes, as success or as an error.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(listener!=null) {
                        if(status == BluetoothGatt.GATT_SUCCESS) {
                            listener.onPeripheralReady();
                        } else {
                            listener.onPeripheralError(new Error("Peripheral error: Gatt service could not be added to the gatt server."));
                        }
                    }
                }
            }, 500);
        }

        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device,
                                                int requestId, int offset,
                                                final BluetoothGattCharacteristic c) {
            super.onCharacteristicReadRequest(device, requestId, offset, c);

            // Only the read characteristic is served, with the stored value from the requested
            // offset on, so long reads get the rest; any other characteristic gets GATT_FAILURE.
            if(UUID.fromString(profile.getReadCharacteristicUuid()).equals(c.getUuid())) {

                // Sends the stored bytes from the offset on; for a 30-byte value and offset 22
                // that is bytes 22 to 29, and an offset of 40 is clamped to 30, giving an empty
                // array instead of an exception; a null value sends null.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        value != null ? Arrays.copyOfRange(value, Math.min(offset, value.length), value.length) : null);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(listener!=null) listener.onCharacteristicRead(UUID.fromString(profile.getReadCharacteristicUuid()), value);
                    }
                }, 500);
            } else {
                // Reads of the service's other characteristic are refused.
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device,
                                                 int requestId, final BluetoothGattCharacteristic c,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, c, preparedWrite, responseNeeded,
                    offset, value);

            // Writes aimed at any other characteristic get no response and are not stored.
            if(UUID.fromString(profile.getWriteCharacteristicUuid()).equals(c.getUuid())) {

                // The raw block replaces the shared value, so a later read returns the last
                // written block, not a reassembled message or a writeData value.
                PeripheralManager.this.value = value;
                // The response echoes the received bytes; with the write-without-response property
                // the client usually asks for none.
                if(responseNeeded) {
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, value);
                }

                // With a protocol set, the listener hears only complete messages through the
                // assembler's onMessage, not the single blocks.
                if(longDataAssembler != null) {
                    longDataAssembler.processBlock(value);
                } else {
                    if(listener!=null)
                        listener.onCharacteristicWritten(UUID.fromString(profile.getWriteCharacteristicUuid()), value);
                }
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
                    responseNeeded, offset, value);

            // Descriptor writes, such as enabling notifications, are acknowledged but not kept;
            // notifyConnectedDevices sends to every tracked device regardless.
            if(responseNeeded) {
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, 0, value);
            }
        }
    };

    /**
     * Creates a BLE peripheral for the given device profile.
     *
     * @param context Context needed to access Bluetooth and register the state receiver.
     * @param profile Defines the service and characteristic uuids.
     */
    public PeripheralManager(Context context, DeviceProfile profile) {
        // Nothing is opened here; openGattServer must be called to start the server.
        this.context = context;
        this.profile = profile;
    }

    /**
     * Null until setLongMessageProtocol receives a protocol; while null each write request goes
     * straight to the listener.
     */
    private BlockReassembler longDataAssembler;
    private LongDataProtocol longDataProtocol;

    /**
     * Set long message protocol, so the peripheral can receive longer messages written
     * in several blocks.
     * @param profile the long message protocol
     */
    public void setLongMessageProtocol(LongDataProtocol protocol) {
        this.longDataProtocol = protocol;
        // Passing null switches back to delivering each written block on its own.
        if(protocol == null) {
            longDataAssembler = null;
        } else {
            // A fresh assembler is built on each call, so bytes already collected by a previous
            // one are dropped.
            longDataAssembler = new BlockReassembler(protocol, new BlockReassembler.Listener() {
                @Override
                public void onMessage(byte[] bytes) {
                    // Complete messages are reported under the write characteristic UUID, the same
                    // as single unassembled writes.
                    if (listener != null)
                        listener.onCharacteristicWritten(UUID.fromString(PeripheralManager.this.profile.getWriteCharacteristicUuid()), bytes);
                }

                @Override
                public void onError(Error e) {

                }
            });
        }
    }

    /**
     * Can be changed at any time; callbacks already posted use whichever listener is set when they
     * run.
     */
    public void setEventListener(PeripheralListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the Bluetooth GATT Server.
     */
    public void openGattServer() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the Bluetooth system service no receiver is registered and no server is opened.
        if(manager == null) {
            if(listener!=null) {
                listener.onPeripheralError(new Error("Peripheral error: Bluetooth is not available on this device."));
            }
            return;
        }

        // The receiver field is non-null from here until closeGattServer, so repeated opens,
        // including those from the receiver itself, register it only once.
        if(stateReceiver==null) {
            stateReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    String action = intent.getAction();
                    if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        switch(state){
                            // Turning Bluetooth on calls openGattServer again, which opens a new
                            // server and adds the service again.
                            case BluetoothAdapter.STATE_ON:
                                Log.d(TAG, "Bluetooth enabled, open gatt server");
                                openGattServer();
                                break;
                            // The receiver stays registered after closing, so turning Bluetooth
                            // back on opens the server again.
                            case BluetoothAdapter.STATE_OFF:
                                Log.d(TAG, "Bluetooth disabled, close gatt server");
                                gattServer.clearServices();
                                gattServer.close();
                        }
                    }
                }
            };
            // Registered once, before the enabled check, so turning Bluetooth on later still opens
            // the server through the receiver.
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        // When the adapter is off the listener gets an error, but the receiver registered above
        // will still open the server once it turns on.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if(listener!=null) listener.onPeripheralError(new Error("Peripheral error: Bluetooth not enabled."));
            return;
        }

        // Replaces the server reference; callbacks from the new server go to the same
        // gattServerCallback.
        gattServer = manager.openGattServer(context, gattServerCallback);

        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(profile.getServiceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY
        );
        // Remote reads go to onCharacteristicReadRequest; the notify property lets writeData push
        // changes to clients.
        BluetoothGattCharacteristic readCh = new BluetoothGattCharacteristic(
                UUID.fromString(profile.getReadCharacteristicUuid()),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ
        );
        // Client configuration descriptor, which clients write to subscribe to the read
        // characteristic.
        BluetoothGattDescriptor readChDescriptor = new BluetoothGattDescriptor(
                UUID.fromString(BleDevice.GATT_UUID_CHAR_CLIENT_CONFIG),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
        );
        readCh.addDescriptor(readChDescriptor);
        service.addCharacteristic(readCh);

        // The write characteristic only allows writes without response, and its value is kept in
        // the value field rather than in the characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(profile.getWriteCharacteristicUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
        ));
        // Adding is asynchronous; the outcome reaches the listener through onServiceAdded.
        gattServer.addService(service);
    }

    /**
     * Expects a previous openGattServer that created the server and registered the receiver.
     */
    public void closeGattServer() {
        gattServer.clearServices();
        gattServer.close();
        // After unregistering, adapter state changes no longer reopen the server, and the next
        // openGattServer registers a new receiver.
        context.unregisterReceiver(stateReceiver);
        stateReceiver = null;

        if(listener!=null) listener.onPeripheralClosed();
    }

    /**
     * Sets the value of the read characteristic and notifies the connected devices.
     * @param value Holds the data to be written.
     */
    public void writeData(byte[] value) {
        try {
            // Throws NullPointerException when the server or the service is missing, which the
            // catch below turns into a listener error.
            BluetoothGattCharacteristic chr = gattServer.getService(
                    UUID.fromString(profile.getServiceUuid()))
                    .getCharacteristic(UUID.fromString(profile.getReadCharacteristicUuid())
            );

            // Also sets the shared value that remote reads are served from, until a remote write
            // replaces it.
            this.value = value;
            chr.setValue(value);
            notifyConnectedDevices();

            // Reports the local change under the read characteristic UUID so the listener can tell
            // it apart from remote writes.
            if(listener!=null) listener.onCharacteristicWritten(
                    UUID.fromString(profile.getReadCharacteristicUuid()), value
            );

        } catch (NullPointerException e) {
            e.printStackTrace();
            if(listener!=null) listener.onPeripheralError(new Error("Peripheral error: gatt service not available", e));
        }
    }

    /**
     * Notifies all the connected devices with the characteristic changes.
     */
    private void notifyConnectedDevices() {
        // Looks the characteristic up again because the server may have been reopened since the
        // last call.
        BluetoothGattCharacteristic ch = gattServer.getService(
                UUID.fromString(profile.getServiceUuid()))
                .getCharacteristic(UUID.fromString(profile.getReadCharacteristicUuid())
        );
        ch.setValue(value);
        for (BluetoothDevice device : connectedDevices) {
            // The false flag sends notifications, not indications, so clients send no
            // confirmation.
            gattServer.notifyCharacteristicChanged(device, ch, false);
        }
    }

    /**
     * Sets the device's connected state and keeps a list that allows broadcasting notifications
     * to the connected devices.
     *
     * @param device The device to be set and used.
     * @param connected True if the device is connected, false otherwise.
     */
    private void setDeviceConnected(final BluetoothDevice device, final boolean connected) {
        // The list is only changed on the handler's thread, and posting puts each change ahead of
        // the delayed state callback posted after it.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (connected) {
                    // ArrayList allows duplicates, so a device reported connected twice is listed
                    // twice and notified twice per write.
                    connectedDevices.add(device);
                } else {
                    // Removes only the first entry for the device.
                    connectedDevices.remove(device);
                }
            }
        });
    }

    /**
     * Returns string for connection states passed as integers.
     */
    private static String stateName(final int state) {
        switch(state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                // Values that are not BluetoothProfile states produce labels such as "Unknown
                // State 7" for 7.
                return "Unknown State " + state;
        }
    }
}
