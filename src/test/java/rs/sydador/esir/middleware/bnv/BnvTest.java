package rs.sydador.esir.middleware.bnv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import standin.devices.BnvStandIn;

/**
 * The middleware drives the bill validator through BnvRs232 and SSP, on the validator stand-in
 * linked at /dev/ttyEsirBnv.
 */
class BnvTest extends EsirMw {

    private static final String BNV_URL = URL + "/api/bnv/";

    static BnvStandIn bnv;

    @BeforeAll
    static void standIn() throws Exception {
        bnv = new BnvStandIn();
        // The link is opened before the settings point the middleware at the device.
        bnv.open("/dev/ttyEsirBnv");
        Programs.post(URL + "/api/settings", "{\"bnvDeviceName\":\"PTY Device\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        bnv.close();
    }

    /**
     * Each route sends its SSP command; poll shows what the unit did with the inserted notes: one
     * held and credited, one rejected by the host.
     */
    @Test
    void routesDriveTheValidator() throws Exception {
        get("reset");
        // After a reset, the unit reports the reset and that it is disabled.
        assertEquals("[SlaveReset, Disabled]", events(get("poll")));
        JsonNode info = get("info");
        assertEquals(8, info.get("channels").size());
        // Channel 4 carries the note of value 100 that is inserted below.
        assertEquals(100, info.get("channels").get("4").get("value").asInt());

        get("enable");
        bnv.insert(4);
        JsonNode read = get("poll");
        assertEquals("[ReadNote]", events(read));
        assertEquals(100, read.get(0).get("banknote").get("value").asInt());
        get("hold");
        JsonNode credited = get("poll");
        assertEquals("[NoteStacking, CreditNote, NoteStacked]", events(credited));
        // This value is the channel, 4, not the note's value of 100.
        assertEquals(4, credited.get(1).get("value").asInt());

        bnv.insert(2);
        assertEquals("[ReadNote]", events(get("poll")));
        get("reject");
        // The host's reject returns the note, and lastRejectReason then names the host.
        assertEquals("[NoteRejecting, NoteRejected]", events(get("poll")));
        assertEquals("RejectedByHost", get("lastRejectReason").asText());

        get("disable");
        assertEquals("[Disabled]", events(get("poll")));
    }

    /**
     * POST /api/bnv/wait allows only the channels asked for: a note of another channel is
     * rejected, the next allowed one is credited and answered. A reject with no note in escrow is
     * refused by the unit.
     */
    @Test
    void waitCreditsAnAllowedNote() throws Exception {
        // The channel 5 note comes first and is not among the allowed channels, so it must be
        // rejected before channel 3 is read.
        bnv.insert(5);
        bnv.insert(3);

        String[] answer = Programs.post(BNV_URL + "wait", "{\"timeout\":10000,\"pollInterval\":100,\"channels\":[1,2,3]}");

        assertEquals("200", answer[0]);
        // The channel 3 note, worth 50, is the one credited and answered.
        assertEquals(50, MAPPER.readTree(answer[1]).get("value").asInt());
        assertEquals("ChannelInhibited", get("lastRejectReason").asText());
        // Nothing is left in escrow after the credit, so the unit refuses the reject and the route
        // answers 500.
        Programs.awaitGet(BNV_URL + "reject", 500, 10_000, null);
    }

    private static JsonNode get(String route) throws Exception {
        String body = Programs.awaitGet(BNV_URL + route, 200, 10_000, null);
        // Routes such as reset, enable and hold answer with an empty body, which gives null here.
        return body.isEmpty() ? null : MAPPER.readTree(body);
    }

    private static String events(JsonNode poll) {
        // Returns the event names in the order polled, for example "[ReadNote]".
        return poll.findValuesAsText("event").toString();
    }
}
