// Stand-in for felhr's UsbSerial library (com.felhr.usbserial), which no reachable registry serves:
// the constants and callbacks that USBService uses.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
