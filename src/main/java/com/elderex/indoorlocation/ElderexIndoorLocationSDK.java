package com.elderex.indoorlocation;

import android.content.Context;

/**
 * Public entry point. Every instance method forwards to one implementation object held in a static
 * field.
 */
public class ElderexIndoorLocationSDK {

    /**
     * Static, so every wrapper handed out by getSharedInstance shares the same implementation.
     */
    private static com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK implementationSdk;
    private static ElderexIndoorLocationSDK sharedInstance;

    /**
     * Creates a singleton object used for first SDK initialisation and provides an instance for further use.
     *
     * @return an object of {@link ElderexIndoorLocationSDK}
     */
    public static synchronized ElderexIndoorLocationSDK getSharedInstance(Context context) {

        // Only the first call creates the implementation and binds the location service. Both use
        // the application context, so no Activity is held, and any context passed on later calls
        // is ignored.
        if (implementationSdk == null) {
            synchronized (ElderexIndoorLocationSDK.class) {
                if (implementationSdk == null) {
                    implementationSdk = new com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK(context.getApplicationContext());
                    implementationSdk.bindLocationService(context.getApplicationContext());
                }
            }
        }

        if (sharedInstance == null) {
            synchronized (ElderexIndoorLocationSDK.class) {
                if (sharedInstance == null) {
                    sharedInstance = new ElderexIndoorLocationSDK();
                }
            }
        }

        return sharedInstance;
    }

    /**
     * Exports SDK data to external storage.
     */
    public void exportApplicationDataToExternalStorage() {
        implementationSdk.exportData();
    }

    /**
     * Sets whether only rectified maps should be fetched.
     * @param fetchRectifiedMapsOnly
     */
    public void fetchRectifiedMapsOnly(boolean fetchRectifiedMapsOnly) {
        implementationSdk.setFetchRectifiedMapsOnly(fetchRectifiedMapsOnly);
    }

    /**
     * Returns the {@link ElderexIndoorLocationManager} object used to manage the SDK.
     *
     * @return the {@link ElderexIndoorLocationManager} object
     */
    public ElderexIndoorLocationManager getIndoorLocationManager() {
        return implementationSdk.getLocationManager();
    }

    /**
     * Releases the SDK.
     */
    public void release() {
        implementationSdk.release();
    }

    /**
     * Sets the map overlays availability storing in cache.
     *
     * @param enabled
     */
    public void setMapOverlayFetchingEnabled(boolean enabled) {
        implementationSdk.setCacheEnabled(enabled);
    }

    /**
     * Sets the namespace for the SDK.
     * @param namespace
     * @param startCallback
     */
    public void setNamespace(String namespace, ElderexResultListener startCallback) {
        implementationSdk.startWithNamespace(namespace, startCallback);
    }

    /**
     * Sets the {@link ElderexUser} instance describing the end user of the application.
     * @param user
     */
    public void setUserInformation(ElderexUser user) {
        implementationSdk.setUser(user);
    }

    /**
     * Get library version
     * @return string - library version
     */
    public static String getVersion() {
        return "3.0.8 (186)";
    }

    /**
     * Sets the namespace for the SDK.
     * @param namespace
     * @param assetsPath
     * @param startCallback
     */
    public void setNamespace(String namespace, String assetsPath, ElderexResultListener startCallback) {
        // Same as the two-argument form, except that the namespace's files are read from this
        // assets folder.
        implementationSdk.startWithNamespaceAndPath(namespace, assetsPath, startCallback);
    }
}
