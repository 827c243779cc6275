/*
 * Pairs an anchor's MAC and UWB address with its auto map list rows.
 */
package com.elderex.uwb.twr.model

data class UwbAutoMapListResponse(
    val anchorMac: String,
    val anchorUwbAddress: Int,
    val uwbAutoMapListRows: List<UwbAutoMapListRow>
)
