/*
 * A process-wide singleton that links app code to USBService. start registers a receiver for the
 * service's USB status broadcasts and then starts and binds the service. Once bound, the service
 * is given the handler, so its SYNC_READ messages reach the data listener. connect, disconnect and
 * detect send action intents whose results come back as broadcasts. stop unregisters the receiver
 * and unbinds the service. The listeners live in the companion object, so the nested receiver and
 * handler can reach them without a manager reference.
 */
package com.elderex.iot.uart

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log

import com.elderex.iot.ConnectionListener
import com.elderex.iot.DataListener

import java.util.concurrent.atomic.AtomicBoolean

class UARTManager private constructor(private val context: Context) {
    companion object {
        private val TAG = UARTManager::class.java.canonicalName

        /**
         * Calling getInstance before initialize fails, because this lateinit property is still
         * unset.
         */
        private lateinit var INSTANCE: UARTManager
        private val initialized = AtomicBoolean()
        /**
         * Each setter replaces the one listener stored here for the whole process. Any earlier
         * listener is dropped.
         */
        private var connectionListener: ConnectionListener? = null
        private var uartListener: UartListener? = null
        private var dataListener: DataListener? = null

        fun getInstance() = INSTANCE

        fun initialize(context: Context) {
            // getAndSet lets only the first call build the instance. Later calls, even with a
            // different context, are ignored.
            if (!initialized.getAndSet(true)) {
                INSTANCE = UARTManager(context)
            }
        }
    }

    /**
     * This is null until onServiceConnected runs, and becomes null again after
     * onServiceDisconnected. sendCommand checks it before writing.
     */
    private var usbService: USBService? = null
    private val handler: IncomingHandler = IncomingHandler()
    private val usbEventReceiver = UsbEventReceiver()

    fun setConnectionListener(listener: ConnectionListener){
        connectionListener = listener
    }

    fun setUartListener(listener: UartListener){
        uartListener = listener
    }

    fun setDataReceivedResultListener(listener: DataListener?){
        dataListener = listener
    }

    /**
     * A newline is always appended, so "AT" is sent as the bytes of "AT\n". With a terminator the
     * two-argument write overload is used. If the service is not bound, the command is logged and
     * dropped, not queued.
     */
    fun sendCommand(command: String, msgTerminator: String?){
        val cmd = command+'\n'
        if (usbService != null) {
            Log.i(TAG, "sending: $cmd with msg terminator $msgTerminator")
            usbService?.let { if(msgTerminator != null) it.write(cmd.toByteArray(), msgTerminator) else it.write(cmd.toByteArray()) }
        } else Log.e(TAG, "cannot send. service is null")
    }

    /**
     * A start intent is sent only when the service is not already flagged as connected. Extras are
     * copied as strings only. Binding with BIND_AUTO_CREATE happens on every call, so the manager
     * binds whether or not the service was already running.
     */
    private fun startAndBindService(serviceClass: Class<*>, connection: ServiceConnection, extras: Bundle?){
        Log.e(TAG, "start service !!")
        if (!USBService.SERVICE_CONNECTED) {
            val startService = Intent(context, serviceClass)
            if (extras != null && !extras.isEmpty) {
                val keys = extras.keySet()
                for (key in keys) {
                    val extra = extras.getString(key)
                    startService.putExtra(key, extra)
                }
            }
            context.startService(startService)
        }
        val bindingIntent = Intent(context, serviceClass)
        context.bindService(bindingIntent, connection, Context.BIND_AUTO_CREATE)
    }

    private val serviceConnection: ServiceConnection = object: ServiceConnection {
        override fun onServiceConnected(arg0: ComponentName, arg1: IBinder) {
            // This cast requires the binder to be USBService.LocalBinder. Setting the handler
            // routes serial messages to IncomingHandler, and onServiceReady tells the listener
            // that sendCommand can now write.
            usbService = (arg1 as USBService.LocalBinder).getService()
            usbService!!.setHandler(handler)
            Log.i(TAG, "onServiceConnected.")
            uartListener?.onServiceReady()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            usbService = null
            Log.i(TAG, "onServiceDisconnected")
        }
    }

    private fun registerUsbReceiver(){
        context.registerReceiver(usbEventReceiver, IntentFilter().apply {
            addAction(USBService.ACTION_USB_PERMISSION_GRANTED)
            addAction(USBService.ACTION_NO_USB)
            addAction(USBService.ACTION_USB_READY)
            addAction(USBService.ACTION_USB_DISCONNECTED)
            addAction(USBService.ACTION_USB_NOT_SUPPORTED)
            addAction(USBService.ACTION_USB_PERMISSION_NOT_GRANTED)
            addAction(USBService.ACTION_USB_DEVICE_FOUND)
            addAction(USBService.ACTION_USB_CONNECTED)
            addAction(USBService.ACTION_DISCONNECTED)
            addAction(USBService.ACTION_USB_DEVICE_NOT_WORKING)
            addAction(USBService.ACTION_CDC_DRIVER_NOT_WORKING)
        })
    }

