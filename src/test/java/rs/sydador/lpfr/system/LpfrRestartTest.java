package rs.sydador.lpfr.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.Lpfr;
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
        process = Programs.start(LpfrServer.class.getName(), Lpfr.onStandIns(root, standIn), root.resolve("out.txt"));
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
        // The base URL is given explicitly because the address changes during this test.
        Lpfr.awaitState("http://127.0.0.1:3565", "PinRequired", process);

        // The PIN is sent with the new address so it is kept, and after the restart the card goes
        // online without posting the PIN again.
        String[] answer = Programs.post("http://127.0.0.1:3565/api/internal/settings",
                "{\"webserverAddress\":\"http://127.0.0.1:3575/\",\"journalWidth\":40,\"secureElementPin\":\"1234\"}");

        assertEquals("200", answer[0], answer[1]);
        // The same process must answer on the new port within 30 s, still holding the earlier
        // settings such as journalWidth.
        JsonNode settings = MAPPER.readTree(Programs.awaitGet("http://127.0.0.1:3575/api/internal/settings", 200, 30_000, process));
        assertEquals(40, settings.get("journalWidth").asInt());
        // A kept PIN is shown only as four asterisks.
        assertEquals("****", settings.get("secureElementPin").asText());
        Lpfr.awaitState("http://127.0.0.1:3575", "RunningOnline", process);
        // The old port must no longer answer, so the call throws IOException.
        assertThrows(IOException.class, () -> Programs.call("GET", "http://127.0.0.1:3565/api/internal/status", null, null));
        // The restart happens inside the same process, which must still be running.
        assertTrue(process.isAlive());
    }
}
