package rs.sydador.lpfr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.Security;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.lpfr.server.LpfrServer;
import rs.sydador.lpfr.system.Context;
import standin.card.CardProvider;

/**
 * The LPFR with README's folders under one root on the stand-in card and TaxCore, and its state.
 */
public final class Lpfr {

    /**
     * The fixed address the LPFR answers on in these tests; every helper here polls it.
     */
    public static final String URL = "http://127.0.0.1:3565";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Lpfr() {
    }

    /**
     * README's start properties on the stand-ins: the folders under the root, the card and the
     * CA of the stand-ins' folder.
     */
    public static Map<String, String> onStandIns(Path root, Path standIn) {
        Map<String, String> properties = Programs.trusting(standIn, Programs.folders("LPFR", root));
        // Read by a JVM only when it starts, so it takes effect for a started process but not for
        // this one.
        properties.put("java.security.properties", Path.of("stubs/standin/card/java.security").toAbsolutePath().toString());
        properties.put("javax.smartcardio.TerminalFactory.DefaultType", "StandIn");
        properties.put("standin.folder", standIn.toString());
        return properties;
    }

    /**
     * Starts it in this JVM (which read java.security at its start, so the card's provider is added
     * here); its context once the card asks for the PIN.
     */
    public static Context startInProcess(Path root, Path standIn) throws Exception {
        // Must come before the start so the card type "StandIn" named above can be found on the
        // first card read.
        Security.addProvider(new CardProvider());
        Programs.startInProcess(LpfrServer.class, onStandIns(root, standIn));
        // Only once the card has asked for the PIN is the context below ready to be returned.
        awaitState(URL, "PinRequired", null);
        return LpfrServer.lpfrServer.getLpfr().getContext();
    }

    public static JsonNode awaitState(String state, Process process) throws Exception {
        return awaitState(URL, state, process);
    }

    /**
     * Asks the internal status until it shows the state, for at most a minute; the last status.
     */
    public static JsonNode awaitState(String url, String state, Process process) throws Exception {
        // The deadline is set before the first wait, which may itself take the whole minute; the
        // state then gets no second look.
        long deadline = System.currentTimeMillis() + 60_000;
        JsonNode internal = MAPPER.readTree(Programs.awaitGet(url + "/api/internal/status", 200, 60_000, process));
        while (!internal.get("lpfrState").asText().equals(state) && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
            internal = MAPPER.readTree(Programs.awaitGet(url + "/api/internal/status", 200, 5000, process));
        }
        // On timeout this fails with the last state seen.
        assertEquals(state, internal.get("lpfrState").asText());
        return internal;
    }
}
