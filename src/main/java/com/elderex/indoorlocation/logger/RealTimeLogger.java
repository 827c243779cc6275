/*
 * Streams position logs as JSON text over an OkHttp WebSocket to the configured url. The first log
 * call creates the client and a listener, then start opens the socket; once open, the listener
 * sends a greeting and that first log. Later calls send straight on the socket, and a close or
 * failure clears the client so the next call builds a new connection.
 */
package com.elderex.indoorlocation.logger;

import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RealTimeLogger extends Logger {

    public static final String TAG = "com.elderex.indoorlocation.logger.RealTimeLogger";

    /**
     * Lets the listener reach the logger's state: sending the pending log and clearing the client.
     */
    private interface SocketCallback {
        void sendLog();
        void onClosed();
        void onError(Throwable t);
    }

    private OkHttpClient client;
    private LoggerWebSocketListener listener;
    private WebSocket socket;
    private String url;

    public RealTimeLogger(String url) {
        this.url = url;
    }

    @Override
    public void log(final PositionLog log) {
        // A null or empty url turns logging off entirely.
        if (url == null || url.equals("")) return;

        if (client == null) {

            client = new OkHttpClient();

            // The callback captures this log, so only the log that triggered the connection is
            // sent on open.
            listener = new LoggerWebSocketListener(new SocketCallback() {
                @Override
                public void sendLog() {

                    try {
                        socket.send(LoganSquare.serialize(log));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClosed() {
                    // Makes the next log call build a new client and socket.
                    client = null;
                }

                @Override
                public void onError(Throwable t) {
                    Log.e(TAG, "Error : " + t.getMessage());
                    onClosed();
                }
            });
            start();

        } else {
            try {
                // A null socket means start threw, and the log is dropped.
                if (socket != null) socket.send(LoganSquare.serialize(log));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() {

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            socket = client.newWebSocket(request, listener);

            // Shut down the dispatcher's executor.
            client.dispatcher().executorService().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {

        // Code 1000 is the WebSocket normal-closure status.
        if (socket != null) socket.close(1000, TAG + " has been stopped");
    }

    private final class LoggerWebSocketListener extends WebSocketListener {
        SocketCallback callback;

        LoggerWebSocketListener(SocketCallback callback) {

            this.callback = callback;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            webSocket.send("Hello, this is Example Indoor Location SDK Real-Time Logger!\n SDK version: " + ElderexIndoorLocationSDK.getVersion());
            callback.sendLog();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {

            // Reports the close first, then answers the server's close with a normal closure.
            callback.onClosed();
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, Response response) {

            callback.onError(t);
        }
    }
}
