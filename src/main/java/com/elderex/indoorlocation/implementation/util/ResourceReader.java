/*
 * Fetches a URL with HttpURLConnection and buffers the whole body in memory, then hands it out as
 * a ByteArrayInputStream. Call connect, then read getResponse; it is null if the status was not
 * 200 or if an IOException occurred. disconnect releases the last connection opened.
 * isNetworkAvailable is a separate check, and connect does not call it.
 */
package com.elderex.indoorlocation.implementation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a resource by URL. The whole body is read on connect, so the response stays
 * readable after disconnect.
 */
public class ResourceReader {

    public static class Response {
        public final InputStream inputStream;

        Response(InputStream inputStream) {
            this.inputStream = inputStream;
        }
    }

    private final Context context;
    private HttpURLConnection connection;
    private Response response;

    public ResourceReader(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * A failed download leaves no response.
     */
    public void connect(String url) {
        // Cleared first, so a failed call never leaves the previous download's response in place.
        response = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200, even another 2xx code, leaves response null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Copies the body in 8 KB chunks until read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    response = new Response(new ByteArrayInputStream(body.toByteArray()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Response getResponse() {
        return response;
    }

    public void disconnect() {
        // Does nothing before the first connect; after that it closes the last connection opened.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
