package rs.sydador.esir.middleware.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;

class EsirMwServerTest {

    @TempDir
    Path root;

    /**
     * A first start in empty folders: the middleware creates its folders and settings.json, opens
     * and migrates its databases and answers GET /api/settings with the settings it saved.
     */
    @Test
    void firstStartSavesAndServesSettings() throws Exception {
        Path data = root.resolve("data");
        Process process = Programs.start(EsirMwServer.class.getName(), Map.of(
                "ESIR_ROOT", root.toString(),
                "ESIR_DATA", data.toString(),
                "ESIR_LOGS", root.resolve("log").toString(),
                "ESIR_TEMP", root.resolve("temp").toString()), root.resolve("out.txt"));
        try {
            String body = Programs.awaitGet("http://127.0.0.1:3566/api/settings", 200, 60_000, process);

            JsonNode answer = new ObjectMapper().readTree(body);
            JsonNode saved = new ObjectMapper().readTree(data.resolve("settings.json").toFile());
            assertEquals(saved.get("lpfrUrl").asText(), answer.get("lpfrUrl").asText());
            assertEquals(saved.get("language").asText(), answer.get("language").asText());
            assertEquals("http://0.0.0.0:3566/", saved.get("webserverAddress").asText());
            assertTrue(Files.list(data.resolve("db")).findAny().isPresent(), "databases under data/db");
            assertTrue(Files.exists(root.resolve("log").resolve("log.txt")), "log file in ESIR_LOGS");
        } finally {
            Programs.stop(process);
        }
    }
}
