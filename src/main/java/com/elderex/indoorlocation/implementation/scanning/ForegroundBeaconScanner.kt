/*
 * Runs buffered beacon scanning inside a foreground service that shows the given notification,
 * using continuous 1100 ms background scan cycles. stopScanning unbinds this scanner and turns the
 * foreground service off again.
 */
package com.elderex.indoorlocation.implementation.scanning

import android.app.Notification
import android.content.Context

import com.elderex.beacon.BufferedBackgroundScanner

import org.altbeacon.beacon.BeaconManager

class ForegroundBeaconScanner(context: Context, bgScanningNotification: Notification) : BufferedBackgroundScanner(context) {
    init {
        val beaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        // These settings are applied only while nothing is bound, because the library accepts them
        // only before a consumer binds.
        if (!beaconManager.isAnyConsumerBound) {
            beaconManager.enableForegroundServiceScanning(bgScanningNotification, 914)
            beaconManager.setEnableScheduledScanJobs(false)
        }
        // A between-scan period of zero means background scans run back to back with no pause.
        beaconManager.setBackgroundBetweenScanPeriod(0L)
        beaconManager.setBackgroundScanPeriod(1100L)
        beaconBufferTimeout = 20000L
    }

    fun stopScanning() {
        val beaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        beaconManager.unbind(this)
        beaconManager.disableForegroundServiceScanning()
    }
}
