/*
 * Wraps a BLE device that speaks a line-based text protocol over one custom GATT service, adding
 * command/response calls on top of the generic BleDevice transport. Service discovery finds the
 * service, enables notifications on one characteristic and only then stores the write
 * characteristic, so a non-null writeCharacteristic means the link is ready. Each request goes
 * through sendCommand, which installs a single data listener, arms a timeout and posts the write
 * on a private worker handler. Response callbacks detach the listener and clear the handler when
 * they see a complete reply. On connect, device info is fetched first and cached, and send relies
 * on that cached firmware version.
 */
package com.elderex.uwb.twr.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.elderex.iot.ConnectionListener
import com.elderex.iot.DataListener
import com.elderex.iot.DataSentListener
import com.elderex.iot.ble.BleDevice
import com.elderex.uwb.twr.util.AutoMapListParser
import com.elderex.uwb.twr.util.TwrUtils
import java.nio.charset.Charset
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UwbBluetoothDevice(
    bluetoothDevice: BluetoothDevice,
    rssi: Double,
    scanResponse: ByteArray?
) :
    BleDevice(bluetoothDevice, rssi, scanResponse), Device {
    /**
     * Set only after notifications are enabled on the notification characteristic, so callers
     * treat null as "run discovery first".
     */
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Both this and macAddress are filled together by fetchDeviceInfo and then served from cache.
     */
    private var firmwareVersion: String? = null
    private var macAddress: String? = null

    companion object {
        const val GATT_SERVICE_UUID = "0ee60001-6b30-44dc-8c89-097804ec85a2"
        const val GATT_WRITE_CHARACTERISTIC_UUID = "0ee60002-6b30-44dc-8c89-097804ec85a2"
        const val GATT_NOTIFICATION_CHARACTERISTIC_UUID = "0ee60003-6b30-44dc-8c89-097804ec85a2"

    }

    /**
     * MTU negotiation is turned off on the base device before any connection is made.
     */
    init {
        setNegotiateMtuEnabled(false)
    }

    /**
     * Sends the info command and collects notifications until "END" arrives, then parses the
     * firmware_version and mac_address lines. Example: "firmware_version: abc\r\nmac_address:
     * x\r\nEND" gives "abc" and "x". A missing key yields "unknown".
     */
    private fun fetchDeviceInfo(
        onCompleted: () -> Unit,
        onError: (Error) -> Unit
    ) {
        val handleError: (error: Error) -> Unit = {
            onError(it)
        }
        // Notifications can split the reply, so chunks are concatenated and the search covers the
        // whole text.
        var deviceInfoString = ""
        val callback: (String) -> Unit = { responseString ->
            deviceInfoString += responseString
            if (deviceInfoString.contains("END")) {
                deviceInfoString = deviceInfoString.substringBefore("END", deviceInfoString)
                this.setDataReceivedEventListener(null)
                // Clears the pending timeout and any other queued work, so the timeout error never
                // follows a success.
                this.workerHandler.removeCallbacksAndMessages(null)

                with(deviceInfoString.substringAfter("firmware_version: ", "unknown")) {
                    // Takes the text up to the next newline and trims the "\r". With no newline,
                    // the trailing "\n" and "\r" are removed instead.
                    this@UwbBluetoothDevice.firmwareVersion =  this.substringBefore("\n", this.removeSuffix("\n").removeSuffix("\r")).trim()
                }
                with(deviceInfoString.substringAfter("mac_address: ", "unknown")) {
                    this@UwbBluetoothDevice.macAddress =  this.substringBefore("\n", this.removeSuffix("\n").removeSuffix("\r")).trim()
                }

                onCompleted()
            }
        }
        // Discovery is run only when the write characteristic is not yet known.
        if (writeCharacteristic == null) {
            runAfterDiscovery({ sendCommand(Device.CMD_INFO, callback, handleError) }) {
                handleError(it)
            }
        } else {
            sendCommand(Device.CMD_INFO, callback, handleError)
        }
    }

    /**
     * Runs discovery on a coroutine and calls back on that coroutine's thread, not the caller's.
     */
    private fun runAfterDiscovery(onSuccess: () -> Unit, onFailure: (Error) -> Unit) {
        GlobalScope.launch {
            val servicesDiscoveredSuccess = awaitServiceDiscovery()
            if (servicesDiscoveredSuccess) {
                onSuccess()
            } else {
                onFailure(Error("Could not communicate with device"))
            }
        }
    }

    /**
     * Holds back the caller's onConnected until device info has been read. If that read fails, the
     * error is reported and the link is dropped.
     */
    override fun connect(context: Context, connectionListener: ConnectionListener) {
        super.connect(context, object : ConnectionListener {
            override fun onConnected() {
                fetchDeviceInfo(
                    onCompleted = { connectionListener.onConnected() },
                    onError = {
                        connectionListener.onConnectionError(it)
                        disconnect()
                    })
            }

            override fun onConnectionError(error: Error) {
                connectionListener.onConnectionError(error)
            }

            override fun onDisconnected() {
                connectionListener.onDisconnected()
            }
        })
    }

    private var workerHandlerInstance: Handler? = null
    private var handlerThread: HandlerThread? = null
    /**
     * Creates a HandlerThread and handler on first use. All timeouts and delayed writes for every
     * command share this one queue.
     */
    private val workerHandler: Handler
        get() {
            if (workerHandlerInstance == null) {
                handlerThread = HandlerThread("HandlerThread")
                handlerThread?.start()
                workerHandlerInstance = Handler(handlerThread!!.looper)
            }

            return workerHandlerInstance!!
        }

    /**
     * Returns the cached address at once when known. Otherwise it fetches device info first, and a
     * failure disconnects.
     */
    override fun readDeviceMacAddressAsync(onResponse: (message: String) -> Unit, onError: (error: Error) -> Unit) {
        macAddress?.let {
            onResponse(it)
            return
        }
        fetchDeviceInfo(
            onCompleted = { onResponse(macAddress!!) },
            onError = {
                onError.invoke(it)
                disconnect()
            })
    }

    override fun readFWVersion(onResponse: (message: String) -> Unit, onError: (error: Error) -> Unit) {
        firmwareVersion?.let {
            onResponse(it)
            return
        }
        fetchDeviceInfo(
            onCompleted = { onResponse(firmwareVersion!!) },
            onError = {
                onError.invoke(it)
                disconnect()
            })
    }

    /**
     * Each notification is tested on its own, not accumulated. Chunks that do not match the
     * tag-identifier pattern are ignored until a match or the timeout.
     */
    override fun readUwbAddress(onResponse: (address: Int) -> Unit, onError: (error: Error) -> Unit) {
        val handleError: (error: Error) -> Unit = {
            onError(it)
            disconnect()
        }
        val cmdOnResponse: (String) -> Unit = {
            if (TwrUtils.matchTagIdentifierResponse(it)) {
                this.setDataReceivedEventListener(null)
                this.workerHandler.removeCallbacksAndMessages(null)
                val address = TwrUtils.getTagIdentifierFromResponse(it)
                onResponse(address)
            }
        }
        if (writeCharacteristic==null) {
            runAfterDiscovery({sendCommand(Device.CMD_UWB_ADDRESS, cmdOnResponse, handleError)}) {
                handleError(it)
            }
        } else {
            sendCommand(Device.CMD_UWB_ADDRESS, cmdOnResponse, handleError)
        }
    }

    /**
     * Errors from discovery or from the list fetch both go through handleError, which also
     * disconnects.
     */
    override fun readUwbAutoMapList(
        onResponse: (rows: List<UwbAutoMapListRow>) -> Unit,
        onError: (error: Error) -> Unit
    ) {
        val handleError: (error: Error) -> Unit = {
            onError(it)
            disconnect()
        }
        if (writeCharacteristic==null) {
            runAfterDiscovery({fetchAutoMapList(
                onResponse,
                handleError
            )}) {
                handleError(it)

            }
        } else {
            fetchAutoMapList(
                onResponse,
                handleError
            )
        }

    }

    /**
     * Same flow as readUwbAddress, but it matches and parses the device-mode reply. The value
     * passed to onResponse is the mode, despite the parameter name.
     */
    override fun readUwbDeviceMode(onResponse: (address: Int) -> Unit, onError: (error: Error) -> Unit) {
        val handleError: (error: Error) -> Unit = {
            onError(it)
            disconnect()
        }
        val cmdOnResponse: (String) -> Unit = {
            if (TwrUtils.matchDeviceModeResponse(it)) {
                this.setDataReceivedEventListener(null)
                this.workerHandler.removeCallbacksAndMessages(null)
                val address = TwrUtils.getDeviceModeFromResponse(it)
                onResponse(address)
            }
        }
        if (writeCharacteristic==null) {
            runAfterDiscovery({sendCommand(Device.CMD_UWB_DEVICE_MODE, cmdOnResponse, handleError)}) {
                handleError(it)
            }
        } else {
            sendCommand(Device.CMD_UWB_DEVICE_MODE, cmdOnResponse, handleError)
        }
    }

    override fun send(stringCommand: String,  onError: (error: Error) -> Unit) {
        // Commands end with "\n\r", the same terminator sendCommand uses.
        val byteArray = "${stringCommand}\n\r".toByteArray()
        send(byteArray, onError)
    }

    /**
     * Only one listener exists at a time, so a new command replaces the previous one's listener.
     * The caller's onResponse must detach the listener and clear workerHandler on a complete
     * reply, or the timeout still fires and reports an error.
     */
    override fun sendCommand(cmd: String, onResponse: (String) -> Unit, onError: (Error) -> Unit) {
        this.setDataReceivedEventListener(object : DataListener {
            override fun onDataReceived(data: ByteArray) {
                onResponse(String(charset = Charset.forName("UTF-8"), bytes = data))
            }
        })
        // Fires after Device.COMMUNICATION_TIMEOUT unless removed first. It detaches the listener
        // so late data is not delivered after the error.
        this.workerHandler.postDelayed(
            {
                this.setDataReceivedEventListener(null)
                onError(Error("Communication timeout"))
            },
            Device.COMMUNICATION_TIMEOUT)

        // The write is posted 10 ms after the listener is installed, and it runs on the worker
        // thread.
        this.workerHandler.postDelayed({
            val byteArray = "${cmd}\n\r".toByteArray()
            this.send(
                byteArray,
                this.writeCharacteristic,
                1
            )
        }, 10)
    }

    private fun findWriteCharacteristic(service: BluetoothGattService): BluetoothGattCharacteristic? {
        service.characteristics.forEach {
            if (it.uuid.toString().equals(GATT_WRITE_CHARACTERISTIC_UUID, true)) {
                return it
            }
        }
        return null
    }

    /**
     * Expects device info to be fetched already, since firmwareVersion is dereferenced with !!.
     */
    override fun send(byteArray: ByteArray, onError: (error: Error) -> Unit) {
        Log.e(TAG, "sending byte array: ${String(byteArray)}")
        // For firmware versions starting with "0.3", payloads larger than blockSize are refused
        // with an error instead of being sent.
        if (firmwareVersion!!.startsWith("0.3")) {
            if (byteArray.size>blockSize) {
                val errorMessage = "MTU is too short to transfer command ${String(byteArray)} to this device." +
                        " Please update the FW to latest version."
                onError(Error(errorMessage))
                return
            }
        }
        // Installs a sent listener that only forwards write errors, then writes without response
        // to writeCharacteristic.
        fun sendToDevice() {
            this.setDataSentListener(object : DataSentListener {
                override fun onDataSent(data: ByteArray?) {
                    String(data!!)
                }

                override fun onError(data: ByteArray, error: Error) {
                    onError.invoke(Error(error))
                }
            })
            this.send(
                byteArray,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                this.writeCharacteristic
            )
        }

        if (writeCharacteristic==null) {
            runAfterDiscovery({sendToDevice()}) {
                onError(Error(it))
                disconnect()
            }
        } else {
            sendToDevice()
        }
    }

    /**
     * Resolves to false if the service, either characteristic, discovery or notification
     * registration fails. It resolves true only after notifications are on.
     */
    private suspend fun awaitServiceDiscovery(): Boolean = suspendCoroutine{ cont ->
        this.discoverServices(object : ServicesDiscoveryListener {
            override fun onServicesDiscovered(services: MutableList<BluetoothGattService>) {
                val service = findServiceByUuid(services)
                if (service == null) {
                    cont.resume(false)
                    return
                }
                val notificationCharacteristic = findNotificationCharacteristic(service)
                if (notificationCharacteristic == null) {
                    cont.resume(false)
                    return
                }
                val writeCharacteristic = findWriteCharacteristic(service)
                if (writeCharacteristic == null) {
                    cont.resume(false)
                    return
                }
                enableNotifications(
                    notificationCharacteristic,
                    {
                        // Assigned only here, after notifications succeed, so a stored write
                        // characteristic always comes with an active notification channel.
                        this@UwbBluetoothDevice.writeCharacteristic = writeCharacteristic
                        cont.resume(true)
                    },
                    {
                        cont.resume(false)
                    }
                )
            }

            override fun onError(error: Error) {
                cont.resume(false)
            }
        })
    }

    private fun findNotificationCharacteristic(service: BluetoothGattService) : BluetoothGattCharacteristic? {
        service.characteristics.forEach {
            if (it.uuid.toString().equals(GATT_NOTIFICATION_CHARACTERISTIC_UUID, true)) {
                return it
            }
        }
        return null
    }

    /**
     * Matching is case-insensitive on the UUID string form, as in the two characteristic finders.
     */
    private fun findServiceByUuid(services: MutableList<BluetoothGattService>) : BluetoothGattService? {
        services.forEach {
            if (it.uuid.toString().equals(GATT_SERVICE_UUID, true)) {
                return it
            }
        }
        return null
    }

    private fun enableNotifications(
        characteristic: BluetoothGattCharacteristic,
        onCompleted: () -> Unit,
        onError: (Error) -> Unit
    ) {
        this.registerForNotifications(characteristic, object : RegisterForNotificationsListener {
            override fun onRegistered(characteristic: BluetoothGattCharacteristic) {
                onCompleted()
            }

            override fun onError(error: Error) {
                onError.invoke(error)
            }
        })
    }

    /**
     * Sends the auto-map-list command and collects notifications until "END", then parses the text
     * into rows.
     */
    private fun fetchAutoMapList(
        onResponse: ((List<UwbAutoMapListRow>) -> Unit),
        onError: (Error) -> Unit
    ) {
        var autoMapListString = ""
        val callback: (String) -> Unit = { responseString ->
            autoMapListString += responseString
            // The whole reply so far is searched, since "END" may be split across notifications.
            if (autoMapListString.contains("END")) {
                autoMapListString = autoMapListString.substringBefore("END", autoMapListString)
                this.setDataReceivedEventListener(null)
                this.workerHandler.removeCallbacksAndMessages(null)
                // Rows whose ble_mac_address equals this fixed value are dropped before the list
                // is returned.
                val rows = AutoMapListParser.parse(autoMapListString).filter {
                    it.ble_mac_address!="f1ca6df7f303"
                }
                Log.e(TAG, "parsed list size is ${rows.size}")
                Log.e(TAG, "nearby anchors response: ${autoMapListString}")
                onResponse(rows)
            }
        }

        sendCommand(Device.CMD_UWB_AUTO_MAP_LIST, callback) { error ->
            onError(error)
        }
    }

}
