/*
 * A single test first solves a position with Multilateration from the four ranges in distances,
 * then takes TwrManager through connecting a tag and ranging it, printing each result. main can
 * replace distances from its arguments before it runs the test through JUnitCore, because run
 * reads the companion's distances when it starts. waitFor pumps the main looper while TwrManager's
 * callbacks are still outstanding.
 */
package com.elderex.location

import android.bluetooth.BluetoothAdapter
import android.os.Looper

import com.elderex.uwb.UwbTagStandIn
import com.elderex.uwb.twr.TwrManager
import com.elderex.uwb.twr.model.Device
import com.elderex.uwb.twr.model.UwbBluetoothDevice

import java.time.Duration
import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example of location/ and uwb/, under Robolectric as the host: multilaterates a
 * position from the ranges given on the command line (metres to four anchors at the corners of a
 * 10 x 8 m room, 2.5 m up), then connects a UWB tag, played by its stand-in, and ranges it to an
 * anchor.
 */
@RunWith(RobolectricTestRunner::class)
class LocationExample {

    @Test
    fun run() {
        val corners = listOf(listOf(0.0, 0.0, 2.5), listOf(10.0, 0.0, 2.5), listOf(0.0, 8.0, 2.5), listOf(10.0, 8.0, 2.5))
        val anchors = corners.map { corner -> AnchorTopology().apply { position = corner } }
        // The ranges are given in the same order as the corners, so the first distance belongs to
        // (0, 0, 2.5).
        val ranges = distances.map { d -> Range().apply { setDistance(d) } }
        // The third argument is the room's centre, (5, 4), at floor height; if the result is null,
        // the line below prints null.
        val position = Multilateration().compute(anchors, ranges, listOf(5.0, 4.0, 0.0))
        println("ranges ${distances} m give the position ${position?.map { "%.2f".format(it) }}")

        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val bluetoothDevice = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        val twr = TwrManager(RuntimeEnvironment.getApplication())
        var tag: Device? = null
        // The first callback stores the connected Device, and the third prints the message of
        // whatever it receives.
        twr.connectTag(UwbBluetoothDevice(bluetoothDevice, -60.0, null), { tag = it }, {}, { println(it.message) })
        // Runs what connectTag has posted before UwbTagStandIn is attached to the same Bluetooth
        // device.
        shadowOf(Looper.getMainLooper()).idle()
        UwbTagStandIn("c0ffee000001", 0xa1, mapOf(0xa2 to 327), emptyList()).attach(bluetoothDevice)
        waitFor { tag != null }
        println("tag ${twr.tagMacAddress} connected, UWB address ${Integer.toHexString(twr.tagUwbId!!)}")
        // -1.0 marks that no result has come yet; waitFor also stops if the callback delivers
        // null.
        var distance: Double? = -1.0
        // Ranges to 0xa2, the same key as in the map given to UwbTagStandIn.
        twr.startRanging(0xa2, tag) { distance = it }
        waitFor { distance != -1.0 }
        println("tag to anchor a2: $distance cm")
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 10 s of wall time without failing; each pass moves the virtual clock 50
        // ms and sleeps 5 ms of real time so other threads can post their work.
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    companion object {
        private var distances = listOf(4.9, 7.4, 6.5, 8.5)

        @JvmStatic
        fun main(args: Array<String>) {
            // Arguments are split on whitespace and commas, and blank pieces are dropped; for
            // example, "4.9,7.4" "6.5 8.5" gives four values. With nothing left, the defaults
            // stay, and a piece that is not a number throws NumberFormatException.
            args.flatMap { it.split(Regex("[\\s,]+")) }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { given -> distances = given.map { it.toDouble() } }
            val result = JUnitCore.runClasses(LocationExample::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 when the test passed and 1 otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
