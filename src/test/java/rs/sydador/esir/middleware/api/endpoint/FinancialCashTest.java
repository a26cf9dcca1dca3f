package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Cash deposits and withdrawals and the running summary with its reset.
 */
class FinancialCashTest extends EsirMw {

    @Test
    void cashAndSummary() throws Exception {
        context.storageService.persistInvoice(Utils.fromJson(EsirMw.signedInvoice("ABCD1234-ABCD1234-1", 1,
                OffsetDateTime.now().toString(), "Kafa", "Ana", "250"), InvoicePrintRequest.class));
        EsirMw.ok("POST", "/api/financial/deposit", "{\"cashier\":\"Ana\",\"amount\":1000}");
        EsirMw.ok("POST", "/api/financial/withdraw", "{\"cashier\":\"Ana\",\"amount\":300}");

        JsonNode summary = EsirMw.ok("GET", "/api/financial/summary", null);
        assertEquals(250, summary.get("total").asInt());
        assertEquals(950, summary.get("totalCash").asInt());
        assertEquals("Ana", summary.get("totalByCashier").get(0).get("name").asText());
        assertEquals("Kafa", summary.get("totalByArticle").get(0).get("articleName").asText());

        assertEquals(500, EsirMw.call("POST", "/api/financial/withdraw", "{\"cashier\":\"Ana\"}").code);

        EsirMw.ok("DELETE", "/api/financial/summary", null);
        summary = EsirMw.ok("GET", "/api/financial/summary", null);
        assertEquals(0, summary.get("total").asInt());
        assertEquals(950, summary.get("totalCash").asInt(), "a reset keeps the cash");
        assertEquals(0, summary.get("totalByArticle").size());

        // an unreadable summary is kept aside before the next invoice writes a new one over it
        Path summaryFile = Path.of(context.dataFolder, "financial", "summary");
        Files.writeString(summaryFile, "{\"total\":250,");
        context.storageService.persistInvoice(Utils.fromJson(EsirMw.signedInvoice("ABCD1234-ABCD1234-2", 2,
                OffsetDateTime.now().toString(), "Kafa", "Ana", "250"), InvoicePrintRequest.class));
        assertEquals("{\"total\":250,", Files.readString(Path.of(summaryFile + ".bad")));
    }
}
