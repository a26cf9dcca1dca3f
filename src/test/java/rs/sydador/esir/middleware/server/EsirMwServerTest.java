package rs.sydador.esir.middleware.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;

/**
 * The middleware started as README says, in empty folders, with no LPFR and no vendor backend.
 */
class EsirMwServerTest {

    /**
     * Port 3566 is the port of the webserverAddress the first start saves, checked in
     * firstStartSavesAndServesSettings.
     */
    private static final String BASE_URL = "http://127.0.0.1:3566";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static Process process;

    @BeforeAll
    static void start() throws Exception {
        // The files are placed before the process starts because the watcher's first pass runs at
        // start; files made later would wait for a later pass.
        Path temp = Files.createDirectories(root.resolve("temp").resolve("old"));
        // 3 × 3600 × 1000 = 10 800 000 ms back, past the two-hour limit, so these two files are
        // due for deletion.
        FileTime threeHoursAgo = FileTime.fromMillis(System.currentTimeMillis() - 3 * 3600 * 1000L);
        // report.pdf is the only entry in temp/old, so deleting it leaves the folder empty and the
        // folder goes too.
        Files.setLastModifiedTime(Files.writeString(temp.resolve("report.pdf"), "old"), threeHoursAgo);
        Files.setLastModifiedTime(Files.writeString(root.resolve("temp").resolve("receipt.png"), "old"), threeHoursAgo);
        // Written with the current time, so it must survive the pass.
        Files.writeString(root.resolve("temp").resolve("fresh.png"), "new");
        // One process serves every test in any order; each test waits for the server itself before
        // asking.
        process = Programs.start(EsirMwServer.class.getName(), Programs.folders("ESIR", root), root.resolve("out.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(process);
    }

    /**
     * A first start creates the folders and settings.json, opens and migrates the databases and
     * answers GET /api/settings with the settings it saved.
     */
    @Test
    void firstStartSavesAndServesSettings() throws Exception {
        Path data = root.resolve("data");
        // Up to 60 s for the first answer, since the first start creates folders and migrates the
        // databases before serving.
        JsonNode answer = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/settings", 200, 60_000, process));

        JsonNode saved = MAPPER.readTree(data.resolve("settings.json").toFile());
        assertEquals(saved.get("lpfrUrl").asText(), answer.get("lpfrUrl").asText());
        assertEquals(saved.get("language").asText(), answer.get("language").asText());
        assertEquals("http://0.0.0.0:3566/", saved.get("webserverAddress").asText());
        assertTrue(Files.list(data.resolve("db")).findAny().isPresent(), "databases under data/db");
        assertTrue(Files.exists(root.resolve("log").resolve("log.txt")), "log file in ESIR_LOGS");
    }

    /**
     * Without a backend that granted a licence, fiscalization is refused before the LPFR is asked.
     */
    @Test
    void invoiceRefusedWithoutLicence() throws Exception {
        Programs.awaitGet(BASE_URL + "/api/settings", 200, 60_000, process);

        String[] answer = Programs.post(BASE_URL + "/api/invoices", "{\"invoiceRequest\":{}}");

        assertEquals("500", answer[0]);
        // HTTP 500 with statusCode 7 in the body; the message names the code the 7 is checked as.
        assertEquals(7, MAPPER.readTree(answer[1]).get("statusCode").asInt(), "ERROR_LICENCE_EXPIRED");
    }

    /**
     * The device info names the POS and no licence; a message posted to the device log lands in
     * the log file.
     */
    @Test
    void deviceInfoAndLog() throws Exception {
        JsonNode device = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/device", 200, 60_000, process));
        assertEquals("1060/1.2", device.get("posId").asText());
        assertEquals(0, device.get("licences").size());

        assertEquals("200", Programs.post(BASE_URL + "/api/device/log", "{\"level\":\"Warning\",\"message\":\"from the POS\"}")[0]);

        // Matches the log line literally: level padded to five characters and the shortened logger
        // name; a layout change breaks this.
        assertTrue(Files.readString(root.resolve("log").resolve("log.txt")).contains("WARN  r.s.e.middleware.api.endpoint.Device - from the POS"));
    }

    /**
     * The storage watcher's first pass at start deletes temporary files older than two hours,
     * and a folder left empty by that, and keeps newer ones.
     */
    @Test
    void storageWatcherClearsOldTemporaryFiles() throws Exception {
        Programs.awaitGet(BASE_URL + "/api/settings", 200, 60_000, process);

        Path temp = root.resolve("temp");
        // Waits up to 50 × 100 ms = 5 s for the folder to go, since the settings route can answer
        // before the watcher's pass ends.
        for (int i = 0; i < 50 && Files.exists(temp.resolve("old")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(temp.resolve("fresh.png")));
        assertFalse(Files.exists(temp.resolve("receipt.png")));
        assertFalse(Files.exists(temp.resolve("old")));
    }
}
