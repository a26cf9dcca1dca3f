package rs.sydador.esir.middleware.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import standin.devices.ScaleStandIn;

/**
 * The middleware reads the scale through ScaleRs232 and the Aclas protocol, on the scale stand-in
 * linked at /dev/ttyEsirScale.
 */
class ScaleRs232Test extends EsirMw {

    /**
     * Shared by the one test; opened on the linked port before the middleware is pointed at it,
     * and closed only after all tests.
     */
    static ScaleStandIn scale;

    @BeforeAll
    static void standIn() throws Exception {
        scale = new ScaleStandIn();
        scale.open("/dev/ttyEsirScale");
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
        // Name and protocol are set together so the first read already uses the Aclas protocol on
        // this port.
        Programs.post(URL + "/api/settings", "{\"scaleDeviceName\":\"PTY Device\",\"scaleProtocol\":\"Aclas PS6X D0\"}");

        scale.setWeight(new BigDecimal("1.25"));
        // Exact double compare holds because both sides parse the same text "1.25".
        assertEquals(1.25, weight().asDouble());
        scale.setWeight(new BigDecimal("0.48"));
        assertEquals(0.48, weight().asDouble());

        // Only the device name changes; the protocol set above stays.
        Programs.post(URL + "/api/settings", "{\"scaleDeviceName\":\"USB Serial\"}");
        // Needs an explicit JSON null: a missing "weight" field makes get return null and isNull
        // would throw a NullPointerException.
        assertTrue(weight().isNull());
    }

    private static JsonNode weight() throws Exception {
        return MAPPER.readTree(Programs.awaitGet(URL + "/api/scale", 200, 10_000, null)).get("weight");
    }
}
