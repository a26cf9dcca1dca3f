package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * Clients: create, search, update, delete.
 */
class ClientsTest extends EsirMw {

    @Test
    void crudAndSearch() throws Exception {
        String prvi = EsirMw.ok("POST", "/api/clients", "{\"clientName\":\"Prvi d.o.o.\",\"city\":\"Beograd\",\"identificationNumber\":\"100000001\"}").get("uuid").asText();
        // Accepted without an identificationNumber.
        String drugi = EsirMw.ok("POST", "/api/clients", "{\"clientName\":\"Drugi d.o.o.\",\"city\":\"Niš\"}").get("uuid").asText();

        JsonNode found = EsirMw.ok("POST", "/api/clients/search",
                "{\"filter\":{\"conditions\":[{\"property\":\"city\",\"op\":\"==\",\"value\":\"Niš\"}]}}");
        assertEquals(1, found.size());
        assertEquals(drugi, found.get(0).get("uuid").asText());

        // Only email changes; the other fields stay.
        EsirMw.ok("POST", "/api/clients/" + prvi + "?properties=email", "{\"email\":\"prvi@example.invalid\"}");
        assertEquals("prvi@example.invalid", EsirMw.ok("GET", "/api/clients/" + prvi, null).get("email").asText());

        EsirMw.ok("DELETE", "/api/clients/" + drugi, null);
        assertEquals(404, EsirMw.call("GET", "/api/clients/" + drugi, null).code);
        // Updating a deleted client answers 404, like reading it.
        assertEquals(404, EsirMw.call("POST", "/api/clients/" + drugi + "?properties=email", "{\"email\":\"x\"}").code);
        // An empty search lists all clients; one is left.
        assertEquals(1, EsirMw.ok("POST", "/api/clients/search", "{}").size());
    }
}
