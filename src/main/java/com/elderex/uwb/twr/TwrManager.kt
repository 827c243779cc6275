/*
 * Connects to a UWB tag over Bluetooth and runs two-way ranging against anchors, and can also
 * connect to an anchor and measure its distances to a list of other anchors. Ranging sends a start
 * command, then waits for a matching result or a 300 ms Handler timeout. startRanging is callback
 * based, and getRangeToAnchor wraps it as a suspend call that the anchor measurement loop uses.
 * Tag state (connectedDevice, tagUwbId, tagMacAddress) is written by TagConnectionListener and
 * read by isConnected and connectTag. For anchors, AnchorMeasurementListener moves through
 * connect, UWB address read, ranging and disconnect, and onDisconnected either resumes the
 * suspended caller or reconnects.
 */
package com.elderex.uwb.twr

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.util.Log
import com.elderex.iot.ConnectionListener
import com.elderex.iot.DataListener
import com.elderex.uwb.twr.model.Device
import com.elderex.uwb.twr.model.UwbAutoMapListResponse
import com.elderex.uwb.twr.model.UwbAutoMapListRow
import com.elderex.uwb.twr.model.UwbBluetoothDevice
import com.elderex.uwb.twr.util.TwrUtils
import com.elderex.uwb.twr.util.Utils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * @param context context used to connect to the devices
 */
class TwrManager(private val context: Context) {

    var tagMacAddress: String? = null
    var tagUwbId: Int? = null
    /**
     * Non-null only after the tag's UWB address and MAC were both read; connectTag refuses a new
     * connection while it is set.
     */
    private var connectedDevice: Device? = null
    /**
     * Created without a Looper, so it posts ranging timeouts to the looper of the thread that
     * constructs this manager.
     */
    private val handler = Handler()

    /**
     * Reports the distance to one anchor in centimetres, or null for no device, an invalid value
     * or a timeout. The listener and the timeout both call the callback, and whichever runs first
     * cancels the other: a matching result removes the timeout, and the timeout clears the
     * listener.
     */
    fun startRanging(anchorId: Int, twrDevice: Device?, callback: (distanceCm: Double?) -> Unit) {

        if (twrDevice == null) {
            callback(null)
            return
        }
        // shared between the data listener and the timeout
        var distanceCm: Float? = null
        // tags this call's timeout, so a result removes its own timeout and no other ranging's
        val timeoutToken = Any()
        twrDevice.setDataReceivedEventListener(object : DataListener {

            override fun onDataReceived(bytes: ByteArray) {
                val response = String(bytes, Charsets.UTF_8)

                // Responses that are not range results, or that come from another anchor, are
                // ignored, and the listener stays set.
                if (TwrUtils.matchRangeResultResponse(response)) {
                    if (TwrUtils.getAnchorIdentifierFromRangeResultResponse(response) == anchorId) {
                        // Cleared first so that later responses cannot report a second result for
                        // this call.
                        twrDevice.setDataReceivedEventListener(null)
                        // This call's timeout is removed, so it does not run after a result.
                        handler.removeCallbacksAndMessages(timeoutToken)
                        distanceCm = TwrUtils.getDistanceFromResponse(response)
                        // Example: 0xFFFF becomes 65535.0 and is rejected, as is -3.0; 0.0 and
                        // 120.5 pass through.
                        if (distanceCm != null && (distanceCm!! < 0 || distanceCm!! == 0xFFFF.toFloat())) {
                            Log.e(TAG, "Measured distance to ${anchorId} has invalid value of $distanceCm")
                            distanceCm = null
                        }
                        try {
                            callback(distanceCm?.toDouble())
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                            callback(null)
                        }
                    }
                }
            }
        })

        // Runs only if no matching result arrived within RANGING_TIMEOUT_MILLIS, so distanceCm is
        // normally still null here.
        handler.postDelayed({
            twrDevice.setDataReceivedEventListener(null)
            callback(distanceCm?.toDouble())
        }, timeoutToken, RANGING_TIMEOUT_MILLIS)

        // The anchor id is sent in lowercase hex without padding, for example 26 becomes the
        // prefix followed by "1a".
        val message = "${Device.CMD_UWB_TWR_START_PREFIX}${Integer.toHexString(anchorId)}"

        // A send failure is only logged; the pending timeout still ends this ranging with null.
        twrDevice.send(message) {
            Log.e(TAG, "ERROR while sending: $message \n message: ${it.localizedMessage}")
        }
    }

    /**
     * Starts a tag connection; the callbacks fire from TagConnectionListener once the connection
     * result and the identity reads are known.
     */
    fun connectTag(
        tagDevice: Device,
        onConnectedCb: (connectedDevice: Device) -> Unit,
        onDisconnectedCb: () -> Unit,
        onConnectionErrorCb: (Error) -> Unit) {
        if (connectedDevice != null) {
            onConnectionErrorCb(Error("Already connected to the tag"))
            return
        }
        tagDevice.connect(context, TagConnectionListener(tagDevice, onConnectedCb, onConnectionErrorCb, onDisconnectedCb))
    }

