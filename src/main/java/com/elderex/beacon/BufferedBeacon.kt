/*
 * Pairs an AltBeacon beacon with the time it was last seen, and carries both through a Parcel.
 * writeToParcel writes the beacon and then the date. The creator reads them back in that same
 * order to rebuild the wrapper.
 */
package com.elderex.beacon

import android.os.Parcel
import android.os.Parcelable
import org.altbeacon.beacon.Beacon
import java.io.Serializable
import java.util.Date

/**
 * BufferedBeacon is a wrapper for [Beacon] which holds a timestamp created on the moment
 * of first being set.
 */
@Suppress("JoinDeclarationAndAssignment")
open class BufferedBeacon(
    val beacon: Beacon = Beacon.Builder().build(),
    var lastSeen: Date? = Date()
) : Beacon(beacon), Parcelable, Serializable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(beacon, flags)
        // A null lastSeen is written as well, so the reader gets null back.
        parcel.writeSerializable(lastSeen)
    }

    internal class BufferedBeaconCreator : Parcelable.Creator<BufferedBeacon> {

        override fun createFromParcel(parcel: Parcel): BufferedBeacon {
            // The reads must follow the write order in writeToParcel: the beacon first, then the
            // date.
            return BufferedBeacon(
                parcel.readParcelable(BufferedBeacon::class.java.classLoader),
                parcel.readSerializable() as Date?
            )
        }

        override fun newArray(size: Int): Array<BufferedBeacon?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BufferedBeacon> = BufferedBeaconCreator()
    }
}