    /**
     * The receiver is registered before the service starts, so status broadcasts sent during
     * startup are not missed.
     */
    fun start(){
        registerUsbReceiver()
        startAndBindService(USBService::class.java, serviceConnection, null)
    }

    /**
     * The service receives this action through startService. Its outcome arrives later as an
     * ACTION_USB_* broadcast handled by UsbEventReceiver.
     */
    fun connect(){
        context.startService(Intent(context, USBService::class.java).apply {
            action = USBService.ACTION_USB_CONNECT
        })
    }

    fun disconnect(){
        Log.i(TAG, "sending intent to service with action: ACTION_USB_DISCONNECT")
        context.startService(Intent(context, USBService::class.java).apply {
            action = USBService.ACTION_USB_DISCONNECT
        })
    }

    fun detect(){
        Log.i(TAG, "asking usb service to detect UART device")
        context.startService(Intent(context, USBService::class.java).apply {
            action = USBService.ACTION_USB_FIND_DEVICE
        })
    }

    fun stop(){
        // Each teardown step has its own try, so a failure in one, such as a receiver that was
        // never registered, does not skip the other.
        try{context.unregisterReceiver(usbEventReceiver)}catch (e: Exception){e.printStackTrace()}
        try{context.unbindService(serviceConnection)}catch (e: Exception){e.printStackTrace()}
        // connectionListener must be set before stop is called, because it is dereferenced with
        // !!.
        connectionListener!!.onDisconnected()
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the manager.
     * handleMessage runs on that thread.
     */
    private class IncomingHandler(): Handler() {
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                // Data that arrives as MESSAGE_FROM_SERIAL_PORT is only logged. Only SYNC_READ
                // reaches the data listener.
                USBService.MESSAGE_FROM_SERIAL_PORT -> {
                    val data = msg.obj as String
                    Log.i(TAG, "MESSAGE_FROM_SERIAL_PORT: $data")
                }
                USBService.CTS_CHANGE -> {
                    Log.i(TAG, "CTS_CHANGE")
                }
                USBService.DSR_CHANGE -> {
                    Log.i(TAG, "DSR_CHANGE")
                }
                // received data is forwarded to the data listener
                USBService.SYNC_READ -> {
                    dataListener?.let {
                        // The string is turned back into bytes with Kotlin's default UTF-8 charset
                        // before it is handed on.
                        val data = (msg.obj as String).toByteArray()
                        it.onDataReceived(data)
                    }
                }
            }
        }
    }

    /**
     * This class is nested, not inner, so it uses only the companion's listeners and never touches
     * a manager instance.
     */
    class UsbEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            Log.e(TAG, "received action !!! " + intent.action)
            when (intent.action) {
                // Granting permission triggers no callback. Progress is reported by the later
                // connected or ready actions.
                USBService.ACTION_USB_PERMISSION_GRANTED -> {
                }
                USBService.ACTION_USB_PERMISSION_NOT_GRANTED -> {
                    // Every error action reports onConnectionError first and then onDisconnected,
                    // so the listener always sees the failure before the disconnect.
                    connectionListener?.onConnectionError(Error("USB Permission not granted"))
                    connectionListener?.onDisconnected()
                }
                USBService.ACTION_NO_USB -> {
                    connectionListener?.onConnectionError(Error("No USB connected"))
                    connectionListener?.onDisconnected()
                }
                USBService.ACTION_USB_DISCONNECTED -> {
                    uartListener?.onDetached()
                }
                USBService.ACTION_USB_NOT_SUPPORTED -> {
                    connectionListener?.onConnectionError(Error("USB device not supported"))
                    connectionListener?.onDisconnected()
                }
                USBService.ACTION_USB_DEVICE_FOUND ->{
                    uartListener?.onAttached()
                }
                USBService.ACTION_USB_CONNECTED ->{
                    // onConnected is delayed 500 ms here, while ACTION_USB_READY calls it at once.
                    // If the service sends both, the listener hears onConnected twice.
                    val handler = Handler()
                    handler.postDelayed(ConnectedRunnable, 500)
                }
                USBService.ACTION_DISCONNECTED ->{
                    connectionListener?.onDisconnected()
                }
                USBService.ACTION_CDC_DRIVER_NOT_WORKING ->{
                    connectionListener?.onConnectionError(Error("USB error. Replug cable"))
                    connectionListener?.onDisconnected()
                }
                USBService.ACTION_USB_DEVICE_NOT_WORKING ->{
                    connectionListener?.onConnectionError(Error("USB error. Replug cable"))
                    connectionListener?.onDisconnected()
                }
                USBService.ACTION_USB_READY ->{
                    connectionListener?.onConnected()
                }
            }
        }

        /**
         * The runnable reads connectionListener when it runs, so the listener that is current
         * after the delay receives the call.
         */
        object ConnectedRunnable : Runnable {
            override fun run(){
                connectionListener?.onConnected()
            }
        }
    }
}
