// Stand-in for a UWB tag (a device, played for tests and the README example): through Robolectric's
// Bluetooth shadows it serves the tag's GATT service and answers the text commands that
// UwbBluetoothDevice writes (info, uwb_address, uwb_twr_start=<anchor>, uwb_auto_map_list) with 20-byte
// notifications built from its own state: its MAC, its UWB address, its ranges to anchors and the
// anchors it has seen.
package com.elderex.uwb;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.elderex.iot.ble.BleDevice;
import com.elderex.uwb.twr.model.UwbBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UwbTagStandIn {
    private final String mac;
    private final int uwbAddress;
    private final Map<Integer, Integer> rangesCm;
    private final List<String> autoMapRows;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder command = new StringBuilder();

    /**
     * @param rangesCm distance in cm to each anchor's UWB address; an anchor missing here never answers
     * @param autoMapRows the rows of the auto-map list, as the firmware prints them
     */
    public UwbTagStandIn(String mac, int uwbAddress, Map<Integer, Integer> rangesCm, List<String> autoMapRows) {
        this.mac = mac;
        this.uwbAddress = uwbAddress;
        this.rangesCm = rangesCm;
        this.autoMapRows = autoMapRows;
    }

    /** Takes the connection that the app opened to this device: serves the service, then connects. */
    public void attach(BluetoothDevice device) {
        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(UwbBluetoothDevice.GATT_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(UwbBluetoothDevice.GATT_NOTIFICATION_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleDevice.GATT_UUID_CHAR_CLIENT_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(UwbBluetoothDevice.GATT_WRITE_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main.post(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] written = c.getValue();
                main.post(() -> {
                    c.setValue(written);
                    app.onCharacteristicWrite(g, c, status);
                    command.append(new String(written, StandardCharsets.UTF_8));
                    int end = command.indexOf("\n\r");
                    if (end >= 0) {
                        String reply = answer(command.substring(0, end).trim());
                        command.delete(0, end + 2);
                        if (reply != null) {
                            // notified 20 bytes at a time, the payload of the default MTU
                            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                            for (int from = 0; from < bytes.length; from += 20) {
                                notify.setValue(Arrays.copyOfRange(bytes, from, Math.min(from + 20, bytes.length)));
                                app.onCharacteristicChanged(g, notify);
                            }
                        }
                    }
                });
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private String answer(String request) {
        if (request.equals("info")) {
            return "firmware_version: 0.4.1\r\nmac_address: " + mac + "\r\nEND";
        }
        if (request.equals("uwb_address")) {
            return String.format("uwb_address=%04x", uwbAddress);
        }
        if (request.startsWith("uwb_twr_start=")) {
            int anchor = Integer.parseInt(request.substring("uwb_twr_start=".length()), 16);
            Integer range = rangesCm.get(anchor);
            return range == null ? null : String.format("@uwb_twr:%04x %04x", anchor, range);
        }
        if (request.equals("uwb_auto_map_list")) {
            StringBuilder list = new StringBuilder("uwb_auto_map_list\r\n");
            for (String row : autoMapRows) list.append("    ").append(row).append("\r\n");
            return list.append("END").toString();
        }
        return null;
    }
}
