package com.elderex.uwb

import android.bluetooth.BluetoothAdapter
import android.os.Looper

import com.elderex.hmap.AppHost
import com.elderex.uwb.twr.TwrManager
import com.elderex.uwb.twr.model.Device
import com.elderex.uwb.twr.model.UwbAutoMapListResponse
import com.elderex.uwb.twr.model.UwbAutoMapListRow
import com.elderex.uwb.twr.model.UwbBluetoothDevice
import com.elderex.uwb.twr.util.Utils

import java.time.Duration

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** UWB two-way ranging through TwrManager and UwbBluetoothDevice, a stand-in playing the tag. */
@RunWith(RobolectricTestRunner::class)
class TwrManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    // the auto-map list reply is 182 bytes, so its closing "END" is split across two notifications
    private val tag = UwbTagStandIn("c0ffee000001", 0x00a1, mapOf(0xa2 to 250, 0xa3 to 410),
        listOf("01 c0ffee000002 -61 0000001a 00a2 00fa 00000100 00000110", "02 000000000000 -70 0 a4 0 0 0",
            "03 c0ffee000003 -75 0000001b 00a3 019a 00000120 00000130"))

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
    }

    private fun connectedTag(twr: TwrManager): Device {
        val bluetoothDevice = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        var connected: Device? = null
        twr.connectTag(UwbBluetoothDevice(bluetoothDevice, -60.0, null), { connected = it }, {}, { throw it })
        shadowOf(Looper.getMainLooper()).idle()
        tag.attach(bluetoothDevice)
        AppHost.await { connected != null }
        return connected!!
    }

    @Test
    fun connectsTheTagAndRangesToAnAnchor() {
        val twr = TwrManager(context)
        val device = connectedTag(twr)
        assertEquals(0xa1, twr.tagUwbId)
        assertEquals("c0ffee000001", twr.tagMacAddress)
        assertTrue(twr.isConnected)
        assertEquals("A1:B2:C3:D4:E5:F6", Utils.formatMacAddressForBluetoothAdapter("a1-b2-c3-d4-e5-f6"))

        var distance: Double? = -1.0
        twr.startRanging(0xa2, device) { distance = it }
        AppHost.await { distance != -1.0 }
        assertEquals(250.0, distance!!, 0.0)
    }

    @Test
    fun anAnchorThatNeverAnswersGivesNoDistance() {
        val twr = TwrManager(context)
        val device = connectedTag(twr)
        var distance: Double? = -1.0
        twr.startRanging(0xb7, device) { distance = it }
        AppHost.await { distance != -1.0 }
        assertEquals(null, distance)

        // another ranging's result leaves this one's timeout running
        var silent: Double? = -1.0
        var answered: Double? = -1.0
        twr.startRanging(0xb7, device) { silent = it }
        twr.startRanging(0xa2, device) { answered = it }
        AppHost.await { silent != -1.0 && answered != -1.0 }
        assertEquals(null, silent)

        // and so does the tag going away
        silent = -1.0
        twr.startRanging(0xb7, device) { silent = it }
        (device as UwbBluetoothDevice).disconnect()
        AppHost.await { silent != -1.0 }
        assertTrue(!twr.isConnected)
    }

    @Test
    fun readsAndParsesTheAutoMapList() {
        val twr = TwrManager(context)
        val device = connectedTag(twr)
        var rows: List<UwbAutoMapListRow>? = null
        device.readUwbAutoMapList({ rows = it }, { throw it })
        AppHost.await { rows != null }
        assertEquals(2, rows!!.size)
        assertEquals(UwbAutoMapListRow(1, "c0ffee000002", -61, 0x1a, 0xa2, 250, 0x100, 0x110), rows!![0])
        assertEquals(0xa3, rows!![1].uwb_address)
    }

    @Test
    fun measuresTheDistancesFromATagToTheAnchorsOfInterest() {
        val twr = TwrManager(context)
        val anchors = listOf(UwbAutoMapListRow(1, "c0ffee000002", -61, 0, 0xa2, 0, 0, 0),
            UwbAutoMapListRow(3, "c0ffee000003", -75, 0, 0xa3, 0, 0, 0))
        var response: UwbAutoMapListResponse? = null
        val progress = object : TwrManager.ProgressInterface {
            override fun onProgress(msgUpdated: String) {}
            override fun onError(e: Error, callback: TwrManager.RetryCallback) = callback.shouldRetry(false)
        }
        GlobalScope.launch { response = twr.readDistancesMatrixOfAnchors("c0ffee000001", anchors, progress) }
        AppHost.await { shadowOf(adapter.getRemoteDevice("C0:FF:EE:00:00:01")).bluetoothGatts.isNotEmpty() }
        tag.attach(adapter.getRemoteDevice("C0:FF:EE:00:00:01"))
        AppHost.await { response != null }
        assertEquals(0xa1, response!!.anchorUwbAddress)
        assertEquals(listOf(250, 410), response!!.uwbAutoMapListRows.map { it.uwb_distance_cm })
    }
}
