package rs.sydador.lpfr.server;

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

class LpfrServerTest {

    @TempDir
    Path root;

    /**
     * A first start with no smart card: the LPFR reaches SmartCardNotPresent and answers its
     * public and internal status routes.
     */
    @Test
    void startsWithoutCardAndAnswersStatus() throws Exception {
        Path data = root.resolve("data");
        Process process = Programs.start(LpfrServer.class.getName(), Map.of(
                "LPFR_ROOT", root.toString(),
                "LPFR_DATA", data.toString(),
                "LPFR_LOGS", root.resolve("log").toString(),
                "LPFR_TEMP", root.resolve("temp").toString()), root.resolve("out.txt"));
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode internal = null;
            for (int i = 0; i < 40; i++) {
                internal = mapper.readTree(Programs.awaitGet("http://127.0.0.1:3565/api/internal/status", 200, 60_000, process));
                if ("SmartCardNotPresent".equals(internal.get("lpfrState").asText())) {
                    break;
                }
                Thread.sleep(250);
            }
            assertEquals("SmartCardNotPresent", internal.get("lpfrState").asText());

            JsonNode status = mapper.readTree(Programs.awaitGet("http://127.0.0.1:3565/api/v3/status", 200, 10_000, process));
            assertEquals("Sydador LPFR", status.get("model").asText());
            assertEquals("1300", status.get("gsc").get(0).asText(), "1300: no secure element");
            assertTrue(Files.exists(data.resolve("settings.json")));
        } finally {
            Programs.stop(process);
        }
    }
}
