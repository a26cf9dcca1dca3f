package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * Article categories: a tree of categories, search, rename, delete.
 */
class ArticlesCategoriesTest extends EsirMw {

    @Test
    void crudAndSearch() throws Exception {
        // The parent is created first, because the child needs its uuid.
        String drinks = EsirMw.ok("POST", "/api/articles/categories", "{\"categoryName\":\"Pića\",\"position\":1,\"color\":\"FF0000\"}").get("uuid").asText();
        String juices = EsirMw.ok("POST", "/api/articles/categories",
                "{\"categoryName\":\"Sokovi\",\"position\":2,\"color\":\"00FF00\",\"parentUuid\":\"" + drinks + "\"}").get("uuid").asText();
        EsirMw.ok("POST", "/api/articles", "{\"name\":\"Sok\",\"articleId\":1,\"price\":150,\"taxGroups\":\"Ђ\",\"categoryUuid\":\"" + juices + "\"}");
        // The listing is flat: parent and child both count.
        assertEquals(2, EsirMw.ok("GET", "/api/articles/categories", null).size());

        // Filtering on parentUuid finds only the child, not the parent itself.
        JsonNode found = EsirMw.ok("POST", "/api/articles/categories/search",
                "{\"filter\":{\"conditions\":[{\"property\":\"parentUuid\",\"op\":\"==\",\"value\":\"" + drinks + "\"}]}}");
        assertEquals(1, found.size());
        assertEquals("Sokovi", found.get(0).get("categoryName").asText());

        // Only the fields named in properties are updated.
        EsirMw.ok("POST", "/api/articles/categories/" + juices + "?properties=categoryName", "{\"categoryName\":\"Voćni sokovi\"}");
        assertEquals("Voćni sokovi", EsirMw.ok("GET", "/api/articles/categories/" + juices, null).get("categoryName").asText());

        EsirMw.ok("DELETE", "/api/articles/categories/" + juices, null);
        assertEquals(404, EsirMw.call("GET", "/api/articles/categories/" + juices, null).code);
        // After the child is deleted, only the parent remains.
        assertEquals(1, EsirMw.ok("GET", "/api/articles/categories", null).size());
    }

    /**
     * A category without its mandatory position and colour, or under a parent that does not
     * exist, is refused.
     */
    @Test
    void mistakesAreRefused() throws Exception {
        EsirMw.Answer noColour = EsirMw.call("POST", "/api/articles/categories", "{\"categoryName\":\"Hrana\",\"position\":3}");
        // A missing colour answers 500, and the body names the field.
        assertEquals(500, noColour.code);
        assertTrue(noColour.text().contains("color"), noColour.text());
        EsirMw.Answer noParent = EsirMw.call("POST", "/api/articles/categories",
                "{\"categoryName\":\"Hrana\",\"position\":3,\"color\":\"0000FF\",\"parentUuid\":\"nema\"}");
        // Any status of 400 or above is accepted for an unknown parent.
        assertTrue(noParent.code >= 400, noParent.text());
        assertEquals(404, EsirMw.call("GET", "/api/articles/categories/nema", null).code);
    }
}
