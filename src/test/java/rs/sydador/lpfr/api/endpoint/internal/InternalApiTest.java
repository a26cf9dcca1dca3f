package rs.sydador.lpfr.api.endpoint.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.server.EsirMwServer;
import rs.sydador.lpfr.server.LpfrServer;

/**
 * The LPFR's internal API and pages, with no card, the LPFR and the middleware each started as
 * README says. The LPFR's vendor backend is a local server that refuses the device (401).
 */
class InternalApiTest {

    private static final String LPFR = "http://127.0.0.1:3565";
    private static final String ESIR = "http://127.0.0.1:3566";
    private static final String GET_ALERTS = "{\"type\":\"Request\",\"data\":\"GetAlerts\"}";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static HttpServer backend;
    static Process lpfr;
    static Process esir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes a free port, which goes into fisUrl before the LPFR starts.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/device/token", exchange -> {
            // Length -1 means an empty body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        backend.start();
        Programs.writeSettings(root.resolve("lpfr/data"), "{\"fisUrl\":\"http://127.0.0.1:" + backend.getAddress().getPort() + "\"}");

        lpfr = Programs.start(LpfrServer.class.getName(), Programs.folders("LPFR", root.resolve("lpfr")), root.resolve("lpfr.txt"));
        esir = Programs.start(EsirMwServer.class.getName(), Programs.folders("ESIR", root.resolve("esir")), root.resolve("esir.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(lpfr);
        Programs.stop(esir);
        backend.stop(0);
    }

    /**
     * Two settings change, are saved and read back; a malformed web server address is refused and
     * changes nothing.
     */
    @Test
    void settingsChangeAndMalformedAddressIsRefused() throws Exception {
        Programs.awaitGet(LPFR + "/api/internal/settings", 200, 60_000, lpfr);

        String[] changed = Programs.post(LPFR + "/api/internal/settings", "{\"journalWidth\":42,\"qrCodeWidth\":300}");
        // Sent right after the change. Its journalWidth of 1 must not apply: the whole request is
        // refused with 2806.
        String[] refused = Programs.post(LPFR + "/api/internal/settings", "{\"webserverAddress\":\"localhost:3565\",\"journalWidth\":1}");

        assertEquals("200", changed[0], changed[1]);
        assertEquals("400", refused[0]);
        assertTrue(refused[1].contains("2806"), refused[1]);
        JsonNode settings = MAPPER.readTree(Programs.awaitGet(LPFR + "/api/internal/settings", 200, 5_000, lpfr));
        JsonNode saved = MAPPER.readTree(root.resolve("lpfr/data/settings.json").toFile());
        for (JsonNode node : new JsonNode[]{settings, saved}) {
            assertEquals(42, node.get("journalWidth").asInt());
            assertEquals(300, node.get("qrCodeWidth").asInt());
            // The address keeps its value from before the refused change.
            assertEquals("http://0.0.0.0:3565/", node.get("webserverAddress").asText());
        }
    }

    /**
     * The licence routes set the device serial number and ask the backend; its refusal raises an
     * alert that the messaging WebSocket pushes to its client and the middleware relays on its own
     * /api/messaging.
     */
    @Test
    void licenceRefusalAlertReachesLpfrAndMiddlewareClients() throws Exception {
        Programs.awaitGet(LPFR + "/api/internal/licence", 200, 60_000, lpfr);
        Programs.awaitGet(ESIR + "/api/settings", 200, 60_000, esir);
        BlockingQueue<String> lpfrMessages = new LinkedBlockingQueue<>();
        WebSocket lpfrSocket = Programs.connect("ws://127.0.0.1:3565/api/internal/messaging", lpfrMessages);
        lpfrSocket.sendText(GET_ALERTS, true);
        // No criticals before the licence is refused. Every poll here takes the next message as
        // the alert update.
        assertEquals("[]", alerts(lpfrMessages.poll(10, TimeUnit.SECONDS)).get("criticals").toString());

        String[] serial = Programs.post(LPFR + "/api/internal/licence/serial-number", "{\"serialNumber\":\"ABCD-EFGH-1234-5678-ABCD-EFGH-1234-5678\"}");
        String[] refresh = Programs.post(LPFR + "/api/internal/licence/refresh", "");

        // The serial number comes back with its dashes dropped.
        assertEquals("ABCDEFGH12345678ABCDEFGH12345678", MAPPER.readTree(serial[1]).get("serialNumber").asText(), serial[1]);
        assertEquals("AuthorizationFailed", MAPPER.readTree(refresh[1]).get("licenceStatus").asText(), refresh[1]);
        assertEquals("[\"LicenceAuthorizationFailed\"]", alerts(lpfrMessages.poll(10, TimeUnit.SECONDS)).get("criticals").toString());

        // The middleware reconnects to the LPFR every 15 s, so it is asked until it has the alert
        BlockingQueue<String> esirMessages = new LinkedBlockingQueue<>();
        WebSocket esirSocket = Programs.connect("ws://127.0.0.1:3566/api/messaging", esirMessages);
        String criticals = "";
        // 40 s covers more than two of the middleware's reconnects. Each round waits up to 10 s
        // for an answer, then 1 s more.
        for (long deadline = System.currentTimeMillis() + 40_000; !criticals.contains("LicenceAuthorizationFailed") && System.currentTimeMillis() < deadline; ) {
            esirSocket.sendText(GET_ALERTS, true);
            criticals = alerts(esirMessages.poll(10, TimeUnit.SECONDS)).get("criticals").toString();
            Thread.sleep(1000);
        }
        assertTrue(criticals.contains("LicenceAuthorizationFailed"), criticals);
        // Drops the sockets without a close handshake.
        lpfrSocket.abort();
        esirSocket.abort();
    }

    /**
     * The pages the tray opens are served with the routes they call; a page that is not there
     * is not found.
     */
    @Test
    void adminAndDocPagesAreServed() throws Exception {
        String status = Programs.awaitGet(LPFR + "/admin/status.html", 200, 60_000, lpfr);
        String settings = Programs.awaitGet(LPFR + "/admin/settings.html", 200, 5_000, lpfr);
        String doc = Programs.awaitGet(LPFR + "/doc/", 200, 5_000, lpfr);

        assertTrue(status.contains("/api/internal/status") && status.contains("/api/v3/pin/internal"));
        assertTrue(settings.contains("/api/internal/settings"));
        assertTrue(doc.contains("/admin/settings.html"));
        Programs.awaitGet(LPFR + "/admin/missing.html", 404, 5_000, lpfr);
    }

    /**
     * Every message read here must be an AlertsUpdate; its data holds the criticals.
     */
    private static JsonNode alerts(String message) throws Exception {
        JsonNode node = MAPPER.readTree(message);
        assertEquals("AlertsUpdate", node.get("type").asText(), message);
        return node.get("data");
    }
}
