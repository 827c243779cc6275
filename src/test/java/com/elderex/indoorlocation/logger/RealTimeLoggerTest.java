/*
 * Runs a RealTimeLogger against a local MockWebServer that upgrades to a WebSocket and records
 * every text frame, checking the greeting sent first, the position messages as JSON, and a normal
 * close on stop().
 */
package com.elderex.indoorlocation.logger;

import static com.elderex.hmap.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealTimeLoggerTest {

    @Test
    public void positionsGoToTheRealTimeServerOverAWebSocket() throws Exception {
        // Frames arrive on OkHttp's threads while await polls from the test thread, so the list is
        // a concurrent one.
        final List<String> received = new CopyOnWriteArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    received.add(text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    received.add("closing " + code);
                    // Answering the close completes the closing handshake, which lets the logger's
                    // close finish; 1000 is the normal-closure code.
                    webSocket.close(code, null);
                }
            }));
            server.start();
            RealTimeLogger logger = new RealTimeLogger(server.url("/positions").toString().replace("http", "ws"));
            logger.log(new PositionLog("hmap-demo", "device-1", "patient-7", "map-rdc", 45.7509, 4.8502, 0, new int[]{11}));
            // The first log opens the socket, so two frames come: the greeting, then the position.
            await(() -> received.size() == 2);
            assertTrue(received.get(0).startsWith("Hello, this is Example Indoor Location SDK Real-Time Logger!"));
            assertTrue(received.get(1).contains("\"map_uuid\":\"map-rdc\""));

            logger.log(new PositionLog("hmap-demo", "device-1", "patient-7", "map-rdc", 45.7510, 4.8503, 1, new int[0]));
            await(() -> received.size() == 3);
            // origin carries the seventh constructor argument.
            assertTrue(received.get(2).contains("\"origin\":1"));
            logger.stop();
            await(() -> received.contains("closing 1000"));
        }
    }
}
