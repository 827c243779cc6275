/*
 * Recognises three kinds of one-line device responses: tag address, device mode and ranging
 * result. Each match function trims the line and requires the whole of it to fit a pattern. The
 * matching get function reads a hex field by splitting on "=", ":" or a space, and is meant to run
 * only after the match succeeds.
 */
package com.elderex.uwb.twr.util

class TwrUtils {
    companion object {
        fun matchTagIdentifierResponse(data: String): Boolean {
            val regex1 = Regex("uwb_address=[A-Fa-f0-9]{4}")
            val regex2 = Regex("uwb_addr=[A-Fa-f0-9]{4}")
            return regex1.matchEntire(data.trim()) != null || regex2.matchEntire(data.trim()) != null
        }

        fun getTagIdentifierFromResponse(data: String): Int {
            return data.trim().substringAfter("=", "").toInt(16)
        }

        fun matchDeviceModeResponse(data: String): Boolean {
            val regex = Regex("uwb_device_mode=[0-2]{2} [A-Fa-f0-9]{4}")
            return regex.matchEntire(data.trim()) != null
        }

        fun getDeviceModeFromResponse(data: String): Int {
            // For example, "uwb_device_mode=12 ABCD" keeps "12", which is read as hex and gives
            // 18.
            return data.trim().substringAfter("=", "").substringBefore(" ", "").toInt(16)
        }

        fun matchRangeResultResponse(data: String): Boolean {
            val regex = Regex("@uwb_twr:[A-Fa-f0-9]{4} [A-Fa-f0-9]{4}")
            return regex.matchEntire(data.trim()) != null
        }

        fun getAnchorIdentifierFromRangeResultResponse(data: String): Int {
            // For example, "@uwb_twr:0A1B 00C8" gives the anchor 0x0A1B, which is 2587.
            return data.trim().substringAfter(":", "").substringBefore(" ", "").toInt(16)
        }

        fun getDistanceFromResponse(data: String): Float {
            // Takes the text after the first space, so "00C8" gives 200.0. With no space, the "-1"
            // default gives -1.0.
            return data.substringAfter(" ", "-1").trim().toInt(16).toFloat()
        }
    }
}
