package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;

/**
 * The /api/messaging WebSocket: requests from a client and alerts pushed to it.
 */
class MessagingTest extends EsirMw {

    @Test
    void requestsAndPushedAlerts() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = Programs.connect("ws://127.0.0.1:3566/api/messaging", received);

        socket.sendText("{\"type\":\"Request\",\"data\":\"Ping\"}", true);
        assertEquals("{\"type\":\"Response\",\"data\":\"Pong\"}", received.poll(10, TimeUnit.SECONDS));
        socket.sendText("{\"type\":\"Request\",\"data\":\"GetAlerts\"}", true);
        assertEquals("AlertsUpdate", next(received).get("type").asText());

        EsirMw.ok("POST", "/api/debug/alerts", "{\"type\":\"PaperJam\",\"severity\":\"Critical\"}");
        JsonNode pushed = next(received);
        assertEquals("AlertsUpdate", pushed.get("type").asText());
        assertEquals("[\"PaperJam\"]", pushed.get("data").get("criticals").toString());

        socket.sendText("{\"type\":\"Request\",\"data\":\"Weather\"}", true);
        assertEquals("Unknown message", next(received).get("data").asText());
        socket.sendText("not json", true);
        assertEquals("Invalid message", next(received).get("data").asText());
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    private static JsonNode next(BlockingQueue<String> received) throws Exception {
        String message = received.poll(10, TimeUnit.SECONDS);
        return EsirMw.MAPPER.readTree(message);
    }
}