    fun disconnectTag() {
        connectedDevice?.disconnect()
    }

    private inner class TagConnectionListener(private val tagDevice: Device,
                                              private val onConnectedCb: (connectedDevice: Device) -> Unit,
                                              private val onConnectionErrorCb: (error: Error) -> Unit,
                                              private val onDisconnectedCb: () -> Unit): ConnectionListener {
        override fun onConnected() {
            GlobalScope.launch{
                // Waits DELAY_AFTER_CONNECTION_BEFORE_READING_INFO ms after the link comes up
                // before the first read.
                delay(DELAY_AFTER_CONNECTION_BEFORE_READING_INFO)
                // Reads the UWB id, then the MAC. A failure in either read goes to
                // onConnectionErrorCb and leaves the tag fields unset.
                tagDevice.readUwbAddress(
                    { uwbId ->
                        tagDevice.readDeviceMacAddressAsync(
                            { mac ->
                                tagUwbId = uwbId
                                // All three fields are set before onConnectedCb, so isConnected is
                                // already true inside the callback.
                                tagMacAddress = mac
                                connectedDevice = tagDevice
                                onConnectedCb(connectedDevice!!)
                            },
                            { error -> onConnectionErrorCb(error) }
                        )
                    },
                    { error -> onConnectionErrorCb(error) }
                )
            }
        }

        override fun onConnectionError(error: Error) {
            onConnectionErrorCb(error)
        }

        override fun onDisconnected() {
            // Pending ranging timeouts stay, so a ranging cut short by the disconnect still ends
            // with no distance.
            connectedDevice = null
            tagUwbId = null
            tagMacAddress = null
            onDisconnectedCb()
        }
    }

    /**
     * Suspends until startRanging reports a result. A second callback after the first resume
     * throws IllegalStateException, which is caught here.
     */
    suspend fun getRangeToAnchor(uwbAddress: Int, twrDevice: Device) : Double? {
        return suspendCoroutine { continuation ->
            startRanging(uwbAddress, twrDevice) { distance ->
                try {
                    continuation.resume(distance)
                }
                catch (e: IllegalStateException) {
                    e.printStackTrace()
                    // do nothing: the coroutine has already been resumed
                }
            }
        }
    }

    /**
    ASYNC
    This method reads the anchor distances for the list `anchorsOfInterest`, but only
    anchors from this list will also be added to the resulting `UwbAutoMapListResponse`
     */
    suspend fun readDistancesMatrixOfAnchors(
        mac: String,
        anchorsOfInterest: List<UwbAutoMapListRow>?,
        progressCallback: ProgressInterface
    ): UwbAutoMapListResponse? {
        // The coroutine stays suspended until AnchorMeasurementListener resumes it from
        // onDisconnected, with the response or null.
        return suspendCoroutine { continuation ->
            val bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(Utils.formatMacAddressForBluetoothAdapter(mac))
            val device = UwbBluetoothDevice(bluetoothDevice, -100.0, null)
            progressCallback.onProgress("connecting with device $mac")
            progressCallback.onProgress("Connecting to ${mac} ...")
            device.connect(context, AnchorMeasurementListener(device, continuation, progressCallback, mac, anchorsOfInterest))
        }
    }

    /**
     * True only after a full tag connect sequence and before the next disconnect.
     */
    val isConnected: Boolean
        get() = (connectedDevice != null && tagUwbId != null && tagMacAddress != null)

