package com.elderex.uwb.twr.util

object Utils {
    /**
     * Ensure the MAC address is in the format the [android.bluetooth.BluetoothAdapter]
     * expects, i.e. `XX:XX:XX:XX:XX:XX`.
     */
    fun formatMacAddressForBluetoothAdapter(mac: String): String {
        // Case 1: Already separated as XX:XX:XX:XX:XX:XX (or with '-')
        if (Regex("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$").matches(mac)) return mac.uppercase().replace('-', ':')

        // Case 2: Unformatted as XXXXXXXXXXXX
        if (Regex("^([0-9A-Fa-f]{2}){5}([0-9A-Fa-f]{2})$").matches(mac)) {
            // For example, "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
            val macBuilder = StringBuilder()
            macBuilder.append(mac.substring(0, 2).uppercase()).append(':')
            macBuilder.append(mac.substring(2, 4).uppercase()).append(':')
            macBuilder.append(mac.substring(4, 6).uppercase()).append(':')
            macBuilder.append(mac.substring(6, 8).uppercase()).append(':')
            macBuilder.append(mac.substring(8, 10).uppercase()).append(':')
            macBuilder.append(mac.substring(10, 12).uppercase())
            return macBuilder.toString()
        }

        // Case 3: Neither format is matched
        return mac.uppercase()
    }

    fun formatMacAddressToUART(mac: String): String {
        // This reverses the colon format to the lowercase bare hex form, e.g. "A1:B2:C3:D4:E5:F6"
        // becomes "a1b2c3d4e5f6".
        return mac.lowercase().filterNot { it == ':' }
    }
}
