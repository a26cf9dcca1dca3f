package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * The /api/debug routes: info, migrations, files under the root, alerts, SQL, features, receipt
 * rendering.
 */
class DebugTest extends EsirMw {

    @Test
    void infoMigrationsAndSql() throws Exception {
        int version = EsirMw.ok("GET", "/api/debug/info", null).get("databaseVersion").asInt();
        assertTrue(version > 0);
        // HttpURLConnection refuses the PATCH method, so this request goes through java.net.http.
        HttpResponse<String> patch = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(EsirMw.URL + "/api/debug/migration"))
                .method("PATCH", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, patch.statusCode());
        // Migrating an up-to-date database leaves the version unchanged.
        assertEquals(version, EsirMw.MAPPER.readTree(patch.body()).get("currentVersion").asInt());

        // Adds a cashier row, so the query's numeric answer is at least 1.
        EsirMw.ok("POST", "/api/users", "{\"name\":\"Ana\",\"pin\":\"1234\"}");
        assertTrue(EsirMw.ok("POST", "/api/debug/sql/ui", "{\"query\":\"SELECT * FROM cashier\"}").asInt() >= 1);
        // An unknown table answers 500.
        assertEquals(500, EsirMw.call("POST", "/api/debug/sql/ui", "{\"query\":\"SELECT * FROM nema\"}").code);
    }

    /**
     * Files are listed, the root's with no path, read and removed under the root only.
     */
    @Test
    void files() throws Exception {
        // settings.json is found in the data folder although this class never writes it.
        JsonNode list = EsirMw.ok("GET", "/api/debug/fs/ls?path=data", null);
        assertTrue(list.toString().contains("settings.json"), list.toString());
        list = EsirMw.ok("GET", "/api/debug/fs/ls", null);
        assertTrue(list.toString().contains("\"name\":\"data\""), list.toString());
        assertTrue(EsirMw.call("GET", "/api/debug/fs/cat?path=data/settings.json", null).text().contains("webserverAddress"));
        // A path leading out of the root answers 404, like a missing file.
        assertEquals(404, EsirMw.call("GET", "/api/debug/fs/cat?path=../../etc/passwd", null).code);

        // Written straight to disk so rm has a file to remove.
        java.nio.file.Files.writeString(root.resolve("temp").resolve("x.txt"), "x");
        EsirMw.ok("GET", "/api/debug/fs/rm?path=temp/x.txt", null);
        // The first rm removed the file, so the second answers 404.
        assertEquals(404, EsirMw.call("GET", "/api/debug/fs/rm?path=temp/x.txt", null).code);
    }

    @Test
    void alerts() throws Exception {
        EsirMw.ok("POST", "/api/debug/alerts", "{\"type\":\"OutOfPaper\",\"severity\":\"Warning\"}");
        EsirMw.ok("POST", "/api/debug/alerts", "{\"type\":\"StorageFull\",\"severity\":\"Critical\"}");
        JsonNode alerts = EsirMw.ok("GET", "/api/debug/alerts", null);
        // Each severity has its own list.
        assertEquals("[\"OutOfPaper\"]", alerts.get("warnings").toString());
        assertEquals("[\"StorageFull\"]", alerts.get("criticals").toString());

        // The DELETE carries a body naming the alert to remove.
        EsirMw.ok("DELETE", "/api/debug/alerts", "{\"type\":\"OutOfPaper\",\"severity\":\"Warning\"}");
        assertEquals(0, EsirMw.ok("GET", "/api/debug/alerts", null).get("warnings").size());
    }

    /**
     * Forcing features narrows what the backend granted and grants nothing itself.
     */
    @Test
    void forcedFeaturesGrantNothing() throws Exception {
        // The backend granted neither feature here, so forcing both still leaves both off.
        EsirMw.ok("POST", "/api/debug/set-features", "[\"EFaktura\",\"Extra\"]");
        assertFalse(context.fisService.hasFeatureEFaktura());
        assertFalse(context.fisService.hasFeatureExtra());
    }

    /**
     * A signed invoice renders as a PNG slip and as a PDF, with the receipt texts of its
     * language, a slip PDF on pages of the paper size set; a request without an image format is
     * refused.
     */
    @Test
    void renderReceipt() throws Exception {
        String invoice = EsirMw.signedInvoice("ABCD1234-ABCD1234-7", 7, OffsetDateTime.now().toString(), "Kafa", "Ana", "250");
        String png = EsirMw.ok("POST", "/api/debug/render-receipt?imageFormat=Png&receiptLayout=Slip", invoice).asText();
        // ISO-8859-1 maps each byte to one char, so this checks the raw bytes: 0x89 followed by
        // PNG.
        assertTrue(new String(Base64.getDecoder().decode(png), StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));
        String pdf = EsirMw.ok("POST", "/api/debug/render-receipt?imageFormat=Pdf&receiptLayout=Invoice", invoice).asText();
        assertTrue(new String(Base64.getDecoder().decode(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // The paper size is in centimetres. At 72/2.54 pt per cm, 8 × 20 cm is 226.77 × 566.93 pt.
        EsirMw.ok("POST", "/api/settings", "{\"paperWidth\":8,\"paperHeight\":20}");
        String slip = EsirMw.ok("POST", "/api/debug/render-receipt?imageFormat=Pdf&receiptLayout=Slip", invoice).asText();
        String slipPdf = new String(Base64.getDecoder().decode(slip), StandardCharsets.ISO_8859_1);
        assertTrue(slipPdf.contains("/MediaBox[0 0 226.77 566.93]"), "8 x 20 cm in points");

        // Without imageFormat the answer is 500.
        assertEquals(500, EsirMw.call("POST", "/api/debug/render-receipt?receiptLayout=Slip", invoice).code);
    }
}
