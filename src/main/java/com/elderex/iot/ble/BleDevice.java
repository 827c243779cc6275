/*
 * Wraps one scanned BLE peripheral and runs its GATT session. connect posts connectGatt to a
 * main-looper handler, and the callback drops events for other addresses. It reports onConnected
 * either at once or after the MTU exchange. Callers connect, then discover services and register
 * for notifications, then send. Outgoing data goes out as blocks: each is written after the
 * previous write is confirmed, or on a fixed delay, and each has its own queued 5 s timeout.
 * Notifications on the registered characteristic reach the data listener directly or through a
 * block reassembler. handleDisconnect resets the shared flags, queues and reassemblers.
 */
package com.elderex.iot.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elderex.iot.ConnectionListener;
import com.elderex.iot.DataListener;
import com.elderex.iot.DataSentListener;
import com.elderex.iot.util.BlockReassembler;
import com.elderex.iot.util.ByteUtils;
import com.elderex.iot.util.LongDataProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The state fields below are read and written from the GATT callback, from runnables posted to the
 * main-looper handler, and from the adapter-state broadcast receiver.
 */
@SuppressWarnings({"FieldCanBeLocal", "SpellCheckingInspection", "JavaDoc"})
public class BleDevice
{
    public static final String TAG = BleDevice.class.getName();
    
    // Standard Client Characteristic Configuration descriptor (0x2902) in the Bluetooth base UUID.
    // Writing ENABLE_NOTIFICATION_VALUE to it asks the peripheral to start notifying.
    public static final String GATT_UUID_CHAR_CLIENT_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";
    
    // Receives the result of discoverServices. It gets the full service list from the GATT
    // callback, or an error when the request throws or the 5 s timeout fires.
    public interface ServicesDiscoveryListener
    {
        void onServicesDiscovered(List<BluetoothGattService> services);
        void onError(Error error);
    }
    
    // Receives the outcome of registerForNotifications: onRegistered about 40 ms after a
    // successful descriptor write, or onError on an exception or after the 2 s timeout.
    public interface RegisterForNotificationsListener
    {
        void onRegistered(BluetoothGattCharacteristic notificationCharacteristic);
        void onError(Error error);
    }
    
    // Replaced on every discoverServices call; the timeout task and the discovery callback both
    // read whichever listener is current when they run.
    private ServicesDiscoveryListener servicesDiscoveryListener;
    
    private RegisterForNotificationsListener registerNotificationsListener;
    
    private BluetoothDevice device;
    private double rssi;
    private byte[] scanResponse;
    
    // Gets each notification value as is when no long-data protocol is set, or each reassembled
    // message from dataReceiver otherwise.
    private DataListener dataReceivedListener;
    
    // Set by the runnable posted in startConnection; closeGatt closes it but leaves the field
    // pointing at the closed instance.
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;
    
    private ConnectionListener connectionListener;
    
    private DataSentListener dataSentListener;
    // MTU requested when negotiation is enabled; if the peripheral grants 276 in full, each block
    // carries 273 payload bytes.
    private int desiredMtu = 276;
    
    // When a protocol is set, dataReceiver reassembles incoming notifications, and dataSender is
    // created on the first write confirmation to track outgoing blocks through the same protocol.
    private LongDataProtocol longDataProtocol;
    private BlockReassembler dataReceiver;
    private BlockReassembler dataSender;
    
    // Blocks still to be written in confirmation-chained mode. sendData replaces the list, and
    // each onCharacteristicWrite writes its head and then removes it.
    private List<byte[]> pendingBlocks = new ArrayList<>();
    // Blocks of the current send not yet confirmed. sendData sets it, and it is decremented per
    // confirmation only when a long-data protocol is set.
    private int remainingBlocks = 0;
    // Write type reused for every chained block after the first.
    private int writeType;
    
    // Set by disconnect so that a connection completing afterwards is closed instead of reported.
    // Also suppresses the dropped-connection error in handleDisconnect.
    private boolean disconnectRequested = false;
    // Once the discovery timeout fires, a late onServicesDiscovered is dropped; reset by each
    // startConnection.
    private boolean discoveryTimedOut = false;
    
    // True from STATE_CONNECTED until handleDisconnect; the main send refuses to write while it is
    // false.
    private boolean connected = false;
    
    // mtuNegotiated makes the MTU path fire onConnected only once per connection; handleDisconnect
    // clears it.
    private boolean mtuNegotiated = false;
    private boolean negotiateMtuEnabled = false;
    // Starts at the BLE default of 23 and changes only on a successful onMtuChanged; it is not
    // reset on disconnect.
    private int mtu = 23;
    
