package com.elderex.indoorlocation.implementation.util;

import android.os.Build;

public class DeviceInfo {

    /**
     * Get the end-user visible name of the device (Nexus 5, iPhone 5s and similar)
     * @return The end-user visible name of the device
     */
    public static String getDeviceName() {
        // When model already begins with manufacturer, the manufacturer is not repeated.
        // startsWith is case-sensitive, so "motorola" with "Moto G" gives "Motorola Moto G". In
        // the second branch, only the manufacturer is capitalised.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            //Capitalize first letter
            return TextFormatter.capitalizeWords(model);
        } else {
            //Capitalize first letter
            return TextFormatter.capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Get Android SDK version
     * @return Integer SDK version
     */
    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Get Android build id of the device
     * @return Android id of the device
     */
    public static String getBuildId() {
        return Build.ID;
    }

    /**
     * Get Android release version (eg. "1.0" or "3.4b5")
     * @return Android release version
     */
    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }
}
