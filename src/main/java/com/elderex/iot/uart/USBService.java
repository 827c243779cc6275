/*
 * Runs a bound Android service that finds an attached USB device, asks the user for permission,
 * opens it as a serial port and passes incoming text to a client Handler. Clients drive it with
 * start intents (find, connect, disconnect) and get results back as broadcasts. A permission
 * broadcast received by usbReceiver opens the connection and starts SerialOpenThread, which
 * configures the port and starts SerialReadThread. The connected flag, the usbDevice field and the
 * handler are shared across these threads: findUsbDevice must run before the permission result
 * arrives, and clearing connected stops the read loop.
 */
package com.elderex.iot.uart;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class USBService extends Service {
    private static final String TAG = USBService.class.getCanonicalName();

    /**
     * The attached and detached strings equal the platform UsbManager actions so usbReceiver can
     * filter on them; the other strings name this service's own broadcasts.
     */
    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_CONNECT = "com.felhr.connectivityservices.CONNECT";
    public static final String ACTION_USB_DISCONNECT = "com.felhr.connectivityservices.DISCONNECT";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_DISCONNECTED = "com.felhr.connectivityservices.ACTION_DISCONNECTED";
    public static final String ACTION_USB_FIND_DEVICE = "com.felhr.connectivityservices.FIND_DEVICE";
    public static final String ACTION_USB_DEVICE_FOUND = "com.felhr.connectivityservices.DEVICE_FOUND";
    public static final String ACTION_USB_CONNECTED = "com.felhr.connectivityservices.CONNECTED";
    /**
     * Message.what codes for the client Handler: 0 carries a UTF-8 String from the async callback,
     * 1 and 2 report CTS/DSR changes without the new state, and 3 carries one delimited line from
     * SerialReadThread.
     */
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int SYNC_READ = 3;
    private IBinder binder = new LocalBinder();
    /**
     * Static, so it can be read without a binding; it is true from onCreate until onDestroy.
     */
    public static boolean SERVICE_CONNECTED = false;

    private Context serviceContext;
    private Handler handler;
    /**
     * Volatile because SerialOpenThread sets it, write reads it from caller threads, and each read
     * loop compares itself to it to know when it has been replaced.
     */
    private volatile Thread readThread;
    /**
     * Set by SerialOpenThread after a successful open and cleared by both disconnect paths; the
     * read loop polls it to stop.
     */
    private volatile boolean connected;

    /**
     * Returns the running instance, so in-process clients call write and setHandler directly on
     * the service.
     */
    public class LocalBinder extends Binder {
        public USBService getService() {
            return USBService.this;
        }
    }

    /*
     * Data received from the serial port is converted to a String and sent to the handler.
     */

    private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] received) {
            // Decodes each chunk as UTF-8 on its own and posts it as MESSAGE_FROM_SERIAL_PORT;
            // chunks are dropped while no handler is set.
            try {
                String data = new String(received, "UTF-8");
                if (handler != null) {
                    handler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, data).sendToTarget();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            if (handler != null) {
                handler.obtainMessage(CTS_CHANGE).sendToTarget();
            }
        }
    };

    private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            if (handler != null) {
                handler.obtainMessage(DSR_CHANGE).sendToTarget();
            }
        }
    };

    /**
     * Written by findUsbDevice and later read by usbReceiver to open the connection, so the device
     * chosen at permission time is the one opened.
     */
    private UsbDevice usbDevice;
    private UsbSerialDevice serialDevice;
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;

    private class SerialOpenThread extends Thread {
        @Override
        public void run() {
            // Picks a driver for usbDevice over the connection opened in usbReceiver; null means
            // no driver matched and leads to ACTION_USB_NOT_SUPPORTED.
            serialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            if (serialDevice != null) {
                if (serialDevice.syncOpen()) {
                    // Set before the read thread starts, since its loop exits at once while
                    // connected is false.
                    connected = true;
                    // Fixed line settings: 115200 baud, 8 data bits, 1 stop bit, no parity, no
                    // flow control.
                    serialDevice.setBaudRate(115200);
                    serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                    serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    serialDevice.read(readCallback);
                    serialDevice.getCTS(ctsCallback);
                    serialDevice.getDSR(dsrCallback);

                    // Assigning readThread first makes any older read loop see it is no longer
                    // current and end.
                    readThread = new SerialReadThread();
                    readThread.start();
                    // Everything went as expected. Broadcast that the USB port is ready
                    try{Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
                    // Because of the 2 second sleep above, ACTION_USB_READY arrives about 2
                    // seconds after the read thread starts.
                    Intent intent = new Intent(ACTION_USB_READY);
                    serviceContext.sendBroadcast(intent);
                } else {
                    // Serial port could not be opened
                    if (serialDevice instanceof CDCSerialDevice) {
                        // A CDC device that fails to open gets its own broadcast; any other driver
                        // type gets ACTION_USB_DEVICE_NOT_WORKING.
                        Intent intent = new Intent(ACTION_CDC_DRIVER_NOT_WORKING);
                        serviceContext.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
                        serviceContext.sendBroadcast(intent);
                    }
                }
            } else {
                // No driver for given device
                Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                serviceContext.sendBroadcast(intent);
            }
        }
    }

    /*
     * This class creates a Thread to handle Serial read operation. It uses String
     * instances to append incoming bytes as they come until a delimited character initially
     * defined (defaulted to "\r\n") is reached. In that case, this class will use a Handler to
     * send the String read.
     */
    private class SerialReadThread extends Thread {

        public String delimiter = "\r\n";   //Delimited char used to separate multiple incoming reads to a Serial Port
        private String buffer = "";         //Buffer where Strings will be appended until the delimiter char is reached

        @Override
        public void run() {
            // Ends once the port is closed or a newer read thread has taken over.
            while (connected && readThread == this) {
                byte[] readBuffer = new byte[4096];
                // Only the first bytesRead bytes of the 4096-byte buffer are used; zero or
                // negative results add nothing.
                int bytesRead = serialDevice.syncRead(readBuffer, 0);
                if (bytesRead > 0) {
                    byte[] received = new byte[bytesRead];
                    System.arraycopy(readBuffer, 0, received, 0, bytesRead);
                    // Decoded with the platform default charset, unlike the UTF-8 async callback.
                    String text = new String(received);
                    this.buffer += text;
                    if (this.buffer.contains(delimiter)) {
                        // Trailing empty strings are kept, so every delimited message is sent and
                        // only the text after the last delimiter stays. Example: "ab\r\ncd" sends
                        // "ab" and keeps "cd", while "ab\r\ncd\r\n" sends both and empties the buffer.
                        String[] lines = this.buffer.split(delimiter, -1);
                        if (lines.length > 1) {
                            for (int i = 0; i < lines.length - 1; i++) {
                                // Each complete line goes to the handler as SYNC_READ with the
                                // delimiter stripped.
                                handler.obtainMessage(SYNC_READ, lines[i]).sendToTarget();
                            }
                            this.buffer = lines[lines.length - 1];
                        } else {
                            if (lines.length > 0) {
                                handler.obtainMessage(SYNC_READ, lines[0]).sendToTarget();
                            }
                            this.buffer = "";
                        }

                        // Resets the delimiter after every split, so a custom delimiter from
                        // write(data, delimiter) holds only until the first delimited reply.
                        if (delimiter != "\r\n") {
                            delimiter = "\r\n";
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        this.serviceContext = this;
        connected = false;
        // Pairs with onDestroy, which clears the flag again.
        SERVICE_CONNECTED = true;
        registerUsbReceiver();
        // Must be set before any start command, since findDevice and requestUsbPermission both use
        // it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing; unknown actions are also ignored.
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_USB_FIND_DEVICE))
                    findDevice();
                else if (intent.getAction().equals(ACTION_USB_CONNECT)){
                    requestUsbPermission();
                }
                else if (intent.getAction().equals(ACTION_USB_DISCONNECT)) {
                    // Broadcasts ACTION_DISCONNECTED first, then closes the port only if it was
                    // open; clearing connected ends the read loop.
                    Intent disconnectedIntent = new Intent(ACTION_DISCONNECTED);
                    sendBroadcast(disconnectedIntent);
                    if (connected)
                        serialDevice.syncClose();
                    connected = false;
                }
            }
        }
        // The system does not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    /**
     * Sets the delimiter the read thread uses to cut the reply before sending; when no port has
     * been opened, the write is skipped.
     */
    public void write(byte[] data, String delimiter) {
        if (this.readThread != null)
            ((SerialReadThread) this.readThread).delimiter =  delimiter;
        if (serialDevice != null)
            serialDevice.syncWrite(data, 0);
    }

    /**
     * Restores the default "\r\n" delimiter before sending.
     */
    public void write(byte[] data) {
        if (this.readThread != null)
            ((SerialReadThread) this.readThread).delimiter = "\r\n";
        if (serialDevice != null)
            serialDevice.syncWrite(data, 0);
    }

    /**
     * The callbacks drop messages while this is null, but SerialReadThread posts to it without
     * checking, so set it before connecting.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns the first listed device that passes the vendor/product filter, leaving it in
     * usbDevice; if none passes, usbDevice and usbConnection end as null.
     */
    private UsbDevice findUsbDevice() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            Iterator<Map.Entry<String, UsbDevice>> deviceIterator = usbDevices.entrySet().iterator();
            while (deviceIterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = deviceIterator.next();
                usbDevice = entry.getValue();
                int deviceVID = usbDevice.getVendorId();
                int devicePID = usbDevice.getProductId();

                // A device is skipped if its vendor id is 0x1d6b or its product id is 1, 2 or 3;
                // both conditions must fail for it to be returned.
                if (deviceVID != 0x1d6b && (devicePID != 0x0001 && devicePID != 0x0002 && devicePID != 0x0003)) {
                    // There is a device connected to our Android device. Try to open it as a Serial Port.
                    return usbDevice;
                }
                usbConnection = null;
                usbDevice = null;
            }
        }
        return null;
    }

    // Find a USB serial device and broadcast the result
    private void findDevice() {
        // Broadcasts ACTION_USB_DEVICE_FOUND or ACTION_NO_USB; as a side effect it also sets
        // usbDevice.
        UsbDevice deviceFound = findUsbDevice();
        if (deviceFound != null) {
            // Device found
            Intent intent = new Intent(ACTION_USB_DEVICE_FOUND);
            sendBroadcast(intent);
        } else {
            // There are no USB devices connected
            Intent intent = new Intent(ACTION_NO_USB);
            sendBroadcast(intent);
        }
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        // This action must match the PendingIntent in requestUsbPermission, or the permission
        // result never reaches usbReceiver.
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(ACTION_USB_DETACHED);
        filter.addAction(ACTION_USB_ATTACHED);
        registerReceiver(usbReceiver, filter);
    }

    private void requestUsbPermission() {
        // The permission result comes back as a broadcast with this same action string, handled by
        // usbReceiver.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        UsbDevice device = findUsbDevice();
        if (device != null) {
            // Asks the user asynchronously; the answer arrives later in usbReceiver, which opens
            // the usbDevice set by the findUsbDevice call above.
            usbManager.requestPermission(device, pi);
        } else {
            // There are no USB devices connected
            sendBroadcast(new Intent(ACTION_NO_USB));
        }
    }

    // Broadcast Receiver to catch USB_PERMISSION, USB_DETACHED and USB_ATTACHED events
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a granted permission the device is opened here, and the serial setup runs on
            // SerialOpenThread instead of the receiver's thread.
            if (intent.getAction().equals("com.android.example.USB_PERMISSION")) {
                boolean permissionGranted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (permissionGranted) {
                    context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                    try {
                        // If opening throws, the service broadcasts ACTION_USB_DISCONNECTED and
                        // stops without starting the open thread.
                        usbConnection = usbManager.openDevice(usbDevice);
                    } catch (Exception e) {
                        handleDisconnect(context);
                        return;
                    }

                    new SerialOpenThread().start();
                } else {
                    // Broadcast that the USB port can't be opened
                    context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                }
            } else if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
                // Broadcast that a device was found
                Intent i = new Intent(ACTION_USB_DEVICE_FOUND);
                // An attach only announces the device; connecting still needs a later
                // ACTION_USB_CONNECT.
                sendBroadcast(i);
            } else if (intent.getAction().equals(ACTION_USB_DETACHED)) {
                // Send a broadcast saying that the USB has been disconnected
                handleDisconnect(context);
            }
        }

        // Shared by detach and open failure: broadcasts first, closes the port only if it was
        // open, then stops the read loop.
        private void handleDisconnect(Context context) {
            context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
            if (connected)
                serialDevice.syncClose();
            connected = false;
        }
    };
}
