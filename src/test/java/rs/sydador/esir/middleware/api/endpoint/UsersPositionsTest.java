package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * Users (cashiers) and positions (tables).
 */
class UsersPositionsTest extends EsirMw {

    @Test
    void users() throws Exception {
        // Users are counted first, since users from other tests may already exist.
        int before = EsirMw.ok("GET", "/api/users", null).size();
        int ana = EsirMw.ok("POST", "/api/users", "{\"name\":\"Ana\",\"pin\":\"1234\"}").get("id").asInt();
        int marko = EsirMw.ok("POST", "/api/users", "{\"name\":\"Marko\",\"pin\":\"5678\",\"isAdmin\":true}").get("id").asInt();

        JsonNode found = EsirMw.ok("POST", "/api/users/search", "{\"filter\":{\"conditions\":[{\"property\":\"name\",\"op\":\"==\",\"value\":\"Marko\"}]}}");
        assertEquals(1, found.size());
        assertEquals(marko, found.get(0).get("id").asInt());

        // Only the properties listed in the query are changed.
        EsirMw.ok("POST", "/api/users/" + ana + "?properties=pin", "{\"pin\":\"4321\"}");
        assertEquals("4321", EsirMw.ok("GET", "/api/users/" + ana, null).get("pin").asText());

        EsirMw.ok("DELETE", "/api/users/" + marko, null);
        assertEquals(404, EsirMw.call("GET", "/api/users/" + marko, null).code);
        // A second delete of the same user also answers 404.
        assertEquals(404, EsirMw.call("DELETE", "/api/users/" + marko, null).code);
        // Two users were added and one deleted, so there is one more than before.
        assertEquals(before + 1, EsirMw.ok("GET", "/api/users", null).size());
    }

    /**
     * Positions are unique: a taken one is refused until it is freed.
     */
    @Test
    void positions() throws Exception {
        EsirMw.ok("POST", "/api/positions", "{\"position\":1,\"name\":\"Sto 1\"}");
        int second = EsirMw.ok("POST", "/api/positions", "{\"position\":2,\"name\":\"Sto 2\"}").get("id").asInt();
        // Position 1 is taken, so the request answers 409 whatever the name.
        assertEquals(409, EsirMw.call("POST", "/api/positions", "{\"position\":1,\"name\":\"Sto 1b\"}").code);

        EsirMw.ok("POST", "/api/positions/" + second + "?properties=invoice", "{\"invoice\":\"{}\"}");
        assertEquals("{}", EsirMw.ok("GET", "/api/positions/" + second, null).get("invoice").asText());

        // This deletes by position number, not by id, and frees number 1.
        EsirMw.ok("DELETE", "/api/positions?position=1", null);
        EsirMw.ok("POST", "/api/positions", "{\"position\":1,\"name\":\"Sto 1b\"}");
        // This count assumes no positions existed before this test.
        assertEquals(2, EsirMw.ok("GET", "/api/positions", null).size());
        assertEquals(404, EsirMw.call("GET", "/api/positions/999", null).code);
    }
}