    /**
     * Drives one anchor measurement run. Every outcome ends in a disconnect, and onDisconnected
     * then decides whether to finish or reconnect.
     */
    private inner class AnchorMeasurementListener(
        private val device: UwbBluetoothDevice,
        private val continuation: Continuation<UwbAutoMapListResponse?>,
        private val progress: ProgressInterface,
        private val mac: String,
        private val anchorsOfInterest: List<UwbAutoMapListRow>?
    ) : ConnectionListener {
        // 0 means the address has not been read yet, and onDisconnected treats that as not
        // finished.
        private var uwbAddress = 0
        private var response: UwbAutoMapListResponse? = null

        // Set by any error path and checked in onDisconnected; reset before each reconnect.
        private var failed = false

        // Starts true and is changed only when the ProgressInterface implementation calls
        // retryCallback.
        private var canRetry = true

        override fun onConnected() {
            progress.onProgress("successfully connected to device $mac")
            readUwbAddress(device)
        }

        override fun onConnectionError(error: Error?) {
            // A new empty Error is passed along with retryCallback; the received error's message
            // goes only to onProgress.
            progress.onError(Error(), retryCallback)
            progress.onProgress("error: ${error?.message}")
            failed = true
        }

        // Success needs no failure and a known UWB address. Otherwise it reconnects with this same
        // listener while canRetry holds, or gives up by resuming with whatever response is stored,
        // possibly null.
        override fun onDisconnected() {
            if (!failed && uwbAddress != 0) {
                continuation.resume(response)
            } else if (canRetry) {
                Log.e(TAG, "error occurred, reconnect...")
                failed = false
                // The same listener is reused, so uwbAddress and response from the earlier attempt
                // stay until they are overwritten.
                device.connect(context, this)
            }
            else {
                Log.e(TAG, "should not retry !! :(")
                continuation.resume(response)
            }
        }


        // Takes the measured rows. An empty list counts as a failure; a non-empty list becomes the
        // response. Both paths disconnect, which hands control to onDisconnected.
        private val resultCallback = { resultList : List<UwbAutoMapListRow> ->
            GlobalScope.launch {
                if (resultList.isEmpty()) {
                    progress.onError(Error(), retryCallback)
                    progress.onProgress("Empty list of nearby anchors received ... retrying")
                    failed = true
                    device.disconnect()
                }
                else {
                    if (resultList.isNotEmpty()) {
                        progress.onProgress("nearby anchors seen from device $mac is of size ${resultList.size}")
                        // Holds the anchor's own MAC in UART format, its UWB address and the rows
                        // measured to the other anchors.
                        response = UwbAutoMapListResponse(
                            Utils.formatMacAddressToUART(mac),
                            uwbAddress,
                            resultList
                        )
                    }
                    else {
                        progress.onError(Error(), retryCallback)
                        progress.onProgress("Some anchors report invalid distance to others ... retrying")
                        failed = true
                    }
                    device.disconnect()
                }
            }
        }

        // Stores the anchor's address and starts measuring. anchorsOfInterest must be non-null
        // here, because the !! throws NullPointerException otherwise.
        private val uwbAddressCallback = { uwbAddress: Int ->
            this.uwbAddress = uwbAddress
            progress.onProgress("successfully connected to device $mac and uwbAddr is $uwbAddress")
            measureAnchorDistances(device, anchorsOfInterest!!)
        }

        // A failed address read marks the run as failed and disconnects, so onDisconnected can
        // retry.
        private val errorCallback = { error: Error ->
            progress.onError(Error(), retryCallback)
            progress.onProgress("cannot read uwb address of the device: ${error.message}")
            failed = true
            device.disconnect()
        }

        // Given to the progress listener with each error, so the UI can stop further reconnects.
        private val retryCallback = object : TwrManager.RetryCallback {
            override fun shouldRetry(shouldRetry: Boolean) {
                Log.e(TAG, "changing shouldRetry to $shouldRetry")
                canRetry = shouldRetry
            }
        }

        private fun readUwbAddress(device: Device) {
            device.readUwbAddress(uwbAddressCallback, errorCallback)
        }

        // Ranges from this anchor to each listed anchor in turn, then passes the rows to
        // resultCallback from the same coroutine.
        private fun measureAnchorDistances(device: Device, anchors: List<UwbAutoMapListRow>) {
            GlobalScope.launch {

                val result = ArrayList<UwbAutoMapListRow>()

                // Skips the anchor being measured from, since it would be ranging to itself.
                val filteredAnchors   = anchors.filter { it.uwb_address != this@AnchorMeasurementListener.uwbAddress}
                for (a in filteredAnchors) {
                    var distance = getRangeToAnchor(a.uwb_address, device)
                    if (distance == null) {
                        var retryCount = 0
                        // One first attempt plus at most TWR_MAX_RETRIES retries gives 6 tries, up
                        // to about 1.8 s of timeouts per anchor.
                        while (distance == null && retryCount < TWR_MAX_RETRIES) {
                            Log.e(TAG, "retry...")
                            distance = getRangeToAnchor(a.uwb_address, device)
                            retryCount++
                        }
                    }
                    if (distance != null) {
                        // Keeps the BLE MAC and UWB address of the remote anchor and the distance
                        // truncated to whole cm, for example 123.9 becomes 123. The other fields
                        // are fixed values.
                        result.add(UwbAutoMapListRow(
                            0,
                            a.ble_mac_address,
                            -100,
                            0,
                            a.uwb_address,
                            distance.toInt(),
                            0,
                            0
                        ))
                    }
                    else {
                        Log.e(TAG, "Cannot measure distance between anchors $uwbAddress <-> ${a.uwb_address}")
                    }
                }
                // Runs even if every anchor failed, and then the empty list triggers the retry
                // path.
                resultCallback(result)
            }
        }
    }

    /**
     * onError hands over a RetryCallback whose answer controls whether AnchorMeasurementListener
     * reconnects.
     */
    interface ProgressInterface {
        fun onProgress(msgUpdated: String)
        fun onError(e:Error, callback: RetryCallback)
    }

    interface RetryCallback {
        fun shouldRetry(shouldRetry: Boolean)
    }

    companion object {
        /**
         * At most this many extra ranging attempts per anchor after the first one fails.
         */
        const val TWR_MAX_RETRIES = 5
        const val RANGING_TIMEOUT_MILLIS = 300L
        const val TAG = "TwrManager"
        const val DELAY_AFTER_CONNECTION_BEFORE_READING_INFO = 100L
    }

}
