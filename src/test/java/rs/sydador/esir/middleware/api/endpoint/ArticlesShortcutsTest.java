package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * Article shortcuts on the POS screen: one article per position.
 */
class ArticlesShortcutsTest extends EsirMw {

    static String kafa;
    static String sok;

    /**
     * Runs after EsirMw's startInRoot, so the middleware is already answering.
     */
    @BeforeAll
    static void articles() throws Exception {
        kafa = EsirMw.ok("POST", "/api/articles", "{\"name\":\"Kafa\",\"articleId\":1,\"price\":120,\"taxGroups\":\"Ђ\"}").get("uuid").asText();
        sok = EsirMw.ok("POST", "/api/articles", "{\"name\":\"Sok\",\"articleId\":2,\"price\":150,\"taxGroups\":\"Ђ\"}").get("uuid").asText();
    }

    /**
     * Shortcuts list with their articles; a taken position is refused; a shortcut is pointed at
     * another article; a position is freed.
     */
    @Test
    void positionsOfArticles() throws Exception {
        EsirMw.ok("POST", "/api/articles/shortcuts", "{\"position\":1,\"articleUuid\":\"" + kafa + "\"}");
        int second = EsirMw.ok("POST", "/api/articles/shortcuts", "{\"position\":2,\"articleUuid\":\"" + sok + "\",\"color\":\"00FF00\"}").get("id").asInt();

        JsonNode shortcuts = EsirMw.ok("GET", "/api/articles/shortcuts", null);
        assertEquals(2, shortcuts.size());
        // The list is expected in position order: Kafa at 1, Sok at 2.
        assertEquals("Kafa", shortcuts.get(0).get("article").get("name").asText());
        assertEquals("Sok", shortcuts.get(1).get("name").asText());

        // Position 1 is already taken, so a second shortcut there gets 409.
        assertEquals(409, EsirMw.call("POST", "/api/articles/shortcuts", "{\"position\":1,\"articleUuid\":\"" + sok + "\"}").code);

        EsirMw.ok("POST", "/api/articles/shortcuts/" + second + "?properties=quantity", "{\"quantity\":2}");
        assertEquals(2, EsirMw.ok("GET", "/api/articles/shortcuts", null).get(1).get("quantity").asInt());
        // Both fields are named, so both change; the shortcut stays at position 2.
        EsirMw.ok("POST", "/api/articles/shortcuts/" + second + "?properties=articleUuid,quantity", "{\"articleUuid\":\"" + kafa + "\",\"quantity\":3}");
        JsonNode moved = EsirMw.ok("GET", "/api/articles/shortcuts", null).get(1);
        assertEquals("Kafa 3", moved.get("article").get("name").asText() + " " + moved.get("quantity").asInt());

        // Deletes by position rather than by id.
        EsirMw.ok("DELETE", "/api/articles/shortcuts?position=1", null);
        shortcuts = EsirMw.ok("GET", "/api/articles/shortcuts", null);
        assertEquals(1, shortcuts.size());
        assertEquals(2, shortcuts.get(0).get("position").asInt());
        // An id that does not exist answers 404.
        assertEquals(404, EsirMw.call("DELETE", "/api/articles/shortcuts/999", null).code);
    }
}