    // Main-looper handler for every timeout, delayed block and posted listener call in this class.
    // removeCallbacksAndMessages(null) on it cancels all of them at once; startConnection replaces
    // it with a new one.
    private Handler handler;
    
    // Filled by discoverCharacteristic and searched first by findCharacteristic; nothing in this
    // class clears it, so entries outlive a disconnect.
    private final List<BluetoothGattCharacteristic> discoveredCharacteristics = new ArrayList<>();
    
    // Zero selects confirmation-chained sending; a positive value schedules every block of a
    // multi-block send at fixed offsets instead.
    private long nextBlockDelayMillis = 0;
    
    // Only notifications whose characteristic UUID equals this one are delivered; handleDisconnect
    // sets it back to null.
    private BluetoothGattCharacteristic notificationCharacteristic;
    
    // Set by a successful CCCD write. startConnection refuses to connect while it is true, and the
    // 2 s registration timeout checks it.
    private boolean notificationsRegistered = false;
    
    // Only used by negotiateMtu, so it must be set before the link reaches STATE_CONNECTED with
    // negotiation enabled.
    public void setDesiredMtu(int desiredMtu)
    {
        this.desiredMtu = desiredMtu;
    }
    
    // Building a new reassembler discards any partly received incoming message. Passing null sends
    // notifications to the data listener unchanged. dataSender is left as it is, so outgoing
    // tracking keeps the reassembler built with the protocol in force at the first confirmation.
    public void setLongMessageProtocol(LongDataProtocol protocol)
    {
        this.longDataProtocol = protocol;
        
        if(null == this.longDataProtocol)
            this.dataReceiver = null;
        else
        {
            this.dataReceiver = new BlockReassembler(this.longDataProtocol, new BlockReassembler.Listener()
            {
                @Override
                public void onMessage(byte[] data)
                {
                    if(null != dataReceivedListener)
                        dataReceivedListener.onDataReceived(data);
                }
                
                @Override
                public void onError(Error error)
                {
                
                }
            });
        }
    }
    
    // Exposes the incoming reassembler; it is null while no protocol is set.
    public BlockReassembler getDataReceiver()
    {
        return dataReceiver;
    }
    
    // Equality is by the wrapped device's Bluetooth address, so two wrappers for the same
    // peripheral compare equal.
    @Override
    public boolean equals(Object o)
    {
        if(null == o)
            return false;
        
        if(getClass() != o.getClass())
            return false;
        
        BleDevice other = (BleDevice) o;
        
        return this.device.getAddress().equals(other.device.getAddress());
    }
    
