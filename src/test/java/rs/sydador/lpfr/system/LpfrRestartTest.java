package rs.sydador.lpfr.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.server.LpfrServer;
import standin.taxcore.TaxCoreServer;

/**
 * The LPFR started as README says on the stand-in card and TaxCore, restarted by a settings change.
 */
class LpfrRestartTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static TaxCoreServer taxCore;
    static Process process;

    @BeforeAll
    static void start() throws Exception {
        Path standIn = root.resolve("standin");
        taxCore = TaxCoreServer.start(standIn, 8443);
        process = Programs.start(LpfrServer.class.getName(), Map.of(
                "LPFR_ROOT", root.toString(),
                "LPFR_DATA", root.resolve("data").toString(),
                "LPFR_LOGS", root.resolve("log").toString(),
                "LPFR_TEMP", root.resolve("temp").toString(),
                "java.security.properties", Path.of("stubs/standin/card/java.security").toAbsolutePath().toString(),
                "javax.smartcardio.TerminalFactory.DefaultType", "StandIn",
                "standin.folder", standIn.toString(),
                "javax.net.ssl.trustStore", standIn.resolve("ca").resolve("truststore.p12").toString(),
                "javax.net.ssl.trustStorePassword", "changeit"), root.resolve("out.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(process);
        taxCore.stop();
    }

    /**
     * A new web server address, given with the card's PIN to keep, is answered, then the run stops
     * and the same process starts the LPFR again on that address, with the settings it had; the
     * card is read again and the kept PIN takes it online.
     */
    @Test
    void newWebServerAddressRestartsTheLpfrOnIt() throws Exception {
        awaitState("http://127.0.0.1:3565", "PinRequired");

        String[] answer = Programs.post("http://127.0.0.1:3565/api/internal/settings",
                "{\"webserverAddress\":\"http://127.0.0.1:3575/\",\"journalWidth\":40,\"secureElementPin\":\"1234\"}");

        assertEquals("200", answer[0], answer[1]);
        JsonNode settings = MAPPER.readTree(Programs.awaitGet("http://127.0.0.1:3575/api/internal/settings", 200, 30_000, process));
        assertEquals(40, settings.get("journalWidth").asInt());
        assertEquals("****", settings.get("secureElementPin").asText());
        awaitState("http://127.0.0.1:3575", "RunningOnline");
        assertThrows(IOException.class, () -> ((HttpURLConnection) new URL("http://127.0.0.1:3565/api/internal/status").openConnection()).getResponseCode());
        assertTrue(process.isAlive());
    }

    private static void awaitState(String url, String state) throws Exception {
        JsonNode status = null;
        for (int i = 0; i < 120 && (status == null || !state.equals(status.get("lpfrState").asText())); i++, Thread.sleep(250)) {
            status = MAPPER.readTree(Programs.awaitGet(url + "/api/internal/status", 200, 60_000, process));
        }
        assertEquals(state, status.get("lpfrState").asText());
    }
}
