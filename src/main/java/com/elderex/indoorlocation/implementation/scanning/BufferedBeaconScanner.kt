/*
 * Configures the shared AltBeacon manager for buffered scanning, turning off scheduled scan jobs
 * only when no consumer is bound yet.
 */
package com.elderex.indoorlocation.implementation.scanning

import android.content.Context

import com.elderex.beacon.BufferedScanner

import org.altbeacon.beacon.BeaconManager

class BufferedBeaconScanner(context: Context) : BufferedScanner(context) {
    init {
        val beaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        if (!beaconManager.isAnyConsumerBound) {
            beaconManager.setEnableScheduledScanJobs(false)
        }
        beaconBufferTimeout = 20000L
    }
}
