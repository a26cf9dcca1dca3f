package rs.sydador.lpfr.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.Lpfr;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.system.Context;
import standin.taxcore.TaxCoreServer;

/**
 * The LPFR started in this JVM on the stand-in card, TaxCore gone once the card was read, so its
 * PIN leaves it RunningOffline, with a folder as its external storage: a medium carries TaxCore's
 * commands to it and its audit packages and audit request to TaxCore, and the proof of audit back.
 */
class LocalAuditTest {

    private static final String BASE_URL = "http://127.0.0.1:3565";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static Path medium;
    static TaxCoreServer taxCore;
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        Path standIn = root.resolve("standin");
        medium = root.resolve("medium");
        taxCore = TaxCoreServer.start(standIn, 8443);
        // Written before the start, so the LPFR reads the folder it takes as its medium when it
        // starts.
        Programs.writeSettings(root.resolve("data"), MAPPER.createObjectNode().put("externalStorageFolder", medium.toString()).toString());
        context = Lpfr.startInProcess(root, standIn);
        // TaxCore goes away once the LPFR holds its configuration and tax rates
        InvoicesSigningTest.await(() -> context.taxCoreService.getState() == TaxCoreService.State.Initializing, "tax rates fetched");
        taxCore.stop();
        assertEquals("\"0100\"", Programs.post(BASE_URL + "/api/v3/pin", "\"1234\"")[1]);
        Lpfr.awaitState("RunningOffline", null);
    }

    /**
     * With no medium the transfer is refused. The first medium brings TaxCore's command for this
     * card, next to one for another card: only this card's is processed and answered, and its
     * two audit packages and its audit request are written. TaxCore reads the results and proves
     * the audit request; the medium brought back again gives the card its proof of audit, which
     * takes the audited sum off the card.
     */
    @Test
    void mediumCarriesCommandsAuditAndProof() throws Exception {
        String uid = context.secureElementService.getSerialNumber();
        // Offline, each sale leaves one package in outgoing, hence the two below.
        InvoicesSigningTest.sign(context, InvoicesSigningTest.SALE, "sale1");
        InvoicesSigningTest.sign(context, InvoicesSigningTest.SALE, "sale2");
        List<String> packages = context.storageService.list(".*", uid, "outgoing");
        assertEquals(2, packages.size());

        Path away = Files.createDirectories(root.resolve("away"));
        // TaxCore's command for this card carries a new verification URL, which the status must
        // show after the transfer.
        String commandId = taxCore.sdc().queueCommand(uid, 2, "https://localhost:8443/v/?vl=");
        assertEquals(1, taxCore.sdc().exchangeMedium(away, uid));
        // A command for another card; it must stay as written, with no results file beside it.
        String other = "[{\"commandId\":\"1\",\"type\":2,\"payload\":\"https://localhost/\",\"uid\":\"ZZZZ0000\"}]";
        Files.writeString(away.resolve("ZZZZ0000.commands"), other);
        // The medium is still at its other place, so the transfer is refused.
        assertEquals("400", Programs.post(BASE_URL + "/api/internal/file-transfer", "")[0]);
        transfer(away);

        assertEquals(commandId, results(uid).get(0).get("commandId").asText());
        assertTrue(results(uid).get(0).get("success").asBoolean());
        assertEquals("https://localhost:8443/v/?vl=", status().get("verificationUrl").asText());
        for (String name : packages) {
            // The packages reach the medium byte for byte and are still kept in outgoing.
            assertArrayEquals(Files.readAllBytes(root.resolve("data").resolve(uid).resolve("outgoing").resolve(name + ".json")),
                    Files.readAllBytes(medium.resolve(uid).resolve(name + ".json")));
        }
        assertTrue(Files.exists(medium.resolve(uid).resolve(uid + ".arp")));
        assertEquals(other, Files.readString(medium.resolve("ZZZZ0000.commands")));
        assertFalse(Files.exists(medium.resolve("ZZZZ0000.results")));
        // Without the proof of audit, both sales' 300 stay on the card.
        assertEquals(600_0000L, context.secureElementService.getAmountSum());

        // The LPFR must see the medium gone before it comes back; otherwise the next MediumPresent
        // may be the old one.
        Files.move(medium, away);
        awaitTransfer("MediumNotPresent");
        assertEquals(1, taxCore.sdc().exchangeMedium(away, uid));
        assertEquals(Boolean.TRUE, taxCore.sdc().commandResult(uid, commandId));
        transfer(away);

        // The proof takes off both sales: 600_0000 → 0.
        assertEquals(0L, context.secureElementService.getAmountSum());
        assertTrue(results(uid).get(0).get("success").asBoolean());
    }

    /**
     * Puts the medium in place, then starts the transfer: MediumPresent, InProgress, Completed.
     */
    private static void transfer(Path away) throws Exception {
        // Fails if the medium folder still exists, so every transfer must first move it away.
        Files.move(away, medium);
        awaitTransfer("MediumPresent");
        String[] started = Programs.post(BASE_URL + "/api/internal/file-transfer", "");
        assertEquals("InProgress", MAPPER.readTree(started[1]).get("state").asText(), started[1]);
        awaitTransfer("Completed");
    }

    private static void awaitTransfer(String state) throws Exception {
        InvoicesSigningTest.await(() -> MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/internal/file-transfer", 200, 5000, null))
                .get("state").asText().equals(state), "file transfer " + state);
    }

    private static JsonNode results(String uid) throws Exception {
        return MAPPER.readTree(medium.resolve(uid + ".results").toFile());
    }

    private static JsonNode status() throws Exception {
        return MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/internal/status", 200, 5000, null));
    }
}
