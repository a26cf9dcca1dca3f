package rs.sydador.lpfr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.Lpfr;

/**
 * The LPFR started as README says, in empty folders, with no smart card and no vendor backend.
 */
class LpfrServerTest {

    private static final String BASE_URL = "http://127.0.0.1:3565";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static Process process;

    @BeforeAll
    static void start() throws Exception {
        // folders gives the LPFR empty folders under root, so it has no settings and no card at
        // start.
        process = Programs.start(LpfrServer.class.getName(), Programs.folders("LPFR", root), root.resolve("out.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(process);
    }

    /**
     * With no card the LPFR reaches SmartCardNotPresent and answers its public and internal
     * status routes.
     */
    @Test
    void startsWithoutCardAndAnswersStatus() throws Exception {
        Lpfr.awaitState("SmartCardNotPresent", process);

        JsonNode status = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/v3/status", 200, 10_000, process));
        assertEquals("Sydador LPFR", status.get("model").asText());
        // 1300 must be the first general status code while no secure element is present.
        assertEquals("1300", status.get("gsc").get(0).asText(), "1300: no secure element");
        // The LPFR writes settings.json into its data folder on start.
        assertTrue(Files.exists(root.resolve("data").resolve("settings.json")));
    }

    /**
     * Without a backend that granted a licence, an invoice is refused with 1999 before the card
     * is asked.
     */
    @Test
    void invoiceRefusedWithoutLicence() throws Exception {
        // Test order is not fixed, so this test waits for the server itself.
        Programs.awaitGet(BASE_URL + "/api/v3/status", 200, 60_000, process);

        // An empty invoice is enough, because the refusal comes before the card is asked.
        String[] answer = Programs.post(BASE_URL + "/api/v3/invoices", "{}");

        assertEquals("400", answer[0]);
        assertTrue(answer[1].contains("1999"), answer[1]);
    }
}
