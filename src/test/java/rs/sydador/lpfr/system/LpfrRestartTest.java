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

/**
 * The LPFR started as README says, with no card, restarted by a settings change.
 */
class LpfrRestartTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static Process process;

    @BeforeAll
    static void start() throws Exception {
        process = Programs.start(LpfrServer.class.getName(), Map.of(
                "LPFR_ROOT", root.toString(),
                "LPFR_DATA", root.resolve("data").toString(),
                "LPFR_LOGS", root.resolve("log").toString(),
                "LPFR_TEMP", root.resolve("temp").toString()), root.resolve("out.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(process);
    }

    /**
     * A new web server address is answered, then the run stops and the same process starts the
     * LPFR again on that address, with the settings and the state it had.
     */
    @Test
    void newWebServerAddressRestartsTheLpfrOnIt() throws Exception {
        Programs.awaitGet("http://127.0.0.1:3565/api/internal/status", 200, 60_000, process);

        String[] answer = Programs.post("http://127.0.0.1:3565/api/internal/settings",
                "{\"webserverAddress\":\"http://127.0.0.1:3575/\",\"journalWidth\":40}");

        assertEquals("200", answer[0], answer[1]);
        JsonNode settings = MAPPER.readTree(Programs.awaitGet("http://127.0.0.1:3575/api/internal/settings", 200, 30_000, process));
        assertEquals(40, settings.get("journalWidth").asInt());
        JsonNode status = null;
        for (int i = 0; i < 20 && (status == null || "Stopped".equals(status.get("lpfrState").asText())); i++, Thread.sleep(250)) {
            status = MAPPER.readTree(Programs.awaitGet("http://127.0.0.1:3575/api/internal/status", 200, 5_000, process));
        }
        assertEquals("SmartCardNotPresent", status.get("lpfrState").asText());
        assertThrows(IOException.class, () -> ((HttpURLConnection) new URL("http://127.0.0.1:3565/api/internal/status").openConnection()).getResponseCode());
        assertTrue(process.isAlive());
    }
}
