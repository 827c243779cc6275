/*
 * Builds Volley GET requests that expect a JSON object reply and adds them to one static queue,
 * created lazily on the first send. A caller may chain withJsonContentType before sendJsonRequest.
 * The headers map is turned into a JSONObject and passed as the request's JSON body argument.
 */
package com.elderex.ble.obfuscated;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonRequestSender {

    public final Context context;
    public final HashMap<String, String> headers;
    /**
     * One queue, on the application context, serves every sender, so its dispatcher threads start
     * once.
     */
    private static RequestQueue requestQueue;

    public JsonRequestSender(Context context) {
        this.context = context;
        headers = new HashMap<>();
    }

    public JsonRequestSender withJsonContentType() {
        headers.put("Content-Type", "application/json");
        return this;
    }

    public void sendJsonRequest(String url, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, new JSONObject(headers), successListener, errorListener);

        // Locking on the class keeps two threads that send at the same moment from each creating a
        // queue.
        synchronized (JsonRequestSender.class) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
        requestQueue.add(jsObjRequest);
    }
}
