/*
 * Keeps one device identifier in a static field. initialize must run before getId, which returns
 * null until then. The first run stores the chosen id in private preferences, so later runs read
 * the same value back from there.
 */
package com.elderex.indoorlocation.implementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * An identifier for this device that stays the same across launches: the system's ANDROID_ID, or
 * a random one kept in the preferences when there is none.
 */
public class OpenUDID {

    public static class Manager {
        private static String id;

        public static synchronized void initialize(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
            id = preferences.getString("openudid", null);
            // A stored id always wins; ANDROID_ID and the random UUID are consulted only when
            // nothing has been stored yet.
            if (id == null) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id == null || id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                }
                // apply writes in the background, but id is already set in memory, so getId works
                // right away.
                preferences.edit().putString("openudid", id).apply();
            }
        }

        public static synchronized boolean isInitialized() {
            return id != null;
        }

        public static synchronized String getId() {
            return id;
        }
    }
}
