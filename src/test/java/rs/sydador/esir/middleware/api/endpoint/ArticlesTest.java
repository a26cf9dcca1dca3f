package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * Articles: create, search, update, delete on a started middleware.
 */
class ArticlesTest extends EsirMw {

    @Test
    void crudAndSearch() throws Exception {
        String kafa = EsirMw.ok("POST", "/api/articles", "{\"name\":\"Kafa\",\"articleId\":1,\"price\":120,\"taxGroups\":\"Ђ\"}").get("uuid").asText();
        String sok = EsirMw.ok("POST", "/api/articles", "{\"name\":\"Sok\",\"gtin\":\"8600001\",\"price\":150,\"taxGroups\":\"Ђ\"}").get("uuid").asText();
        // Only Kafa has an articleId (1); Sok has a gtin instead. The next id is 2.
        assertEquals(2, EsirMw.ok("GET", "/api/articles/nextId", null).asInt());

        // With ~, the % signs are wildcards: %af% matches Kafa but not Sok.
        JsonNode found = EsirMw.ok("POST", "/api/articles/search",
                "{\"filter\":{\"conditions\":[{\"property\":\"name\",\"op\":\"~\",\"value\":\"%af%\"}]}}");
        assertEquals(1, found.size());
        assertEquals(kafa, found.get(0).get("uuid").asText());

        // Only price is listed in properties, so the name in the body is ignored.
        EsirMw.ok("POST", "/api/articles/" + kafa + "?properties=price", "{\"price\":130,\"name\":\"ignored\"}");
        JsonNode updated = EsirMw.ok("GET", "/api/articles/" + kafa, null);
        assertEquals(130, updated.get("price").asInt());
        assertEquals("Kafa", updated.get("name").asText());

        EsirMw.ok("DELETE", "/api/articles/" + sok, null);
        assertEquals(404, EsirMw.call("GET", "/api/articles/" + sok, null).code);
        // An empty search body lists every article; one is left.
        assertEquals(1, EsirMw.ok("POST", "/api/articles/search", "{}").size());
    }

    /**
     * An article with neither code nor barcode is refused; unknown articles are not found.
     */
    @Test
    void mistakesAreRefused() throws Exception {
        // Neither articleId nor gtin is given, so the answer is 400.
        assertEquals(400, EsirMw.call("POST", "/api/articles", "{\"name\":\"Bez šifre\"}").code);
        assertEquals(404, EsirMw.call("DELETE", "/api/articles/nema", null).code);
        assertEquals(404, EsirMw.call("POST", "/api/articles/nema?properties=price", "{\"price\":1}").code);
    }
}
