/*
 * Turns a LocationQuery into a Volley GET request. Its JSON answer or its network error reaches
 * the query's callback, along with the URL asked.
 */
package com.elderex.indoorlocation.implementation.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/**
 * Sends queries with Volley; the answer or the error goes to the query's callback.
 */
public class ApiClient {
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public void sendRequest(final LocationQuery query) {
        final String url = query.getUrl();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, json -> {
            // onSuccess may throw; any exception goes to onError with the URL, so a bad answer is
            // reported the same way as a failed request.
            try {
                query.getCallback().onSuccess(json);
            } catch (Exception e) {
                query.getCallback().onError(e, url);
            }
        }, error -> query.getCallback().onError(error, url));
        Volley.newRequestQueue(context).add(request);
    }
}
