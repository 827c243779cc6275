package com.elderex.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier
import java.util.UUID

/**
 * Custom implementation of a beacon. It extends AltBeacon's Beacon by adding battery level,
 * scan data, CRC, connectable and mesh status and message format fields.
 * It also estimates a proximity level from the beacon's distance.
 */
class UBeacon(
        /**
         * the [BufferedBeacon] linked to this instance of [UBeacon]
         */
        private val bufferedBeacon: BufferedBeacon,
        /**
         * battery level reported by the beacon, in percent
         */
        var batteryLevel: Int = 0,
        /**
         * advertised data
         */
        var scanData: ByteArray? = null,
        /**
         * CRC for UBeacon security
         */
        var crc16: Int = 0,
        /**
         * Get connectable status of this beacon
         *
         * @return connectable true if this beacon can be connected with
         */
        var connectable: Boolean = false,
        /**
         * Get mesh status of this beacon
         *
         * @return meshEnabled true if this beacon supports mesh
         */
        var meshEnabled: Boolean = false,
    var messageFormat: Int = 0
) : BufferedBeacon(bufferedBeacon, bufferedBeacon.lastSeen) {

    /**
     * Starts from an empty AltBeacon with lastSeen set to now, so the identifier list starts empty
     * until the Builder or the setters fill it.
     */
    constructor() : this(BufferedBeacon())

    /**
     * Copies the given UBeacon and recomputes the CRC from its major and minor.
     */
    constructor(uBeacon: UBeacon)
            : this(uBeacon, uBeacon.batteryLevel, uBeacon.scanData, uBeacon.crc16, uBeacon.connectable,
            uBeacon.meshEnabled, uBeacon.messageFormat)  {
        // Replaces the crc16 copied from uBeacon with one computed from the major and minor this
        // copy now holds.
        crc16 = UBeaconSecurityManager.getCrc16FromAdvertisement(major, minor)
    }

    /**
     * @return true if 2 UBeacons have same bluetooth address
     */
    override fun equals(other: Any?): Boolean {
        // Equality looks only at bluetoothAddress, so two sightings of one device compare equal
        // whatever their identifiers, battery or distance. Two beacons with null addresses are
        // also equal.
        if (other !is UBeacon) {
            return false
        }
        return bluetoothAddress == other.bluetoothAddress
    }

    /**
     * Get [BluetoothDevice] representing this UBeacon
     *
     * @return the [BluetoothDevice] from this UBeacon's address
     */
    val bluetoothDevice: BluetoothDevice
        get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress)

    /**
     * Get major value of this UBeacon
     *
     * @return major value in int or 0 if major is missing (means the advertisement has only UUID)
     */
    var major: Int
        get() = if (identifiers.size > 1) getIdentifier(1).toInt() else 0
        set(value) {
            // Replaces slot 1 in place, so the identifier list must already hold at least two
            // entries or this throws IndexOutOfBoundsException.
            mIdentifiers[1] = Identifier.fromInt(value)
        }

    /**
     * Get minor value of this UBeacon
     *
     * @return minor value in int or 0 if minor is missing (means the advertisement has no minor)
     */
    var minor: Int
        get() = if (identifiers.size > 2) getIdentifier(2).toInt() else 0
        set(value) {
            // Same rule as major: the list must already hold at least three entries.
            mIdentifiers[2] = Identifier.fromInt(value)
        }

    /**
     * Calculate estimated proximity level of this UBeacon
     *
     * @return estimated proximity level (see [PROXIMITY_IMMEDIATE];
     * [PROXIMITY_NEAR]; [PROXIMITY_FAR]; [PROXIMITY_UNKNOWN])
     */
    val proximity: Int
        get() = estimateProximity(distance)

    /**
     * @param maxDistanceMediumFar configurable value (in meters) that defines maximum distance for medium far to be reported (2nd highest)
     * @return estimated proximity level (see [PROXIMITY_IMMEDIATE];
     * [PROXIMITY_NEAR]; [PROXIMITY_MEDIUM_FAR]; [PROXIMITY_HIGH_FAR]; [PROXIMITY_UNKNOWN])
     */
    fun getProximity(maxDistanceMediumFar: Double): Int {
        // distance is the AltBeacon estimate for this beacon, so the result changes with each new
        // RSSI reading.
        return estimateProximity(distance, maxDistanceMediumFar)
    }

    /**
     * Get proximity UUID of this UBeacon as a standard string
     *
     * @return proximity UUID in standard string format
     */
    var proximityUUID: String?
        get() = if (identifiers.size > 0) getIdentifier(0).toString() else null
        set(value) { mIdentifiers[0] = Identifier.fromUuid(UUID.fromString(value)) }

    override fun hashCode(): Int {
        // Hashes what equals compares, so equal beacons share a hash code.
        return bluetoothAddress?.hashCode() ?: 0
    }

    /**
     * The write order must match UBeaconCreator: bufferedBeacon, batteryLevel, scanData, crc16,
     * connectable, meshEnabled, messageFormat. Booleans go out as ints, 1 for true and 0 for
     * false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This beacon's own state goes out, as a plain Beacon, with the time it was last seen.
        parcel.writeParcelable(BufferedBeacon(Beacon.Builder().copyBeaconFields(this).build(), lastSeen), flags)
        parcel.writeInt(batteryLevel)
        // A null array is written so that createByteArray gives back null on the reading side.
        parcel.writeByteArray(scanData)
        parcel.writeInt(crc16)
        parcel.writeInt(if (connectable) 1 else 0)
        parcel.writeInt(if (meshEnabled) 1 else 0)
        parcel.writeInt(messageFormat)
    }

    override fun describeContents(): Int {
        // The parcel carries no file descriptors.
        return 0
    }

    internal class UBeaconCreator : Parcelable.Creator<UBeacon> {

        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): UBeacon {
            // Arguments are read in the order writeToParcel wrote them. Any nonzero int is taken
            // as true.
            return UBeacon(
                    parcel.readParcelable(UBeacon::class.java.classLoader),
                    parcel.readInt(),
                    parcel.createByteArray(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt())
        }

        override fun newArray(size: Int): Array<UBeacon?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Builder used for creating [UBeacon]s
     */
    class Builder {
        /**
         * A single instance is made per Builder. Each build() returns that same object, so calling
         * setters after build() changes a beacon already handed out.
         */
        private val beacon: UBeacon
        private var id1: Identifier? = null
        private var id2: Identifier? = null
        private var id3: Identifier? = null

        init {
            beacon = UBeacon()
        }

        /**
         * Construct a Beacon object.
         *
         * @return the beacon object.
         */
        fun build(): UBeacon {
            // Identifiers are appended only as a prefix. id2 is used only when id1 is set, and id3
            // only when id2 is set. For example, setting id1 and id3 without id2 adds just id1.
            // They go onto whatever list is already present, so calling build() twice adds them
            // twice.
            if (id1 != null) {
                // add needs a mutable list. After setIdentifiers this is the caller's own list,
                // which gets modified.
                this.beacon.mIdentifiers.add(id1!!)
                if (id2 != null) {
                    this.beacon.mIdentifiers.add(id2!!)
                    if (id3 != null) {
                        this.beacon.mIdentifiers.add(id3!!)
                    }
                }
            }
            return this.beacon
        }

        /**
         * Will set the field of the builder to have the values of the argument's fields.
         *
         * @param beacon The beacon from which copy the fields from
         * @return this
         */
        fun copyBeaconFields(beacon: UBeacon): Builder {
            // This must come first because setIdentifiers clears id1 to id3. scanData, crc16, the
            // parser identifier and the running average RSSI are not copied.
            this.setIdentifiers(beacon.identifiers)
            this.setBeaconTypeCode(beacon.beaconTypeCode)
            this.setDataFields(beacon.dataFields)
            this.setBluetoothAddress(beacon.bluetoothAddress)
            this.setBluetoothName(beacon.bluetoothName)
            this.setExtraDataFields(beacon.extraDataFields)
            this.setManufacturer(beacon.manufacturer)
            this.setTxPower(beacon.txPower)
            this.setRssi(beacon.rssi)
            this.setServiceUuid(beacon.serviceUuid)
            this.setMultiFrameBeacon(beacon.isMultiFrameBeacon)
            this.setConnectable(beacon.connectable)
            this.setMeshEnabled(beacon.meshEnabled)
            this.setBatteryLevel(beacon.batteryLevel)
            this.setMessageFormat(beacon.messageFormat)
            return this
        }

        /**
         * Battery level of this beacon
         *
         * @param batteryLevel The battery level reported by the beacon, in percents.
         * @return the Builder for inline declaration calls
         */
        fun setBatteryLevel(batteryLevel: Int): Builder {
            beacon.batteryLevel = batteryLevel
            return this
        }

        /**
         * This identifier stands to define the type of beacon in data to be parsed.
         * Different types of beacons can have the same Service UUID but different beacon type code,
         * e.g. AltBeacon vs Samsung Beacon
         *
         * @param beaconTypeCode the parameter to assign to the beacon type code
         * @return the Builder for inline declaration calls
         */
        fun setBeaconTypeCode(beaconTypeCode: Int): Builder {
            beacon.mBeaconTypeCode = beaconTypeCode
            return this
        }

        /**
         * Bluetooth address of this beacon
         *
         * @param bluetoothAddress the parameter to assign to the bluetooth address
         * @return the Builder for inline declaration calls
         */
        fun setBluetoothAddress(bluetoothAddress: String?): Builder {
            beacon.mBluetoothAddress = bluetoothAddress
            return this
        }

        /**
         * the bluetooth friendly name of the beacon from BLE advertisement
         *
         * @param name the parameter to assign to the beacon bluetooth name
         * @return the Builder for inline declaration calls
         */
        fun setBluetoothName(name: String?): Builder {
            beacon.mBluetoothName = name
            return this
        }

        /**
         * connectable status of this beacon
         *
         * @param connectable true if this beacon can be connected with
         * @return the Builder for inline declaration calls
         */
        fun setConnectable(connectable: Boolean): Builder {
            beacon.connectable = connectable
            return this
        }

        /**
         * The dataFields present in this beacon
         *
         * @param dataFields the parameter to assign to the data fields
         * @return the Builder for inline declaration calls
         */
        fun setDataFields(dataFields: List<Long>?): Builder {
            beacon.mDataFields = dataFields
            return this
        }

        /**
         * The extraDataFields present in this beacon
         *
         * @param extraDataFields the parameter to assign to the extra data fields
         * @return the Builder for inline declaration calls
         */
        fun setExtraDataFields(extraDataFields: List<Long>?): Builder {
            beacon.mExtraDataFields = extraDataFields
            return this
        }

        /**
         * identifier for this beacon's first field
         *
         * @param id1String the identifier as a string to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setId1(id1String: String?): Builder {
            this.id1 = Identifier.parse(id1String)
            return this
        }

        /**
         * identifier for this beacon's second field
         *
         * @param id2String the identifier as a string to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setId2(id2String: String?): Builder {
            this.id2 = Identifier.parse(id2String)
            return this
        }

        /**
         * identifier for this beacon's third field
         *
         * @param id3String the identifier as a string to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setId3(id3String: String?): Builder {
            this.id3 = Identifier.parse(id3String)
            return this
        }

        /**
         * set identifiers for this beacon
         *
         * @param identifiers the list of identifiers to assign to this beacon
         * @return the Builder for inline declaration calls
         */
        fun setIdentifiers(identifiers: List<Identifier>?): Builder {
            // The pending ids are cleared so build() does not append them on top of the list
            // assigned below.
            this.id1 = null
            this.id2 = null
            this.id3 = null

            // The given list is stored as is, not copied, so later changes to it show through in
            // the beacon.
            this.beacon.mIdentifiers = identifiers
            return this
        }

        /**
         * the manufacturer id field from Bluetooth advertisement
         *
         * @param manufacturer the parameter to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setManufacturer(manufacturer: Int): Builder {
            beacon.mManufacturer = manufacturer
            return this
        }

        /**
         * mesh status of this beacon
         *
         * @param meshEnabled true if this beacon supports mesh
         * @return the Builder for inline declaration calls
         */
        fun setMeshEnabled(meshEnabled: Boolean): Builder {
            beacon.meshEnabled = meshEnabled
            return this
        }

        /**
         * message format used by this beacon
         *
         * @param messageFormat the parameter to assign to the message format
         * @return the Builder for inline declaration calls
         */
        fun setMessageFormat(messageFormat: Int): Builder {
            beacon.messageFormat = messageFormat
            return this
        }

        /**
         * whether or not the beacon is a multi-frame beacon
         *
         * @param multiFrameBeacon the parameter to assign to whether the beacon is a multi-frame beacon
         * @return the Builder for inline declaration calls
         */
        fun setMultiFrameBeacon(multiFrameBeacon: Boolean): Builder {
            beacon.mMultiFrameBeacon = multiFrameBeacon
            return this
        }

        /**
         * Parser identifier to assign to the beacon parser
         *
         * @param id the parameter to assign to the parser identifier
         * @return the Builder for inline declaration calls
         */
        fun setParserIdentifier(id: String?): Builder {
            beacon.mParserIdentifier = id
            return this
        }

        /**
         * The rssi detected from the beacon in its most recent sighting
         *
         * @param rssi the parameter to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setRssi(rssi: Int): Builder {
            beacon.mRssi = rssi
            return this
        }

        /**
         * Set the running average RSSI
         *
         * @param rssi the running average rssi
         * @return the Builder for inline declaration calls
         */
        fun setRunningAverageRssi(rssi: Double): Builder {
            beacon.runningAverageRssi = rssi
            return this
        }

        /**
         * The service uuid field from Bluetooth advertisement
         *
         * @param serviceUuid the parameter to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setServiceUuid(serviceUuid: Int): Builder {
            beacon.mServiceUuid = serviceUuid
            return this
        }

        /**
         * Set the TX power field for the beacon.
         *
         * @param txPower the used tx power to assign to the beacon
         * @return the Builder for inline declaration calls
         */
        fun setTxPower(txPower: Int): Builder {
            beacon.mTxPower = txPower
            return this
        }
    }

    companion object {

        /**
         * Default coefficient values
         */
        const val DEFAULT_A_COEFF = 0.89976
        const val DEFAULT_B_COEFF = 7.7095
        const val DEFAULT_C_COEFF = 0.111

        /**
         * Proximity status representing that no proximity information can be given
         */
        const val PROXIMITY_UNKNOWN = 0

        /**
         * Proximity status representing that within 50cm from the bluetooth device
         */
        const val PROXIMITY_IMMEDIATE = 1

        /**
         * Proximity status representing that within 4m from the bluetooth device
         */
        const val PROXIMITY_NEAR = 2

        /**
         * Proximity status representing that over 4m from the bluetooth device
         */
        const val PROXIMITY_FAR = 3

        /**
         * Proximity status representing a distance up to maxDistanceMediumFar value provided in proximity calculation
         */
        const val PROXIMITY_MEDIUM_FAR = 4
        /**
         * Proximity status representing extended greater than maxDistanceMediumFar value provided in proximity calculation
         */
        const val PROXIMITY_HIGH_FAR = 5

        /**
         * Estimate proximity status of a beacon from its distance
         *
         * @param d Distance between beacon and user's mobile device
         * @return estimated proximity level (see [.PROXIMITY_IMMEDIATE];
         * [.PROXIMITY_NEAR]; [.PROXIMITY_FAR]; [.PROXIMITY_UNKNOWN])
         */
        fun estimateProximity(d: Double): Int {
            // The lower bound is strict and the upper one inclusive. For example, 0.49 gives
            // IMMEDIATE, 0.5 and 4.0 give NEAR, 4.01 gives FAR, and -1 gives UNKNOWN. A NaN
            // distance fails every comparison and gives FAR.
            return when {
                d < 0 -> PROXIMITY_UNKNOWN
                d < 0.5 -> PROXIMITY_IMMEDIATE
                d <= 4.0 -> PROXIMITY_NEAR
                else -> PROXIMITY_FAR
            }
        }

        /**
         * Estimate proximity status of a beacon from its distance
         *
         * @param d Distance between beacon and user's mobile device
         * @param maxDistanceMediumFar configurable value (in meters) that defines maximum distance for medium far to be reported (2nd highest)
         * @return estimated proximity level (see [.PROXIMITY_IMMEDIATE];
         * [.PROXIMITY_NEAR]; [.PROXIMITY_MEDIUM_FAR]; [.PROXIMITY_HIGH_FAR]; [.PROXIMITY_UNKNOWN])
         */
        @JvmStatic
        fun estimateProximity(d: Double, maxDistanceMediumFar: Double): Int {
            // With maxDistanceMediumFar = 10: 3 gives NEAR, 7 gives MEDIUM_FAR, 12 gives HIGH_FAR.
            // If maxDistanceMediumFar is 4 or less, NEAR is never returned. For example, with a
            // max of 4, a distance of 3 gives MEDIUM_FAR and 5 gives HIGH_FAR. FAR is reached only
            // when d or maxDistanceMediumFar is NaN.
            return when {
                d < 0 -> PROXIMITY_UNKNOWN
                d < 0.5 -> PROXIMITY_IMMEDIATE
                // The check on maxDistanceMediumFar keeps NEAR from covering distances beyond a
                // limit set below 4 m.
                d <= 4.0 && maxDistanceMediumFar > 4 -> PROXIMITY_NEAR
                d <= maxDistanceMediumFar -> PROXIMITY_MEDIUM_FAR
                d > maxDistanceMediumFar -> PROXIMITY_HIGH_FAR
                else -> PROXIMITY_FAR
            }
        }

        /**
         * Returns exactly what estimateProximity(d, maxDistanceMediumFar) returns, under another
         * name.
         */
        @JvmStatic // In order to expose static to being called from java
        fun calculateProximity(d: Double, maxDistanceMediumFar: Double) =
                estimateProximity(d, maxDistanceMediumFar)

        /**
         * CREATOR instance for a Parcelable UBeacon.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UBeacon> = UBeaconCreator()
    }
}
