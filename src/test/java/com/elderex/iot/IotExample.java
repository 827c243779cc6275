/*
 * Walks the iot library through a full session on Robolectric's Bluetooth and USB shadows, in five
 * steps sharing one application context and adapter. Each step drives the library through its
 * public calls and then plays the remote side itself, firing scan, GATT client and GATT server
 * callbacks directly and pushing bytes through the shadow USB connection. Framed messages use
 * LongDataProtocolV3 on both ends, since blocks built by one must be rebuilt by the other. Mostly
 * it prints what happens; it waits with await only where a later step depends on an earlier one,
 * and main runs the class from the command line with an exit code.
 */
package com.elderex.iot;

import static com.elderex.hmap.AppHost.await;
import static com.elderex.iot.IotTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.elderex.iot.ble.Advertiser;
import com.elderex.iot.ble.BleDevice;
import com.elderex.iot.ble.DiscoveryManager;
import com.elderex.iot.dongle.Dongle;
import com.elderex.iot.ibeacon.IBeaconDeviceFilter;
import com.elderex.iot.peripheral.DeviceProfile;
import com.elderex.iot.peripheral.PeripheralManager;
import com.elderex.iot.uart.UARTManager;
import com.elderex.iot.uart.USBService;
import com.elderex.iot.uart.UartListener;
import com.elderex.iot.util.LongDataProtocol;
import com.elderex.iot.util.LongDataProtocolV3;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's example of the iot library, under Robolectric as its host: discover, advertise,
 * connect and exchange a framed message, serve as a GATT server, send a command over the UART.
 * Robolectric's Bluetooth and USB shadows and the UsbSerial stand-in play the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class IotExample {

    /**
     * Filled by both the discovery callback and the UART listener; the waits poll it, first for
     * any content, later for the reply at its end.
     */
    private final StringBuilder heard = new StringBuilder();

    /**
     * One listener shape serves the dongle and the UART, told apart by the name at the head of
     * each printed line.
     */
    private ConnectionListener connectionListener(final String name) {
        return new ConnectionListener() {
            public void onConnected() {
                System.out.println(name + " connected");
            }

            public void onDisconnected() {
                System.out.println(name + " disconnected");
            }

            public void onConnectionError(Error error) {
                System.out.println(name + ": " + error.getMessage());
            }
        };
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Scanning needs the adapter on, location permission and the LE feature, so all three are
        // set before discover.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // 1. Discover iBeacon devices
        DiscoveryManager.discover(context, 5000, new IBeaconDeviceFilter(), new DiscoveryManager.DiscoveryListener() {
            public void onDiscoveryStarted() {
                System.out.println("discovery started");
            }

            public boolean onBleDeviceFound(BleDevice device) {
                // Appending here is what ends the wait after the scan result is fed in.
                heard.append("found");
                System.out.println("found " + device.getDevice().getAddress() + " at " + device.getRssi() + " dBm");
                return true;
            }

            public void onDiscoveryError(Error e) {
                System.out.println(e.getMessage());
            }

            public void onDiscoveryFinished() {
                System.out.println("discovery finished");
            }
        });
        // The scan callback is registered asynchronously, so the test waits until the shadow
        // scanner holds one.
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The result carries an iBeacon record built by IotTest, at -61 dBm, so the iBeacon filter
        // passes it to onBleDeviceFound.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"),
                ScanRecord.parseFromBytes(IotTest.iBeaconScanRecord(1, 2)), -61, 0));
        await(() -> heard.length() > 0);

        // 2. Advertise
        Advertiser.getInstance().advertise(context, "hello".getBytes(), false);
        idle(10);
        // Whether advertising took hold is printed, not asserted.
        System.out.println("advertising: " + Advertiser.getInstance().isAdvertising());
        Advertiser.getInstance().stopAdvertising(context);

        // 3. Connect to a dongle and exchange a framed message
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // A Dongle over the remote device, with RSSI -60 and an empty advertisement record.
        Dongle dongle = new Dongle(device, -60, new byte[0]);
        // The same V3 framing builds the reply blocks below, so the dongle can rebuild them.
        dongle.setLongMessageProtocol(new LongDataProtocolV3());
        dongle.setDataSentListener(new DataSentListener() {
            public void onDataSent(byte[] data) {
                System.out.println("sent to the dongle: " + new String(data));
            }

            public void onError(byte[] data, Error error) {
                System.out.println(error.getMessage());
            }
        });
        dongle.setDataReceivedEventListener(data -> System.out.println("the dongle says: " + new String(data)));
        dongle.connect(context, connectionListener("dongle"));
        idle(10);
        // connect opened a GATT client on the shadow device; the first one is the dongle's.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = IotTest.dongleService();
        // The service is added before the connection is announced, so discovery after connect
        // finds it.
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).notifyConnection(device.getAddress());
        IotTest.confirmWritesLater(gatt, callback);
        idle(10);
        // The message is longer than one block, so V3 splits it over several writes; idle(100)
        // gives them time to go out.
        dongle.send("a message longer than one BLE block".getBytes(), UUID.fromString(Dongle.WRITE_CHARACTERISTIC_UUID), LongDataProtocol.DATA_TYPE_STRING, true);
        idle(100);
        BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(Dongle.NOTIFICATION_CHARACTERISTIC_UUID));
        // Subscribing writes the client configuration descriptor; reporting that write as
        // successful completes the subscription before any notification arrives.
        dongle.registerForNotifications(notify, null);
        callback.onDescriptorWrite(gatt, notify.getDescriptor(UUID.fromString(BleDevice.GATT_UUID_CHAR_CLIENT_CONFIG)), BluetoothGatt.GATT_SUCCESS);
        // The reply is cut to the dongle's block size and delivered one notification per block, in
        // order, for the dongle to reassemble and pass to its data listener.
        for (byte[] block : new LongDataProtocolV3().getBlocksForData("a framed reply from the dongle".getBytes(), LongDataProtocol.DATA_TYPE_STRING, dongle.getBlockSize())) {
            notify.setValue(block);
            callback.onCharacteristicChanged(gatt, notify);
        }

        // 4. Serve as a GATT server
        PeripheralManager peripheral = new PeripheralManager(context, new DeviceProfile() {
            // The served profile reuses the dongle's UUIDs: centrals write to the write
            // characteristic and read from the notification one.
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
        peripheral.setLongMessageProtocol(new LongDataProtocolV3());
        peripheral.setEventListener(new PeripheralManager.PeripheralListener() {
            public void onPeripheralReady() {
                System.out.println("GATT server ready");
            }

            public void onPeripheralError(Error e) {
                System.out.println(e.getMessage());
            }

            public void onConnectionStateChange(BluetoothDevice central, String state) {
                System.out.println("central " + central.getAddress() + ": " + state);
            }

            public void onCharacteristicWritten(UUID uuid, byte[] value) {
                System.out.println("a central wrote: " + new String(value));
            }

            public void onCharacteristicRead(UUID uuid, byte[] value) {
                System.out.println("a central read: " + new String(value));
            }

            public void onPeripheralClosed() {
                System.out.println("GATT server closed");
            }
        });
        peripheral.openGattServer();
        // The server created by openGattServer is read back by reflection, and onServiceAdded is
        // called by hand to report its service as added.
        BluetoothGattServer server = ReflectionHelpers.getField(peripheral, "gattServer");
        BluetoothGattService served = server.getService(UUID.fromString(Dongle.SERVICE_UUID));
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, served);
        BluetoothDevice central = adapter.getRemoteDevice("AA:BB:CC:DD:EE:04");
        // A central connects; idle(600) lets that be handled before the writes arrive.
        shadowOf(server).notifyConnection(central);
        idle(600);
        int request = 0;
        // Blocks of 20 bytes, each sent as a write request with a rising request id, not prepared,
        // no response needed, offset 0.
        for (byte[] block : new LongDataProtocolV3().getBlocksForData("written in several blocks".getBytes(), LongDataProtocol.DATA_TYPE_STRING, 20)) {
            shadowOf(server).getGattServerCallback().onCharacteristicWriteRequest(central, request++,
                    served.getCharacteristic(UUID.fromString(Dongle.WRITE_CHARACTERISTIC_UUID)), false, false, 0, block);
        }
        // writeData sets the value that the following read request, numbered after the writes,
        // gets back.
        peripheral.writeData("state: on".getBytes());
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(central, request, 0,
                served.getCharacteristic(UUID.fromString(Dongle.NOTIFICATION_CHARACTERISTIC_UUID)));
        idle(600);
        peripheral.closeGattServer();

        // 5. Send a command over the UART
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The serial adapter from IotTest is attached with permission already granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(IotTest.serialAdapter(), true);
        USBService usbService = Robolectric.setupService(USBService.class);
        // Binding to USBService's component name hands back this instance's binder, so the UART
        // manager works with the service built here.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, USBService.class), usbService.onBind(null));
        // The manager is a Kotlin companion-object singleton, set up with the context before
        // getInstance.
        UARTManager.Companion.initialize(context);
        UARTManager uart = UARTManager.Companion.getInstance();
        uart.setConnectionListener(connectionListener("UART"));
        uart.setUartListener(new UartListener() {
            public void onAttached() {
                System.out.println("UART attached");
            }

            public void onDetached() {
                System.out.println("UART detached");
            }

            public void onServiceReady() {
                System.out.println("USB service ready");
            }
        });
        uart.setDataReceivedResultListener(data -> {
            heard.append(new String(data));
            System.out.println("the UART replies: " + new String(data));
        });
        uart.start();
        uart.detect();
        uart.connect();
        // startService calls from start, detect and connect are recorded rather than run, so each
        // queued intent is handed to onStartCommand here.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            usbService.onStartCommand(started, 0, 1);
        }
        // The permission reply is broadcast as granted; the wait below ends once the service has a
        // read thread.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> ReflectionHelpers.getField(usbService, "readThread") != null);
        uart.sendCommand("VERSION", null);
        UsbDeviceConnection connection = ReflectionHelpers.getField(usbService, "usbConnection");
        // The outgoing command is read into 8 bytes; trim drops any line ending or unfilled zero
        // bytes.
        byte[] command = new byte[8];
        shadowOf(connection).readOutgoingData(command);
        System.out.println("the UART got: " + new String(command).trim());
        // The reply is sent with \r\n; the wait ends only if the listener gets it without them,
        // since heard must end in the bare text.
        shadowOf(connection).writeIncomingData("1.6.11\r\n".getBytes());
        await(() -> heard.toString().endsWith("1.6.11"));
    }

    public static void main(String[] args) {
        // Runs the class under JUnitCore, prints each failure's trace and exits with 1 on any
        // failure, else 0.
        Result result = JUnitCore.runClasses(IotExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
