package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.system.Theme;

/**
 * The documentation, the web UI and the favicon, for each brand the theme names.
 */
class StaticTest extends EsirMw {

    /**
     * A raw connection is used because the Content-Type header is needed, not only the body.
     */
    private static String contentType(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(EsirMw.URL + path).openConnection();
        assertEquals(200, connection.getResponseCode(), path);
        return connection.getContentType();
    }

    /**
     * The pages the tray's help item and the web UI open are served for every brand, and a
     * missing page or a disabled UI is not found.
     */
    @Test
    void docUiAndFaviconForEachBrand() throws Exception {
        // This check must come before the UI is enabled.
        assertEquals(404, EsirMw.call("GET", "/ui", null).code, "web UI disabled by default");
        EsirMw.ok("POST", "/api/settings", "{\"enableWebUi\":true}");
        byte[] lastIcon = null;
        for (Theme theme : Theme.values()) {
            // The theme is switched before any page is fetched, so every page below comes from
            // that brand.
            context.themeService.setTheme(theme);
            assertTrue(EsirMw.call("GET", "/doc/", null).text().contains("/api/settings"), theme.name());
            assertTrue(EsirMw.call("GET", "/doc/user/index.html", null).text().contains("ESIR"), theme.name());
            assertTrue(EsirMw.call("GET", "/ui", null).text().contains("/api/articles/search"), theme.name());
            assertEquals(200, EsirMw.call("GET", "/ui/index.html", null).code);
            assertEquals("image/vnd.microsoft.icon", contentType("/favicon.ico"));
            byte[] icon = EsirMw.call("GET", "/favicon.ico", null).body;
            // Every ICO file begins with a reserved zero word followed by type 1.
            assertArrayEquals(new byte[]{0, 0, 1, 0}, Arrays.copyOf(icon, 4), "an ICO file");
            // Each icon is compared only with the previous brand's, so two brands further apart
            // may still share one.
            assertTrue(lastIcon == null || !Arrays.equals(lastIcon, icon), "each brand its own icon");
            lastIcon = icon;
        }
        assertEquals(404, EsirMw.call("GET", "/doc/user/nema.html", null).code);
        // The UI is switched back off, so the default holds for other tests.
        EsirMw.ok("POST", "/api/settings", "{\"enableWebUi\":false}");
        assertEquals(404, EsirMw.call("GET", "/ui/index.html", null).code);
    }
}
