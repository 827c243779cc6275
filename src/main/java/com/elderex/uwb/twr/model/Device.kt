/*
 * Contract for a device that is opened with connect and then takes string or byte commands, with
 * replies and failures reported through callbacks instead of return values. The read methods
 * deliver typed results, such as an Int UWB address or a list of UwbAutoMapListRow, to onResponse.
 * The companion holds the command strings and the timeout value shared by implementations.
 */
package com.elderex.uwb.twr.model

import android.content.Context
import com.elderex.iot.ConnectionListener
import com.elderex.iot.DataListener

interface Device {
    companion object {
        const val COMMUNICATION_TIMEOUT = 2000L
        const val CMD_INFO = "info"
        const val CMD_UWB_ADDRESS = "uwb_address"
        const val CMD_UWB_AUTO_MAP_LIST = "uwb_auto_map_list"
        /**
         * Ends in '=', so callers append the command's argument directly after this prefix.
         */
        const val CMD_UWB_TWR_START_PREFIX = "uwb_twr_start="
        const val CMD_UWB_DEVICE_MODE = "uwb_device_mode"
    }

    fun connect(context: Context, connectionListener: ConnectionListener)
    fun disconnect()
    fun send(stringCommand: String, onError: (Error) -> Unit)
    fun send(byteArray: ByteArray, onError: (Error) -> Unit)
    fun setDataReceivedEventListener(dataReceivedEventListener: DataListener?)
    fun sendCommand(
        cmd: String,
        onResponse: (String) -> Unit,
        onError: (Error) -> Unit
    )
    fun readDeviceMacAddressAsync(
        onResponse: (String) -> Unit,
        onError: (Error) -> Unit
    )
    fun readUwbAutoMapList(
        onResponse: (List<UwbAutoMapListRow>) -> Unit,
        onError: (Error) -> Unit
    )
    fun readUwbAddress(
        onResponse: (Int) -> Unit,
        onError: (Error) -> Unit
    )
    fun readUwbDeviceMode(
        onResponse: (Int) -> Unit,
        onError: (Error) -> Unit
    )
    fun readFWVersion(
        onResponse: (String) -> Unit,
        onError: (Error) -> Unit
    )
}
