// Stand-in for felhr's UsbSerial library (com.felhr.usbserial), which no reachable registry serves:
// the members USBService calls. The port is the device's first interface with a bulk IN and a bulk
// OUT endpoint, driven through UsbDeviceConnection: writes are bulk transfers, reads are UsbRequests
// on the IN endpoint. The line settings are kept, not sent.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private final UsbRequest readRequest = new UsbRequest();
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flowControl;

    protected UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.in = in;
        this.out = out;
    }

    /** A CDC serial device over the first interface with bulk IN and OUT endpoints, else null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new CDCSerialDevice(connection, candidate, in, out);
            }
        }
        return null;
    }

    public boolean syncOpen() {
        return connection != null && connection.claimInterface(usbInterface, true)
                && readRequest.initialize(connection, in);
    }

    public void syncClose() {
        readRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    /**
     * Waits until the device sends data; returns the count read, or -1. Each request asks for one
     * byte, so a read returns as soon as the device has sent anything.
     */
    public int syncRead(byte[] buffer, int timeout) {
        ByteBuffer received = ByteBuffer.wrap(buffer, 0, 1);
        if (!readRequest.queue(received) || connection.requestWait() != readRequest) {
            return -1;
        }
        return received.position();
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return connection.bulkTransfer(out, buffer, buffer.length, timeout);
    }

    /** Asynchronous reads are not driven by this stand-in; USBService reads with syncRead. */
    public void read(UsbReadCallback callback) {
    }

    public void getCTS(UsbCTSCallback callback) {
    }

    public void getDSR(UsbDSRCallback callback) {
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }
}
