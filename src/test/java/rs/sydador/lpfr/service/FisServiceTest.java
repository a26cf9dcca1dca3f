package rs.sydador.lpfr.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.server.LpfrServer;
import standin.backend.BackendServer;

/**
 * The LPFR started as README says with fisUrl at the backend stand-in, which refuses every
 * licence.
 */
class FisServiceTest {

    private static final String LPFR = "http://127.0.0.1:3565";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static BackendServer backend;
    static Process process;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the backend take any free port, so its URL is read back with url().
        backend = BackendServer.start(root.resolve("standin"), 0, "http://127.0.0.1:10000/devstoreaccount1");
        Path lpfr = root.resolve("lpfr");
        // The settings are written before the start, so the LPFR finds fisUrl already at start.
        Programs.writeSettings(lpfr.resolve("data"), "{\"fisUrl\":\"" + backend.url() + "\"}");
        process = Programs.start(LpfrServer.class.getName(), Programs.folders("LPFR", lpfr), root.resolve("out.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(process);
        backend.stop();
    }

    /**
     * Once the device has a serial number the backend is asked, and the internal status shows its
     * refusal: not licensed, with the critical licence alert. A serial number of the wrong length
     * is refused.
     */
    @Test
    void statusShowsRefusedLicence() throws Exception {
        Programs.awaitGet(LPFR + "/api/internal/status", 200, 60_000, process);
        // A 4-character serial number is refused with 400.
        assertEquals("400", Programs.post(LPFR + "/api/internal/licence/serial-number", "{\"serialNumber\":\"1234\"}")[0]);

        // Eight dash-separated groups of four give 32 characters. The status shows them with the
        // dashes dropped.
        String[] answer = Programs.post(LPFR + "/api/internal/licence/serial-number",
                "{\"serialNumber\":\"AAAA-BBBB-CCCC-DDDD-0000-1111-2222-3333\"}");
        assertEquals("200", answer[0]);
        JsonNode licence = MAPPER.readTree(answer[1]);
        assertEquals("NotValid", licence.get("licenceStatus").asText());
        // The backend refuses every licence, so the list is empty.
        assertEquals(0, licence.get("licences").size());

        JsonNode status = MAPPER.readTree(Programs.awaitGet(LPFR + "/api/internal/status", 200, 10_000, process));
        assertFalse(status.get("licensed").asBoolean());
        assertEquals("AAAABBBBCCCCDDDD0000111122223333", status.get("deviceSerialNumber").asText());
        // The refused licence appears in the criticals as LicenceExpired.
        assertTrue(status.get("criticals").toString().contains("LicenceExpired"), status.toString());
    }
}