    /**
     * @param device         found BLE device instance
     * @param rssi           Signal strength indicator
     * @param scanResponseRaw BLE advertisement packet raw data
     */
    public BleDevice(BluetoothDevice device, double rssi, byte[] scanResponseRaw)
    {
        this.device = device;
        this.rssi = rssi;
        this.scanResponse = scanResponseRaw;
    
        // Callbacks are posted to the main thread whichever thread creates the instance.
        handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * The Bluetooth hardware associated with the device
     * instance.
     *
     * @return Bluetooth hardware
     */
    public BluetoothDevice getDevice()
    {
        return this.device;
    }
    
    /**
     * Signal strength indicator for communication between
     * Bluetooth antenna in mobile phone and this BLE device
     *
     * @return RSSI
     */
    public double getRssi()
    {
        return this.rssi;
    }
    
    /**
     * Complete raw advertising BLE packet data
     * associated with this particular BLE device
     *
     * @return raw data of complete advertising packet received
     *         from this BLE device
     */
    public byte[] getScanResponse()
    {
        return this.scanResponse;
    }
    
    // Returns 23 until a successful MTU exchange, then the granted value, which is kept after
    // disconnect.
    public int getMtu()
    {
        return this.mtu;
    }
    
    // Read when the link reaches STATE_CONNECTED. When true, onConnected waits for onMtuChanged.
    public void setNegotiateMtuEnabled(boolean negotiateMtuEnabled)
    {
        this.negotiateMtuEnabled = negotiateMtuEnabled;
    }
    
    /**
     * Sets a {@link DataListener} that will fires every time new data is received from the BLE device associated with this instance.
     *
     * @param listener Listener for firing event when data arrives from the BLE beacon
     */
    public void setDataReceivedEventListener(DataListener listener)
    {
        this.dataReceivedListener = listener;
    }
    
    /**
     * Initiates connection to a BLE device
     *
     * @param context  application context instance
     * @param listener listener that will fire when connection event occurs
     */
    public void connect(Context context, ConnectionListener listener)
    {
        startConnection(context, listener);
    }
    
    /**
     * Allows to discover all services available on the remote device
     *
     * @param servicesDiscoveryListener listener that will be invoked after services discovery event occurs.
     */
    public void discoverServices(ServicesDiscoveryListener servicesDiscoveryListener)
    {
        // The listener is stored before the request, so both the exception path below and the
        // later GATT callback can reach it. Any exception, such as one from a null gatt, is
        // reported as a disconnect and no timeout is started.
        this.servicesDiscoveryListener = servicesDiscoveryListener;
    
        try
        {
            this.gatt.discoverServices();
        }
        catch(Exception e)
        {
            this.servicesDiscoveryListener.onError(new Error("Cannot discover services because device has disconnected"));
            return;
        }

        // onServicesDiscovered removes this task. If it runs first, discovery is marked timed out
        // and the listener gets an error.
        this.handler.postDelayed(this.discoveryTimeoutTask, 5_000);
    }
    
    // Kept in one field so removeCallbacks can cancel exactly this runnable.
    private final Runnable discoveryTimeoutTask = new Runnable() {
        @Override
        public void run() {
            BleDevice.this.discoveryTimedOut = true;
            if (BleDevice.this.servicesDiscoveryListener != null) {
                BleDevice.this.servicesDiscoveryListener.onError(new Error("Connection error: Discover services timeout."));
            }
        }
    };
    
    // Enables notifications locally, writes the CCCD, and arms a 2 s timeout. Success arrives only
    // through onDescriptorWrite, which calls the stored listener. Every failure here, including an
    // exception, reaches the listener on the main thread.
    public void registerForNotifications(final BluetoothGattCharacteristic notificationCharacteristic, final RegisterForNotificationsListener registrationListener)
    {
        try
        {
            this.registerNotificationsListener = registrationListener;
            
            // Subscribe to notifications sent by Beacon
            UUID clientConfigUuid = UUID.fromString(GATT_UUID_CHAR_CLIENT_CONFIG);
            // A characteristic without a CCCD yields null here; the setValue call below then
            // throws into the catch, which becomes a posted error.
            final BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(clientConfigUuid);
            // The local flag makes Android deliver onCharacteristicChanged; the descriptor write
            // is what tells the peripheral to send.
            this.gatt.setCharacteristicNotification(notificationCharacteristic, true);
    
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            
            this.gatt.writeDescriptor(descriptor);
    
            // Read by the descriptor-write callback when it reports onRegistered, and by
            // onCharacteristicChanged to filter notifications.
            this.notificationCharacteristic = notificationCharacteristic;
            
            // If onDescriptorWrite has not succeeded within 2 s, the listener gets a timeout
            // error. The success path cancels this by clearing every handler callback.
            this.handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!notificationsRegistered && null != registrationListener)
                        registrationListener.onError(new Error("Notifications registration timeout"));
                }
            }, 2000);
        }
        catch(final Exception exception)
        {
            exception.printStackTrace();
    
            // Posted so this error reaches the listener on the main thread, like the other
            // registration results.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(null != registrationListener)
                        registrationListener.onError(new Error("Gatt notifications registration error: " + exception.getMessage()));
                }
            });
        }
    }
    
    /**
     * Sets time delay in milliseconds between writing next block of data.
     *
     * @param delayMillis Time delay between sending next block in milliseconds.
     */
    public void setNextBlockSendingDelayMillis(long delayMillis)
    {
        this.nextBlockDelayMillis = delayMillis;
    }
    
    // Checks run in order: notifications already registered, no adapter, adapter off, null device.
    // Every failure except the first also calls onDisconnected. After the checks, the flags are
    // reset, a new callback is built, and connectGatt is posted to the main thread.
    private void startConnection(final Context context, ConnectionListener listener)
    {
        if(this.notificationsRegistered)
        {
            if(null != listener)
                listener.onConnectionError(new Error("Connection error: Device already connected"));
            
            return;
        }
        
        if(null == BluetoothAdapter.getDefaultAdapter())
        {
            if (listener != null)
            {
                listener.onConnectionError(new Error("Connection error: Bluetooth is not available on this device"));
                listener.onDisconnected();
            }

            return;
        }
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            if(listener != null)
            {
                listener.onConnectionError(new Error("Connection error: Bluetooth not enabled."));
                listener.onDisconnected();
            }
            
            return;
        }
        
        if (device == null)
        {
            if(listener != null)
            {
                listener.onConnectionError(new Error("Connection error: Given BluetoothDevice instance is null."));
                listener.onDisconnected();
            }
            
            return;
        }
        
        connectionListener = listener;
    
        // A fresh handler only removes its own messages, so runnables still queued on the previous
        // one are not cancelled by this connection's removeCallbacksAndMessages calls.
        handler = new Handler(Looper.getMainLooper());
        
        // Reset here rather than in handleDisconnect, so a disconnect requested during the
        // previous session does not carry over.
        disconnectRequested = false;
        discoveryTimedOut = false;
        
        gattCallback = new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                super.onConnectionStateChange(gatt, status, newState);
                
                if(!BleDevice.this.device.getAddress().equals(gatt.getDevice().getAddress()))
                    return;
    
                switch(newState)
                {
                    case BluetoothProfile.STATE_CONNECTED:
                    {
                        if(disconnectRequested)
                        {
                            // a disconnection was requested, only close the connection
                            closeGatt();
                            return;
                        }
                        connected = true;
    
                        // Unregistering first keeps stateReceiver registered at most once on this
                        // context. The IllegalArgumentException thrown when it is not registered
                        // is expected.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        try {
                            context.unregisterReceiver(stateReceiver);
                        } catch (IllegalArgumentException e) {
                            // ignore it
                        }
                        context.registerReceiver(stateReceiver, filter);
                        
                        // With negotiation enabled, onConnected is deferred to onMtuChanged, or
                        // fired at once below Lollipop.
                        if (negotiateMtuEnabled)
                            negotiateMtu();
                        else
                            notifyConnected();
                        
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED:
                    {
                        Log.d(TAG, "STATE DISCONNECTED, device: " + gatt.getDevice().getAddress() + ", status: " + status + ", new state: " + newState);

                        try {
                            context.unregisterReceiver(stateReceiver);
                        } catch (IllegalArgumentException e) {
                            // ignore it
                        }
    
                        if (status == 133)
                        {
                            // status code 133: drop pending callbacks and close the gatt
                            handler.removeCallbacksAndMessages(null);
    
                            if (BleDevice.this.gatt != null)
                                closeGatt();
                        }
                        
                        handleDisconnect();
    
                        break;
                    }
                    case BluetoothProfile.STATE_CONNECTING:
                    {
                        Log.d(TAG, "Connecting to " + gatt.getDevice().getAddress() + "...");
                        
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTING:
                    {
                        Log.d(TAG, "Disconnecting " + gatt.getDevice().getAddress() + "...");
                        
                        // Cleared early so a new connect is not refused while the link is going
                        // down.
                        notificationsRegistered = false;
                        
                        break;
                    }
                    default:
                        Log.e(TAG, "connection state change unknown state: status: " + status + ", new state : " + newState);
                        break;
                }
            }
            
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                if (!BleDevice.this.device.getAddress().equals(gatt.getDevice().getAddress())) {
                    return;
                }

                // Cancels the timeout first. If the timeout already fired, the result is dropped,
                // so the listener never sees both an error and a service list.
                BleDevice.this.handler.removeCallbacks(BleDevice.this.discoveryTimeoutTask);

                super.onServicesDiscovered(gatt, status);
    
                if(BleDevice.this.discoveryTimedOut)
                    return;
            
                // Services are reported whatever the status value; only a missing listener or a
                // null gatt field suppresses the report.
                if(null != BleDevice.this.servicesDiscoveryListener && null != BleDevice.this.gatt)
                    BleDevice.this.servicesDiscoveryListener.onServicesDiscovered(gatt.getServices());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (!BleDevice.this.device.getAddress().equals(gatt.getDevice().getAddress())) {
                    return;
                }

                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // Clearing every handler callback cancels the 2 s registration timeout, and
                    // with it any other pending timeout, delayed block or posted call on this
                    // handler.
                    BleDevice.this.handler.removeCallbacksAndMessages(null);
            
                    BleDevice.this.notificationsRegistered = true;
            
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(BleDevice.this.registerNotificationsListener != null)
                                registerNotificationsListener.onRegistered(BleDevice.this.notificationCharacteristic);
                        }
                    }, 40);
                }
                else if(null != BleDevice.this.connectionListener)
                {
                    BleDevice.this.connectionListener.onConnectionError(new Error("Connection error: Could not register to read characteristic notifications. Descriptor write status == " + status));
                }
            }
            
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
    
                if (!BleDevice.this.device.getAddress().equals(gatt.getDevice().getAddress())) {
                    return;
                }
                
                // A failed exchange keeps the previous mtu, so the block size stays at the old
                // value, for example 20 bytes from the default 23.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "onMtuChanged() " + mtu + " Status: " + status);
                    BleDevice.this.mtu = mtu;
                } else {
                    Log.e(TAG, "MTU negotiation failed");
                }
                
                // onConnected fires here only on the first MTU callback of a connection, whether
                // or not it succeeded; later callbacks only update mtu.
                if ((BleDevice.this.negotiateMtuEnabled) && (!BleDevice.this.mtuNegotiated)) {
                    BleDevice.this.mtuNegotiated = true;
                    BleDevice.this.notifyConnected();
                }
            }
            
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                super.onCharacteristicWrite(gatt, characteristic, status);
    
                if(!BleDevice.this.device.getAddress().equals(gatt.getDevice().getAddress()))
                    return;
                
                // Writes are confirmed in the order they were made, so the oldest pending timeout
                // belongs to this block.
                BleDevice.this.handler.removeCallbacks(BleDevice.this.sendTimeouts.poll());
    
                // Holds the block just written, since writeBlock set it; this is what gets logged
                // and handed on.
                final byte[] value = characteristic.getValue();
                
                if (value != null)
                {
                    String hexString = "";
                    if (value.length > 0)
                        hexString = ByteUtils.toHex(value);
                    
                    Log.d(TAG, "data sent to "+gatt.getDevice().getAddress()+": " + hexString);
                }
                else
                    Log.w(TAG, "data sent to "+gatt.getDevice().getAddress()+": null");
    
                // With a protocol, each confirmed block is fed to dataSender, whose onMessage
                // reports the data as sent when the protocol yields a message. Without one, each
                // confirmed block is reported as sent by itself.
                if(null != longDataProtocol)
                {
                    if(null == dataSender)
                    {
                        // Created once and kept across sends and connections; handleDisconnect
                        // only resets it.
                        dataSender = new BlockReassembler(longDataProtocol, new BlockReassembler.Listener()
                        {
                            @Override
                            public void onMessage(byte[] data)
                            {
                                if(remainingBlocks != 0)
                                {
                                    BleDevice.this.handler.removeCallbacksAndMessages(null);
                                    remainingBlocks = 0;
                                    
                                    onError(new Error("Incomplete data has been sent. currentDataBlocksCount is " + remainingBlocks));
                                    return;
                                }
                                
                                if(null != dataSentListener)
                                    dataSentListener.onDataSent(data);
                            }
                            
                            @Override
                            public void onError(Error error)
                            {
                                pendingBlocks.clear();
                                dataSentListener.onError(value, error);
                            }
                        });
                    }
                    
                    // Decremented before processing, so onMessage sees the count after this block.
                    // For example, with 3 blocks, a message completing on the third sees 0 and is
                    // reported as sent. One completing on the second sees 1 and becomes an error.
                    remainingBlocks--;
                    dataSender.processBlock(value);
                }
                else if(null != dataSentListener)
                {
                    dataSentListener.onDataSent(value);
                }
                
                // Chained mode: the next block is written only after this confirmation, so at most
                // one chained write is outstanding. sendData does not fill this list in delayed
                // mode.
                if(pendingBlocks.size() > 0)
                {
                    writeBlock(characteristic, pendingBlocks.get(0), writeType);
                    pendingBlocks.remove(0);
                }
            }
            
            // Synchronized on the callback instance, so notification blocks reach the reassembler
            // one at a time.
            @Override
            public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                if(!BleDevice.this.device.getAddress().equals(gatt.getDevice().getAddress()))
                    return;
            
                // Nothing is delivered until registerForNotifications has set the characteristic.
                // Other characteristics, null values and empty values are dropped.
                if((notificationCharacteristic == null) || (!characteristic.getUuid().equals(notificationCharacteristic.getUuid())))
                    return;
                
                byte[] data = characteristic.getValue();
                
                if (data == null)
                    return;
    
                if (data.length == 0)
                    return;
                
                // Without a protocol, each notification is one message. With one, the reassembler
                // decides when a message is complete and reports it through the listener built in
                // setLongMessageProtocol.
                if(null == dataReceiver)
                {
                    if(null != BleDevice.this.dataReceivedListener)
                        BleDevice.this.dataReceivedListener.onDataReceived(data);
                }
                else
                    BleDevice.this.dataReceiver.processBlock(data);
            }
        };
        
        // connectGatt runs on the main thread after the callback field is set, so every GATT event
        // goes to this callback.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Make sure that fresh BluetoothDevice instance is used.
                BleDevice.this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BleDevice.this.device.getAddress());
                
                // From API 23 the LE transport is forced; older versions use the platform's
                // automatic transport choice.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    gatt = BleDevice.this.device.connectGatt(context, false, BleDevice.this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                else
                {
                    gatt = BleDevice.this.device.connectGatt(context, false, BleDevice.this.gattCallback);
                }
            }
        });
    }
    
    // Releases the client; gatt still refers to the closed instance afterwards.
    private void closeGatt()
    {
        gatt.close();
    }
    
    // Runs on STATE_DISCONNECTED and when the adapter turns off, and leaves the instance ready for
    // another connect. It cancels all handler work, drops pending timeouts and blocks, resets the
    // reassemblers and flags, closes gatt, and reports onDisconnected 40 ms later.
    private void handleDisconnect() {
        handler.removeCallbacksAndMessages(null);

        sendTimeouts.clear();

        // Dropped connection is reported only when STATE_CONNECTED was never reached and
        // disconnect was not called; a link lost after connecting yields only onDisconnected.
        if (!connected && !disconnectRequested) {
            if (connectionListener != null) {
                connectionListener.onConnectionError(new Error("Connection error: Device dropped connection."));
            }
        }

        notificationCharacteristic = null;

        connected = false;
        notificationsRegistered = false;

        gattCallback = null;
        mtuNegotiated = false;

        pendingBlocks.clear();
        remainingBlocks = 0;

        if (dataReceiver != null) {
            dataReceiver.reset();
        }
        if (dataSender != null) {
            dataSender.reset();
        }

        if (gatt != null) {
            closeGatt();
        }
        // Posted after the cleanup above, so the listener sees a fully reset instance.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onDisconnected();
                }
            }
        }, 40);
        Log.d(TAG, "onDisconnected callback finished");
    }
    
    // On Lollipop and later the answer comes through onMtuChanged, which fires onConnected. Below
    // Lollipop, requestMtu is not available, so the default 23 is kept and onConnected fires at
    // once.
    private void negotiateMtu()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            boolean result = gatt.requestMtu(desiredMtu);
            if (!result)
                Log.e(TAG, "MTU request failed");
        }
        else
        {
            mtu = 23;
            notifyConnected();
        }
    }
    
    // Only place onConnected is fired, from STATE_CONNECTED, onMtuChanged or the pre-Lollipop
    // branch of negotiateMtu.
    private void notifyConnected()
    {
        if(null != connectionListener)
            connectionListener.onConnected();
    }
    
    // Result of a UUID lookup, delivered at once from the cache or later from service discovery.
    private interface CharacteristicCallback
    {
        void onCharacteristicFound(BluetoothGattCharacteristic characteristic);
        void onError(Error error);
    }
    
    // Runs a full service discovery, then stops at the first characteristic with the UUID across
    // all services and caches it. When no service has the UUID, the callback gets neither result.
    private void discoverCharacteristic(final UUID characteristicUUID, final CharacteristicCallback callback)
    {
        discoverServices(new ServicesDiscoveryListener()
        {
            @Override
            public void onServicesDiscovered(List<BluetoothGattService> services)
            {
                for(BluetoothGattService service: services)
                {
                    for(BluetoothGattCharacteristic characteristic: service.getCharacteristics())
                    {
                        if(characteristic.getUuid().equals(characteristicUUID))
                        {
                            discoveredCharacteristics.add(characteristic);
                            callback.onCharacteristicFound(characteristic);
                            
                            return;
                        }
                    }
                }
            }
            
            @Override
            public void onError(Error error)
            {
                callback.onError(new Error("Could not discover characteristic of UUID: " + characteristicUUID.toString() + ". " + error.getMessage()));
            }
        });
    }
    
    // Checks the cache first; a miss, or an empty cache, falls back to a full discovery.
    private void findCharacteristic(final UUID characteristicUUID, final CharacteristicCallback callback)
    {
        if(!discoveredCharacteristics.isEmpty())
        {
            for(BluetoothGattCharacteristic characteristic: discoveredCharacteristics)
            {
                if(characteristic.getUuid().equals(characteristicUUID))
                {
                    callback.onCharacteristicFound(characteristic);
                    return;
                }
            }
            
            discoverCharacteristic(characteristicUUID, callback);
        }
        else
        {
            discoverCharacteristic(characteristicUUID, callback);
        }
    }
    
    // notificationsRegistered is cleared immediately, but connected stays true until
    // STATE_DISCONNECTED arrives. A connection still being made is closed once it is established.
    public void disconnect()
    {
        notificationsRegistered = false;
        disconnectRequested = true;
        
        if (gatt != null)
        {
            gatt.disconnect();
    
            //onDisconnected will be invoked as soon as android invokes the onConnectionStateChange event
            //there is no need to initiate it here
        }
        else
        {
            // With no gatt, the error is posted so it reaches the listener on the main thread,
            // like the connection callbacks.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(null != connectionListener)
                        connectionListener.onConnectionError(new Error("Disconnect error: Connection to the ble device has not yet been established."));
                }
            });
        }
    }
    
    // Gate for every send.
    public boolean isConnected()
    {
        return connected;
    }
    
    // Sends through the UUID lookup with the default write type, without forcing the block path.
    public void send(final byte[] data, UUID characteristicUUID, int longMessageProtocol)
    {
        send(data, characteristicUUID, longMessageProtocol, false);
    }
    
    // The UUID overloads resolve the characteristic asynchronously. Their errors go to
    // dataSentListener when one is set.
    public void send(final byte[] data, final int writePropertyType, UUID characteristicUUID)
    {
        // writePropertyType becomes the write type, with protocol 0 and no forced block path.
        findCharacteristic(characteristicUUID, new CharacteristicCallback()
        {
            @Override
            public void onCharacteristicFound(BluetoothGattCharacteristic characteristic)
            {
                send(data, characteristic, writePropertyType, 0, false);
            }
            
            @Override
            public void onError(Error error)
            {
                if (null != dataSentListener)
                    dataSentListener.onError(data, new Error("Invalid Bluetooth characteristic UUID"));
            }
        });
    }
    
    public void send(final byte[] data, UUID characteristicUUID, final int longMessageProtocol, final boolean isLongMessage)
    {
        findCharacteristic(characteristicUUID, new CharacteristicCallback()
        {
            @Override
            public void onCharacteristicFound(BluetoothGattCharacteristic characteristic)
            {
                send(data, characteristic, longMessageProtocol, isLongMessage);
            }
            
            @Override
            public void onError(Error error)
            {
                if (null != dataSentListener)
                    dataSentListener.onError(data, new Error("Invalid Bluetooth characteristic UUID"));
            }
        });
    }
    
    public void send(final byte[] data, UUID characteristicUUID, final int writePropertyType, final int longMessageProtocol, final boolean isLongMessage)
    {
        findCharacteristic(characteristicUUID, new CharacteristicCallback()
        {
            @Override
            public void onCharacteristicFound(BluetoothGattCharacteristic characteristic)
            {
                send(data, characteristic, writePropertyType, longMessageProtocol, isLongMessage);
            }
            
            @Override
            public void onError(Error error)
            {
                if (null != dataSentListener)
                    dataSentListener.onError(data, new Error("Invalid Bluetooth characteristic UUID"));
            }
        });
    }
    
    // Uses WRITE_TYPE_DEFAULT, without forcing the block path.
    public void send(final byte[] data, BluetoothGattCharacteristic characteristic, int longMessageProtocol)
    {
        send(data, characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, longMessageProtocol, false);
    }
    
    // Uses protocol 0 and does not force the block path.
    public void send(final byte[] data, int writePropertyType, BluetoothGattCharacteristic characteristic)
    {
        send(data, characteristic, writePropertyType, 0, false);
    }
    
    public void send(final byte[] data, BluetoothGattCharacteristic characteristic, int longMessageProtocol, boolean isLongMessage)
    {
        send(data, characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, longMessageProtocol, isLongMessage);
    }
    
    // Checks, in order, the characteristic, the connection, adapter presence and adapter state.
    // Each failure goes to dataSentListener when one is set, and nothing is written.
    public void send(final byte[] data, BluetoothGattCharacteristic characteristic, int writePropertyType, int longMessageProtocol, boolean isLongMessage)
    {
        if(null == characteristic)
        {
            if(null != dataSentListener)
                dataSentListener.onError(data, new Error("Communication error: Write characteristic not specified"));
            return;
        }
        
        if(!isConnected())
        {
            if(null != dataSentListener)
                dataSentListener.onError(data, new Error("Communication error: Not connected"));
            
            return;
        }
        
        if(null == BluetoothAdapter.getDefaultAdapter())
        {
            if(null != dataSentListener)
                dataSentListener.onError(data, new Error("Communication error: Bluetooth is not available on this device"));
            
            return;
        }
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            if(null != dataSentListener)
                dataSentListener.onError(data, new Error("Communication error: Bluetooth not enabled."));
            
            return;
        }
        
        sendData(data, characteristic, writePropertyType, longMessageProtocol, isLongMessage);
    }
    
    /**
     * Sets listener which will be notified after data has been written to remote BLE device.
     *
     * @param listener Listener for receiving onDataSent event.
     */
    public void setDataSentListener(DataSentListener listener)
    {
        this.dataSentListener = listener;
    }
    
    // Each write carries the MTU minus the 3-byte ATT write header: 20 bytes at the default 23,
    // 273 at the requested 276.
    public int getBlockSize()
    {
        return this.mtu - 3;
    }
    
    // Data that fits one block and is not marked long is written as is. Anything else is cut into
    // blocks, through the long-data protocol when one is set, or else by ByteUtils.split at the
    // block size.
    private void sendData(final byte[] data, final BluetoothGattCharacteristic characteristic, final int property, final int longMessageProtocol, boolean isLongMessage)
    {
        int blockSize = getBlockSize();
    
        // With mtu 23, a 20-byte payload goes out as one write. 21 bytes, or any size with
        // isLongMessage set, takes the block path.
        if((data.length <= blockSize) && (!isLongMessage))
        {
            remainingBlocks = 1;
        
            writeBlock(characteristic, data, property);
        }
        else
        {
            List<byte[]> blocks;
            if(null != this.longDataProtocol)
                blocks = this.longDataProtocol.getBlocksForData(data, longMessageProtocol, blockSize);
            else
                blocks = ByteUtils.split(data, getBlockSize());
        
            remainingBlocks = blocks.size();
    
            // Delayed mode schedules every block up front at index times delay, without waiting
            // for confirmations. For example, 100 ms and three blocks give writes at 0, 100 and
            // 200 ms.
            if(nextBlockDelayMillis > 0)
            {
                int i = 0;
            
                for(final byte[] block: blocks)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            writeBlock(characteristic, block, property);
                        }
                    }, i++ * nextBlockDelayMillis);
                }
            }
            else
            {
                // Chained mode: the first block is written now, and the rest wait in pendingBlocks
                // for onCharacteristicWrite.
                pendingBlocks = blocks;
                writeType = property;
        
                writeBlock(characteristic, pendingBlocks.get(0), writeType);
                pendingBlocks.remove(0);
            }
        }
    }
    
    // True when either write with response or write without response is allowed.
    public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic characteristic)
    {
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic)
    {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }
    
    public static boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic)
    {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }
    
    // Each block gets its own 5 s timeout that reports that block. The timeout is queued so the
    // write confirmation can cancel it. The writeCharacteristic result is ignored, so a write that
    // never starts shows up only as that timeout.
    private void writeBlock(final BluetoothGattCharacteristic characteristic, final byte[] data, int writeType)
    {
        final SendTimeout sendTimeout = new SendTimeout(data);
        sendTimeouts.add(sendTimeout);
        // Posted before the write is issued, so a confirmation always finds this timeout queued to
        // cancel.
        handler.postDelayed(sendTimeout, 5000);
        
        Log.d(TAG, "Sending data to " + gatt.getDevice().getAddress() + ": " + ByteUtils.toHex(data));
        
        // Write type and value are set on the characteristic object just before each write, so
        // each write carries its own block.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        
        gatt.writeCharacteristic(characteristic);
    }
    
    // The timeouts of the blocks written and not yet confirmed, oldest first.
    private final Queue<SendTimeout> sendTimeouts = new ConcurrentLinkedQueue<>();
    
    // Carries the block it guards, so the timeout error reports exactly the bytes that went
    // unconfirmed.
    private class SendTimeout implements Runnable
    {
        private final byte[] data;
        
        public SendTimeout(byte[] data)
        {
            this.data = data;
        }
        
        @Override
        public void run()
        {
            if(null != dataSentListener)
                dataSentListener.onError(data, new Error("Data send timeout"));
        }
    }
    
    // Registered on each STATE_CONNECTED and unregistered on disconnect. When the adapter turns
    // off, it may run handleDisconnect and then unregisters itself.
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // ERROR is the fallback, so an intent without the extra lands in the ERROR log
                // case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    {
                        Log.d(TAG, "Bluetooth state is OFF");
                        if (!connected || !notificationsRegistered || gattCallback != null)
                            handleDisconnect();

                        try {
                            context.unregisterReceiver(stateReceiver);
                        } catch (Exception e) {
                            // ignore it
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth state is ON");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth state is TURNING_ON");
                        break;

                    case BluetoothAdapter.ERROR:
                        Log.d(TAG, "Bluetooth state is ERROR");
                        break;

                    default:
                        break;
                }
            }
        }
    };
}
