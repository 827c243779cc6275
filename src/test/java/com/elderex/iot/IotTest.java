/*
 * Drives the library's Bluetooth LE central, scanner, advertiser, GATT server and USB serial
 * classes end to end under Robolectric. Each test builds the other side by hand (a GATT service,
 * scan records, a USB serial device), injects that side's events through callbacks taken from the
 * shadows, and checks the listener events the library reports, in order. Time moves through idle,
 * which advances the main looper's virtual clock, while await polls where the work runs on other
 * threads. setUp gives every test an enabled adapter and location permissions, and
 * confirmWritesLater makes GATT confirmations arrive on later looper turns.
 */
package com.elderex.iot;

import static com.elderex.hmap.AppHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Handler;
import android.os.Looper;

import com.elderex.iot.ble.Advertiser;
import com.elderex.iot.ble.BleDevice;
import com.elderex.iot.ble.DiscoveryManager;
import com.elderex.iot.ibeacon.IBeaconDeviceFilter;
import com.elderex.iot.peripheral.DeviceProfile;
import com.elderex.iot.peripheral.PeripheralManager;
import com.elderex.iot.uart.UARTManager;
import com.elderex.iot.uart.USBService;
import com.elderex.iot.uart.UartListener;
import com.elderex.iot.dongle.Dongle;
import com.elderex.iot.util.LongDataProtocol;
import com.elderex.iot.util.LongDataProtocolV2;
import com.elderex.iot.util.LongDataProtocolV3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IotTest {

    private Application context;
    private BluetoothAdapter adapter;

    /**
     * Runs before every test, so each one starts with the adapter switched on and both location
     * permissions already granted.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Advances the main looper's virtual clock by millis and runs every task that falls due, so a
     * delay posted by the code under test costs no real time; a task due later than millis stays
     * queued.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dongle's GATT service: a write characteristic and a notifying one. */
    static BluetoothGattService dongleService() {
        // The notify characteristic carries the client configuration descriptor so that
        // registerForNotifications has a descriptor to write and the test can acknowledge it.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Dongle.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(Dongle.NOTIFICATION_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleDevice.GATT_UUID_CHAR_CLIENT_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Dongle.WRITE_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** The Bluetooth stack answers a discovery and confirms each write later, on another turn of the looper. */
    static void confirmWritesLater(BluetoothGatt gatt, final BluetoothGattCallback callback) {
        confirmWritesLater(gatt, callback, 0);
    }

    /** The same, each write confirmed this many milliseconds after it is made. */
    static void confirmWritesLater(BluetoothGatt gatt, final BluetoothGattCallback callback, long delayMillis) {
        // Replaces the callback the shadow calls with a wrapper that reposts each event to the
        // original callback on the main looper, so the code under test sees a confirmation only
        // after its own write call has returned.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    c.setValue(value);
                    callback.onCharacteristicWrite(g, c, status);
                }, delayMillis);
            }
        });
    }

    /**
     * Cycles through lowercase letters, so the bytes are plain ASCII text; for example, length 60
     * gives the alphabet twice followed by a to h.
     */
    static byte[] message(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) ('a' + i % 26);
        return data;
    }

    @Test
    public void connectsToAPeripheralAndExchangesAFramedMessage() {
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        BluetoothGattService service = dongleService();
        BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString(Dongle.WRITE_CHARACTERISTIC_UUID));
        BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(Dongle.NOTIFICATION_CHARACTERISTIC_UUID));

        Dongle dongle = new Dongle(device, -60, new byte[0]);
        // V3 framing is chosen here so that the reply built with LongDataProtocolV3 further down
        // reassembles on the dongle's side.
        dongle.setLongMessageProtocol(new LongDataProtocolV3());
        final List<String> events = new ArrayList<>();
        final List<byte[]> received = new ArrayList<>();
        final List<byte[]> sent = new ArrayList<>();
        dongle.connect(context, new ConnectionListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectionError(Error error) {
                events.add(error.getMessage());
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        // Lets connect run far enough to open its GATT connection, so the shadow device holds a
        // BluetoothGatt at index 0.
        idle(10);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so the discovery that follows
        // finds it and reports one service.
        shadowOf(gatt).addDiscoverableService(service);
        // This is the dongle's own callback; calling it directly plays the peripheral's side of
        // the link.
        final BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(10);
        // Exactly one event and no error, so connecting reported only once.
        assertEquals("[connected]", events.toString());

        dongle.discoverServices(new BleDevice.ServicesDiscoveryListener() {
            @Override
            public void onServicesDiscovered(List<BluetoothGattService> services) {
                events.add("services " + services.size());
            }

            @Override
            public void onError(Error error) {
                events.add(error.getMessage());
            }
        });
        idle(10);
        dongle.registerForNotifications(notify, new BleDevice.RegisterForNotificationsListener() {
            @Override
            public void onRegistered(BluetoothGattCharacteristic characteristic) {
                events.add("registered");
            }

            @Override
            public void onError(Error error) {
                events.add(error.getMessage());
            }
        });
        // the peripheral acknowledges the notification descriptor
        callback.onDescriptorWrite(gatt, notify.getDescriptor(UUID.fromString(BleDevice.GATT_UUID_CHAR_CLIENT_CONFIG)), BluetoothGatt.GATT_SUCCESS);
        // Gives the posted discovery result and the registration time to reach their listeners.
        idle(100);
        assertEquals("[connected, services 1, registered]", events.toString());

        dongle.setDataSentListener(new DataSentListener() {
            @Override
            public void onDataSent(byte[] data) {
                sent.add(data);
            }

            @Override
            public void onError(byte[] data, Error error) {
                events.add(error.getMessage());
            }
        });
        dongle.setDataReceivedEventListener(received::add);
        // From here on, every write is confirmed on the next looper turn rather than inside the
        // write call.
        confirmWritesLater(gatt, callback);
        byte[] outgoing = message(60);
        dongle.send(outgoing, write.getUuid(), LongDataProtocol.DATA_TYPE_STRING, true);
        idle(100);
        // The data-sent listener fires once and with the whole 60-byte payload, not once for each
        // block.
        assertEquals(1, sent.size());
        assertArrayEquals(outgoing, sent.get(0));

        // the peripheral notifies a framed reply, block by block
        byte[] reply = message(45);
        // The reply is framed with the dongle's own block size and fed in synchronously; received
        // is checked with no idle in between, so reassembly and delivery happen inside
        // onCharacteristicChanged.
        for (byte[] block : new LongDataProtocolV3().getBlocksForData(reply, LongDataProtocol.DATA_TYPE_STRING, dongle.getBlockSize())) {
            notify.setValue(block);
            callback.onCharacteristicChanged(gatt, notify);
        }
        assertEquals(1, received.size());
        assertArrayEquals(reply, received.get(0));
        // Still three events, so neither the send nor the reply added an error.
        assertEquals(3, events.size());

        // blocks 10 ms apart, each confirmed 50 ms after its write: no block times out
        dongle.setNextBlockSendingDelayMillis(10);
        // Confirmations now come 50 ms after each write, later than the 10 ms gap between blocks.
        confirmWritesLater(gatt, callback, 50);
        dongle.send(outgoing, write.getUuid(), LongDataProtocol.DATA_TYPE_STRING, true);
        // 6000 ms of virtual time is enough for every block, and for any timeout the dongle keeps,
        // to fire.
        idle(6000);
        assertEquals(2, sent.size());
        assertEquals(3, events.size());
    }

    @Test
    public void aDisconnectWhileConnectingClosesTheLateConnectionWithoutAnError() {
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:05");
        Dongle dongle = new Dongle(device, -60, new byte[0]);
        final List<String> events = new ArrayList<>();
        dongle.connect(context, new ConnectionListener() {
            public void onConnected() {
                events.add("connected");
            }

            public void onConnectionError(Error error) {
                events.add(error.getMessage());
            }

            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        idle(10);
        dongle.disconnect();
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(device.getAddress());
        idle(100);
        // Only the connected event and errors starting with "Connection error" are ruled out, so a
        // disconnected event is allowed; the event list is the failure message.
        assertTrue(events.toString(), events.stream().noneMatch(event -> event.startsWith("connected") || event.startsWith("Connection error")));
        assertFalse(dongle.isConnected());
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor and power. */
    static byte[] iBeaconScanRecord(int major, int minor) {
        // Layout: a 9-byte head, 16 UUID bytes counting up from 0x10 at offsets 9 to 24, major and
        // minor big-endian at 25 to 28, and power at 29. For example, major 1 gives 0x00 then 0x01
        // at offsets 25 and 26.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) (0x10 + i);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    @Test
    public void discoversOnlyIBeaconDevicesThroughTheFilter() throws Exception {
        final List<String> found = new ArrayList<>();
        // The discovery is given a 5000 ms window, and the filter decides which scan results reach
        // onBleDeviceFound.
        DiscoveryManager.discover(context, 5000, new IBeaconDeviceFilter(), new DiscoveryManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted() {
                found.add("started");
            }

            @Override
            public boolean onBleDeviceFound(BleDevice device) {
                found.add(device.getDevice().getAddress());
                return true;
            }

            @Override
            public void onDiscoveryError(Error e) {
                found.add(e.getMessage());
            }

            @Override
            public void onDiscoveryFinished() {
                found.add("finished");
            }
        });
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // AltBeacon starts the scan on its own thread
        await(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"),
                ScanRecord.parseFromBytes(iBeaconScanRecord(1, 2)), -60, 0));
        // This record holds only the flags structure, so the filter drops it, and only address 02
        // appears in the expected list.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"),
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, 0));
        // The finished event comes without any further call from the test.
        await(() -> found.contains("finished"));
        assertEquals("[started, AA:BB:CC:DD:EE:02, finished]", found.toString());
        // a second stop has nothing to stop
        DiscoveryManager.stop();
        // The extra stop adds no event, such as a second finished or an error.
        assertEquals(3, found.size());
    }

    @Test
    public void advertisesManufacturerData() {
        // The BLE system feature is declared on the package manager before advertising is
        // requested.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final List<String> events = new ArrayList<>();
        Advertiser.getInstance().setListener(new Advertiser.AdvertisingListener() {
            @Override
            public void onAdvertisingStarted() {
                events.add("started");
            }

            @Override
            public void onAdvertisingStopped() {
                events.add("stopped");
            }

            @Override
            public void onAdvertisingError(Error error) {
                events.add(error.getMessage());
            }
        });
        Advertiser.getInstance().advertise(context, new byte[]{1, 2, 3}, true);
        idle(10);
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // The three bytes given to advertise come out as manufacturer-specific data under the id
        // 76.
        assertArrayEquals(new byte[]{1, 2, 3}, data.getManufacturerSpecificData().get(76));
        assertTrue(Advertiser.getInstance().isAdvertising());
        Advertiser.getInstance().stopAdvertising(context);
        // The stopped event is already in the list without an idle, so stopAdvertising reports it
        // synchronously.
        assertEquals("[started, stopped]", events.toString());
    }

    @Test
    public void servesAsAGattServerThatReassemblesWritesAndNotifies() {
        // The profile returns the same UUIDs as the dongle, so the server publishes the service
        // that the central-side test talks to.
        PeripheralManager peripheral = new PeripheralManager(context, new DeviceProfile() {
            public String getServiceUuid() {
                return Dongle.SERVICE_UUID;
            }

            public String getWriteCharacteristicUuid() {
                return Dongle.WRITE_CHARACTERISTIC_UUID;
            }

            public String getReadCharacteristicUuid() {
                return Dongle.NOTIFICATION_CHARACTERISTIC_UUID;
            }
        });
        final List<String> events = new ArrayList<>();
        final List<byte[]> written = new ArrayList<>();
        // V2 framing has to match the blocks built with LongDataProtocolV2 below, or the writes
        // would not reassemble.
        peripheral.setLongMessageProtocol(new LongDataProtocolV2());
        peripheral.setEventListener(new PeripheralManager.PeripheralListener() {
            public void onPeripheralReady() {
                events.add("ready");
            }

            public void onPeripheralError(Error e) {
                events.add(e.getMessage());
            }

            public void onConnectionStateChange(BluetoothDevice device, String state) {
                events.add(state);
            }

            public void onCharacteristicWritten(UUID uuid, byte[] value) {
                written.add(value);
            }

            public void onCharacteristicRead(UUID uuid, byte[] value) {
                events.add("read");
            }

            public void onPeripheralClosed() {
                events.add("closed");
            }
        });
        peripheral.openGattServer();
        // gattServer is a private field, read through reflection to reach the server and its
        // shadow's callback.
        BluetoothGattServer server = ReflectionHelpers.getField(peripheral, "gattServer");
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        BluetoothGattService service = server.getService(UUID.fromString(Dongle.SERVICE_UUID));
        // The shadow does not confirm the service itself, so the test reports it added.
        callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        BluetoothDevice central = adapter.getRemoteDevice("AA:BB:CC:DD:EE:04");
        shadowOf(server).notifyConnection(central);
        // Lets the ready and connection events travel through the looper; the expected order is
        // ready first, then Connected.
        idle(600);
        assertEquals("[ready, Connected]", events.toString());

        byte[] data = message(50);
        BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString(Dongle.WRITE_CHARACTERISTIC_UUID));
        // Each write request gets the next id, and the read requests that follow carry on from
        // where the count stops.
        int request = 0;
        for (byte[] block : new LongDataProtocolV2().getBlocksForData(data, LongDataProtocol.DATA_TYPE_DATA, 20)) {
            callback.onCharacteristicWriteRequest(central, request++, write, false, false, 0, block);
        }
        // Six or so 20-byte writes produce one written callback carrying the full 50 bytes.
        assertEquals(1, written.size());
        assertArrayEquals(data, written.get(0));

        peripheral.writeData(new byte[]{9, 8, 7});
        // A read at offset 0 returns everything given to writeData.
        callback.onCharacteristicReadRequest(central, request, 0, service.getCharacteristic(UUID.fromString(Dongle.NOTIFICATION_CHARACTERISTIC_UUID)));
        assertArrayEquals(new byte[]{9, 8, 7}, shadowOf(server).getResponses().get(0));
        // a long read goes on from its offset
        callback.onCharacteristicReadRequest(central, request + 1, 1, service.getCharacteristic(UUID.fromString(Dongle.NOTIFICATION_CHARACTERISTIC_UUID)));
        // Offset 1 skips one byte: {9, 8, 7} from index 1 gives {8, 7}.
        assertArrayEquals(new byte[]{8, 7}, shadowOf(server).getResponses().get(1));
        // Bluetooth coming back on reopens the server, with the receiver registered once
        peripheral.openGattServer();
        Object receiver = ReflectionHelpers.getField(peripheral, "stateReceiver");
        // The count keeps only registrations of this exact receiver instance, so two
        // openGattServer calls must leave exactly one.
        assertEquals(1, shadowOf(context).getRegisteredReceivers().stream().filter(wrapper -> wrapper.getBroadcastReceiver() == receiver).count());
        peripheral.closeGattServer();
        assertTrue(events.contains("closed"));
    }

    /** A USB serial adapter: one interface with a bulk IN and a bulk OUT endpoint. */
    static UsbDevice serialAdapter() {
        UsbInterface port = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Both endpoints are bulk with a 64-byte maximum packet.
        port.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{port});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Elderex", "UART", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void sendsACommandOverTheUartAndReceivesTheReplyLine() throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device is registered as attached, with the permission flag already set to true.
        shadowOf(usbManager).addOrUpdateUsbDevice(serialAdapter(), true);
        // the system runs USBService and binds it
        USBService service = Robolectric.setupService(USBService.class);
        // Binding to USBService returns the binder of the service instance the test holds, so the
        // manager talks to that object.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, USBService.class), service.onBind(null));

        final List<String> events = new ArrayList<>();
        // initialize must run before getInstance.
        UARTManager.Companion.initialize(context);
        UARTManager uart = UARTManager.Companion.getInstance();
        uart.setUartListener(new UartListener() {
            public void onAttached() {
                events.add("attached");
            }

            public void onDetached() {
                events.add("detached");
            }

            public void onServiceReady() {
                events.add("ready");
            }
        });
        uart.setConnectionListener(new ConnectionListener() {
            public void onConnected() {
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onConnectionError(Error error) {
                events.add(error.getMessage());
            }
        });
        uart.setDataReceivedResultListener(data -> events.add(new String(data)));
        uart.start();
        uart.detect();
        uart.connect();
        Intent started;
        // Robolectric records started services instead of running them, so each recorded intent is
        // handed to onStartCommand until none remain.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        // the user grants the USB permission
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> events.contains("connected"));
        // The service becomes ready before the device is attached and connected.
        assertEquals("[ready, attached, connected]", events.toString());

        // sendCommand ends the command with a newline: "PING" goes out as 5 bytes, which is why
        // the buffer below holds exactly 5.
        uart.sendCommand("PING", null);
        // usbConnection is private to the service and read through reflection to reach its shadow.
        UsbDeviceConnection connection = ReflectionHelpers.getField(service, "usbConnection");
        byte[] command = new byte[5];
        shadowOf(connection).readOutgoingData(command);
        assertEquals("PING\n", new String(command));
        shadowOf(connection).writeIncomingData("PONG\r\n".getBytes());
        // The listener receives the line without its CR LF, because the list must contain exactly
        // "PONG".
        await(() -> events.contains("PONG"));
    }
}
