package rs.sydador.lpfr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.Lpfr;
import rs.sydador.esir.middleware.server.EsirMwServer;
import standin.taxcore.TaxCoreServer;

/**
 * The LPFR started as README says with the stand-in card and TaxCore, and the middleware beside
 * it: the card is read, taken out and put back, its PIN takes the LPFR online, and the
 * middleware's LPFR routes answer through it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LpfrStandInsTest {

    private static final String LPFR_URL = "http://127.0.0.1:3565";
    private static final String ESIR_URL = "http://127.0.0.1:3566";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static Path standIn;
    static TaxCoreServer taxCore;
    static Process lpfr;
    static Process esir;

    @BeforeAll
    static void start() throws Exception {
        standIn = root.resolve("standin");
        taxCore = TaxCoreServer.start(standIn, 8443);
        lpfr = Programs.start(LpfrServer.class.getName(), Lpfr.onStandIns(root.resolve("lpfr"), standIn), root.resolve("lpfr.txt"));
        // The middleware starts after the LPFR it relays to, and is stopped before it.
        esir = Programs.start(EsirMwServer.class.getName(), Programs.folders("ESIR", root.resolve("esir")), root.resolve("esir.txt"));
    }

    @AfterAll
    static void stop() throws Exception {
        Programs.stop(esir);
        Programs.stop(lpfr);
        taxCore.stop();
    }

    /**
     * The card is read (PIN required), the status routes show it and its TaxCore; taking it out
     * of the reader gives SmartCardNotPresent, putting it back reads it again.
     */
    @Test
    @Order(1)
    void readsCardAndFollowsItsRemoval() throws Exception {
        JsonNode internal = Lpfr.awaitState("PinRequired", lpfr);
        JsonNode status = MAPPER.readTree(Programs.awaitGet(LPFR_URL + "/api/v3/status", 200, 5000, lpfr));
        // The uid must be eight upper-case letters or digits and equal the card certificate's
        // serial number.
        assertTrue(status.get("uid").asText().matches("[A-Z0-9]{8}"), status.toString());
        assertEquals(status.get("uid").asText(), internal.get("certificate").get("serialNumber").asText());
        assertEquals("100000001", internal.get("certificate").get("tin").asText());
        assertEquals("3.2.5", status.get("protocolVersion").asText());
        assertEquals("3.2.5", internal.get("secureElementVersion").asText());
        assertEquals(taxCore.url(), status.get("taxCoreApi").asText());
        // 1500 is the first code while the card is read but its PIN is still required.
        assertEquals("1500", status.get("gsc").get(0).asText());

        Path removed = standIn.resolve("card").resolve("removed");
        // Creating the file takes the card out of the reader; deleting it puts the card back.
        Files.createFile(removed);
        Lpfr.awaitState("SmartCardNotPresent", lpfr);
        assertEquals("1300", MAPPER.readTree(Programs.awaitGet(LPFR_URL + "/api/v3/status", 200, 5000, lpfr)).get("gsc").get(0).asText());
        Files.delete(removed);
        Lpfr.awaitState("PinRequired", lpfr);
    }

    /**
     * A wrong PIN is refused and costs a try; the right one takes the LPFR online with TaxCore's
     * configuration, tax rates and commands; its other routes answer from there.
     */
    @Test
    @Order(2)
    void pinTakesLpfrOnline() throws Exception {
        Lpfr.awaitState("PinRequired", lpfr);
        // A wrong PIN is answered with the JSON string "2100".
        assertEquals("\"2100\"", Programs.post(LPFR_URL + "/api/v3/pin", "\"4321\"")[1]);
        // One wrong try leaves 4, so the card starts with 5.
        assertEquals(4, Lpfr.awaitState("PinRequired", lpfr).get("pinAttemptsLeft").asInt());

        // The right PIN is answered with "0100".
        assertEquals("\"0100\"", Programs.post(LPFR_URL + "/api/v3/pin", "\"1234\"")[1]);
        JsonNode internal = Lpfr.awaitState("RunningOnline", lpfr);
        assertEquals(taxCore.url() + "/v/?vl=", internal.get("verificationUrl").asText());
        JsonNode status = MAPPER.readTree(Programs.awaitGet(LPFR_URL + "/api/v3/status", 200, 5000, lpfr));
        assertEquals(2, status.get("currentTaxRates").get("groupId").asInt());
        // Once online, the first general status code is 0000.
        assertEquals("0000", status.get("gsc").get(0).asText());

        // The internal PIN route answers with a JSON object, and a right PIN restores attemptsLeft
        // to 5.
        JsonNode pin = MAPPER.readTree(Programs.post(LPFR_URL + "/api/v3/pin/internal", "{\"pin\":\"1234\"}")[1]);
        assertEquals("0100", pin.get("statusCode").asText());
        assertEquals(5, pin.get("attemptsLeft").asInt());
        Programs.awaitGet(LPFR_URL + "/api/v3/attention", 200, 5000, lpfr);
        JsonNode environment = MAPPER.readTree(Programs.awaitGet(LPFR_URL + "/api/v3/environment-parameters", 200, 5000, lpfr));
        assertEquals("Stand-in", environment.get("environmentName").asText());
        assertEquals(taxCore.url(), environment.get("endpoints").get("taxCoreApi").asText());
    }

    /**
     * The middleware's status, attention, PIN and environment routes answer through the LPFR.
     */
    @Test
    @Order(3)
    void middlewareRelaysThroughLpfr() throws Exception {
        // Allows up to 60 s for the middleware to come up.
        JsonNode status = MAPPER.readTree(Programs.awaitGet(ESIR_URL + "/api/status", 200, 60_000, esir));
        // The middleware's uid must be the card serial that the LPFR reports.
        assertEquals(Lpfr.awaitState("RunningOnline", lpfr).get("certificate").get("serialNumber").asText(), status.get("uid").asText());
        Programs.awaitGet(ESIR_URL + "/api/attention", 200, 5000, esir);
        // A PIN sent through the middleware gets the LPFR's own answer.
        assertEquals("\"0100\"", Programs.post(ESIR_URL + "/api/pin", "\"1234\"")[1]);
        JsonNode environment = MAPPER.readTree(Programs.awaitGet(ESIR_URL + "/api/environment-parameters", 200, 5000, esir));
        assertEquals("Stand-in", environment.get("environmentName").asText());
    }
}
