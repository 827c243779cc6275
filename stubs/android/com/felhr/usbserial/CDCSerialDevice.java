// Stand-in for felhr's UsbSerial library (com.felhr.usbserial): the CDC-ACM device that USBService
// tells apart when the port does not open.
package com.felhr.usbserial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {
    CDCSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        super(connection, usbInterface, in, out);
    }
}
