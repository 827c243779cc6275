/*
 * One auto map list entry; only uwb_distance_cm can change after construction.
 */
package com.elderex.uwb.twr.model

data class UwbAutoMapListRow(
    val idx: Int,
    val ble_mac_address: String,
    val ble_rssi: Int,
    val ble_last_seen: Long,
    val uwb_address: Int,
    var uwb_distance_cm: Int,
    val last_twr_start: Long,
    val last_twr_updated_at: Long
)
