package rs.sydador.esir.middleware.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.server.EsirMwServer;
import standin.devices.ScaleStandIn;

/**
 * The middleware reads the scale through ScaleRs232 and the Aclas protocol, on the scale stand-in
 * linked at /dev/ttyEsirScale.
 */
class ScaleRs232Test {

    private static final String BASE_URL = "http://127.0.0.1:3566";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static ScaleStandIn scale;

    @BeforeAll
    static void start() throws Exception {
        scale = new ScaleStandIn();
        scale.open("/dev/ttyEsirScale");
        Programs.startInProcess(EsirMwServer.class, Map.of(
                "ESIR_ROOT", root.toString(),
                "ESIR_DATA", root.resolve("data").toString(),
                "ESIR_LOGS", root.resolve("log").toString(),
                "ESIR_TEMP", root.resolve("temp").toString()));
        Programs.awaitGet(BASE_URL + "/api/settings", 200, 60_000, null);
    }

    @AfterAll
    static void stop() throws Exception {
        scale.close();
    }

    /**
     * GET /api/scale answers each weight put on the scale; with a device name that no port has it
     * answers no weight.
     */
    @Test
    void readsTheWeightOnTheScale() throws Exception {
        Programs.post(BASE_URL + "/api/settings", "{\"scaleDeviceName\":\"PTY Device\",\"scaleProtocol\":\"Aclas PS6X D0\"}");

        scale.setWeight(new BigDecimal("1.25"));
        assertEquals(1.25, weight().asDouble());
        scale.setWeight(new BigDecimal("0.48"));
        assertEquals(0.48, weight().asDouble());

        Programs.post(BASE_URL + "/api/settings", "{\"scaleDeviceName\":\"USB Serial\"}");
        assertTrue(weight().isNull());
    }

    private static JsonNode weight() throws Exception {
        return MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/scale", 200, 10_000, null)).get("weight");
    }
}
