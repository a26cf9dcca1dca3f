package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.PrinterImage;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Financial reports over invoices stored around 1 and 12 December, on a host whose zone is UTC
 * (not the Belgrade zone the LPFR writes its times in).
 */
class FinancialReportsTest {

    private static final String[] LANGUAGES = {"sr-Cyrl-RS", "sr-Latn-RS", "en-US", "ru-RU", "zh-CN"};

    @TempDir
    static Path root;

    @BeforeAll
    static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Context context = EsirMw.start(root);
        String[][] invoices = {
                {"2024-11-30T23:30:00Z", "Čaj", "Ana", "100"},
                {"2024-12-01T00:30:00Z", "Kafa", "Ana", "200"},
                {"2024-12-12T23:30:00Z", "Sok", "Đorđe", "300"},
                {"2024-12-13T00:30:00Z", "Voda", "Đorđe", "400"}};
        for (int i = 0; i < invoices.length; i++) {
            String[] invoice = invoices[i];
            context.storageService.persistInvoice(Utils.fromJson(EsirMw.signedInvoice("ABCD1234-ABCD1234-" + (i + 1), i + 1,
                    invoice[0], invoice[1], invoice[2], invoice[3]), InvoicePrintRequest.class));
        }
    }

    private static String report(String type, String language, String format) throws Exception {
        JsonNode answer = EsirMw.ok("POST", "/api/financial/report/" + type, "{\"language\":\"" + language + "\",\"format\":\""
                + format + "\",\"fromDate\":\"2024-12-01\",\"toDate\":\"2024-12-12\",\"cashier\":null}");
        switch (format) {
            case "png":
                return new String(Base64.getDecoder().decode(answer.get("reportImagePngBase64").asText()), StandardCharsets.ISO_8859_1);
            case "xlsx":
                return new String(Base64.getDecoder().decode(answer.get("reportXlsxBase64").asText()), StandardCharsets.ISO_8859_1);
            default:
                return answer.get("reportCsv").asText();
        }
    }

    /**
     * A period given as plain dates covers exactly those days in the host's zone: the invoices
     * of 1 and 12 December count, those of 30 November and 13 December do not.
     */
    @Test
    void periodCoversItsDaysOnAnyHost() throws Exception {
        String csv = report("summary", "en-US", "csv");

        assertTrue(csv.contains("For period,01.12 - 12.12.2024"), csv);
        assertTrue(csv.contains("Total amount,500"), csv);
        String articles = report("summaryByArticles", "en-US", "csv");
        assertTrue(articles.contains("Kafa") && articles.contains("Sok"), articles);
        assertTrue(!articles.contains("Čaj") && !articles.contains("Voda"), articles);
    }

    /**
     * The summary report reads its tax and payment headings in every language the settings
     * offer.
     */
    @Test
    void summaryInEveryLanguage() throws Exception {
        for (String language : LANGUAGES) {
            for (String format : new String[]{"png", "xlsx", "csv"}) {
                assertTrue(report("summary", language, format).length() > 100, language + " " + format);
            }
        }
        assertTrue(report("summary", "sr-Cyrl-RS", "csv").contains("Износ пореза по стопама"));
    }

    /**
     * Each report type in each format it offers: a PNG image, an xlsx workbook, CSV text with
     * the period's articles and cashiers; transactions come as xlsx and CSV only.
     */
    @Test
    void eachReportInEachFormat() throws Exception {
        for (String type : new String[]{"summary", "summaryByTax", "summaryByArticles", "summaryByCashiers"}) {
            assertTrue(report(type, "sr-Latn-RS", "png").startsWith("\u0089PNG"), type);
            assertTrue(report(type, "sr-Latn-RS", "xlsx").startsWith("PK"), type);
        }
        assertTrue(report("summaryByTax", "sr-Latn-RS", "csv").contains("20"));
        assertTrue(report("summaryByCashiers", "sr-Latn-RS", "csv").contains("Đorđe"));
        assertTrue(report("transactions", "sr-Latn-RS", "xlsx").startsWith("PK"));
        String transactions = report("transactions", "sr-Latn-RS", "csv");
        assertTrue(transactions.contains("ABCD1234-ABCD1234-2") && transactions.contains("ABCD1234-ABCD1234-3"), transactions);
        assertTrue(!transactions.contains("ABCD1234-ABCD1234-1,") && !transactions.contains("ABCD1234-ABCD1234-4"), transactions);

        EsirMw.Answer noPng = EsirMw.call("POST", "/api/financial/report/transactions",
                "{\"language\":\"en-US\",\"format\":\"png\",\"fromDate\":\"2024-12-01\"}");
        assertEquals(500, noPng.code);
    }

    /**
     * The font the receipt renderer loads draws Serbian Latin and Cyrillic.
     */
    @Test
    void printerFontHasSerbianGlyphs() throws Exception {
        try (InputStream is = PrinterImage.class.getResourceAsStream("/printer_font.ttf")) {
            Font font = Font.createFont(Font.TRUETYPE_FONT, is);
            assertEquals(-1, font.canDisplayUpTo("Ђорђе Љубић ЏЊ Šđčćž"));
        }
    }
}
