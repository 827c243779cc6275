/*
 * Keeps the three coefficients of AltBeacon's curve-fitted distance calculator in the default
 * SharedPreferences and installs them as the calculator every Beacon uses. fetchDistanceModel asks
 * the server for a model matching this phone's model and manufacturer. A matching reply is stored
 * and applied. A 404 resets the stored values to the UBeacon defaults, and every error path
 * reapplies whatever is stored. The keys coefficient1 to coefficient3 are the only link between
 * saving and applying, so both sides must use the same names.
 */
package com.elderex.ble.obfuscated;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elderex.beacon.UBeacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

public class DistanceModelUpdater {
    public static final String TAG = "DistanceModelUpdater";

    public static void saveCoefficient(Context context, String key, float value) {
        putFloatPreference(context, key, value);
    }

    public static void applyDistanceModel(Context context) {
        // Beacon.setDistanceCalculator is static, so this replaces the calculator for all beacons
        // at once. A key that was never saved falls back to its UBeacon default, cast to float
        // because the preferences store floats.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(
                getFloatPreference(context, "coefficient1", (float) UBeacon.DEFAULT_A_COEFF),
                getFloatPreference(context, "coefficient2", (float) UBeacon.DEFAULT_B_COEFF),
                getFloatPreference(context, "coefficient3", (float) UBeacon.DEFAULT_C_COEFF))
        );
    }

    public static void fetchDistanceModel(final Context context) {
        // Without the permission no request is made. The stored or default model is still applied,
        // so the calculator is always set.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            LogManager.w(TAG,
                    "App has no android.permission.INTERNET permission.  Cannot check for distance model updates");
            applyDistanceModel(context);
            return;
        }

        // These are captured as finals so the response listener can compare the server's reply
        // against this device.
        final String model = Build.MODEL;
        final String manufacturer = Build.MANUFACTURER;

        // The manager's base address, as the SDK's ApplicationFetcher.getBaseUrl reads it.
        String url = System.getProperty("elderex.manager.url", "https://manager.example")
                + "/u_ble_distance_models/find.json?model=" + model +
                "&os_type=Android" +
                "&os_version=" + Build.VERSION.RELEASE +
                "&manufacturer=" + manufacturer +
                "&os_build_number=" + Build.ID;
        // Only spaces are encoded; for example the model "Pixel 7" is sent as Pixel%207. Other
        // characters in the values are passed into the query unchanged.
        url = url.replaceAll(" ", "%20");

        JsonRequestSender jsonRequestSender = new JsonRequestSender(context).withJsonContentType();

        // The request is asynchronous, so fetchDistanceModel returns before the new model is
        // applied. Volley delivers both callbacks later.
        jsonRequestSender.sendJsonRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when a key is missing. Any absent field
                    // therefore jumps to the catch block, and nothing is saved or reapplied.
                    String ostype = response.getString("os_type");
                    String modelPayload = response.getString("model");
                    String manufacturerPayload = response.getString("manufacturer");
                    // the field must be present even though its value is not used
                    response.getString("os_build_number");

                    // A reply for another model, manufacturer or OS is ignored completely. Nothing
                    // is saved and the current calculator stays. The OS version is not compared.
                    if (model.equals(modelPayload) && manufacturer.equals(manufacturerPayload) && ostype.equals("Android")) {
                        double coefficient1 = response.getDouble("coefficient1");
                        double coefficient2 = response.getDouble("coefficient2");
                        double coefficient3 = response.getDouble("coefficient3");

                        // All three values are written before reloadDistanceModel runs. apply()
                        // updates the in-memory preferences at once, so the reload reads the new
                        // numbers.
                        saveCoefficient(context, "coefficient1", (float) coefficient1);
                        saveCoefficient(context, "coefficient2", (float) coefficient2);
                        saveCoefficient(context, "coefficient3", (float) coefficient3);

                        reloadDistanceModel(context);
                    }

                } catch (JSONException e) {
                    // A malformed reply leaves the calculator as it was.
                    Log.e(TAG, "Json structure error. Cannot parse distance model data.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    // A 404 is treated as "no model for this device", so earlier downloaded
                    // coefficients are replaced by the defaults. Other failures, such as a timeout
                    // or a missing networkResponse, keep the stored values.
                    if (networkResponse != null && networkResponse.statusCode == 404) {
                        saveCoefficient(context, "coefficient1", (float) UBeacon.DEFAULT_A_COEFF);
                        saveCoefficient(context, "coefficient2", (float) UBeacon.DEFAULT_B_COEFF);
                        saveCoefficient(context, "coefficient3", (float) UBeacon.DEFAULT_C_COEFF);
                    }
                }

                // This runs on every error, so the calculator reflects the stored values even when
                // the fetch failed.
                reloadDistanceModel(context);
            }
        });

    }

    public static void reloadDistanceModel(final Context context) {
        applyDistanceModel(context);
    }

    public static float getFloatPreference(Context context, String key, float defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns defaultValue when the key is absent. SharedPreferences throws ClassCastException
        // if the key holds a non-float value.
        return prefs.getFloat(key, defaultValue);
    }

    public static void putFloatPreference(Context context, String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat(key, value);
        // apply() commits to memory immediately and writes to disk in the background.
        editor.apply();
    }

}
