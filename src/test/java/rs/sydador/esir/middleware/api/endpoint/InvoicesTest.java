package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.model.pos.ErrorResponse;
import rs.sydador.esir.middleware.model.pos.ErrorWithInvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceAdvancePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceFinalPrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.SkiDataInvoiceRequest;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.server.EsirMwServer;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;
import standin.taxcore.TaxCoreServer;

/**
 * Fiscal invoices signed through the middleware's VPFR path by the TaxCore stand-in's VSDC. The
 * middleware runs in this JVM as its start command runs it, VPFR set through POST /api/settings.
 * The backend grants no licence, so the invoices start behind Invoices.checkPreconditions: the
 * work that follows it is called by reflection.
 */
class InvoicesTest {

    private static final String BASE_URL = "http://127.0.0.1:3566";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static TaxCoreServer taxCore;
    static Invoices invoices;

    @BeforeAll
    static void start() throws Exception {
        Path standIn = root.resolve("standin");
        taxCore = TaxCoreServer.start(standIn, 0);
        Programs.startInProcess(EsirMwServer.class, Map.of(
                "ESIR_ROOT", root.toString(),
                "ESIR_DATA", root.resolve("data").toString(),
                "ESIR_LOGS", root.resolve("log").toString(),
                "ESIR_TEMP", root.resolve("temp").toString(),
                "javax.net.ssl.trustStore", standIn.resolve("ca/truststore.p12").toString(),
                "javax.net.ssl.trustStorePassword", "changeit"));
        Programs.awaitGet(BASE_URL + "/api/settings", 200, 60_000, null);
        JsonNode vsdc = MAPPER.readTree(standIn.resolve("taxcore/vsdc.json").toFile());
        String[] answer = Programs.post(BASE_URL + "/api/settings", MAPPER.createObjectNode()
                .put("vpfrEnabled", true)
                .put("vpfrClientCertificateBase64", Base64.getEncoder().encodeToString(
                        Files.readAllBytes(standIn.resolve("ca/vsdc-client.p12"))))
                .put("vpfrClientCertificatePassword", "changeit")
                .put("vpfrPac", vsdc.get("pac").asText())
                .put("syncReceipts", true)
                .put("printerName", "USB: Receipts").put("ignorePrintingErrors", true).toString());
        assertEquals("200", answer[0], answer[1]);
        invoices = new Invoices();
        invoices.context = EsirMwServer.esirMwServer.getEsirMw().getContext();
    }

    @AfterAll
    static void stop() {
        taxCore.stop();
    }

    /**
     * Calls a private method of Invoices: the work that follows the licence check.
     */
    static Object behindCheck(String name, Object... args) throws Exception {
        for (Method method : Invoices.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && Modifier.isPrivate(method.getModifiers())) {
                method.setAccessible(true);
                try {
                    return method.invoke(invoices, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static InvoicePrintRequest request(String json) {
        return Utils.fromJson(json, InvoicePrintRequest.class);
    }

    /**
     * A sale of two items (20% and 10%, one an article in stock) paid by card and cash with
     * change: the stand-in signs it from what the middleware sends, the middleware stores it,
     * prints it to the settings' printer, renders it, books it and queues it for sync, and answers
     * the stand-in's invoice number and signature.
     */
    @Test
    void normalSale() throws Exception {
        Context context = invoices.context;
        String article = MAPPER.readTree(Programs.post(BASE_URL + "/api/articles", """
                {"articleId": 101, "name": "Hleb", "price": 60, "qty": 10, "taxGroups": "[\\"Ђ\\"]"}""")[1])
                .get("uuid").asText();
        BigDecimal totalBefore = context.storageService.retrieveSummary().total;
        InvoicePrintRequest sale = request("""
                {"renderReceiptImage": true, "invoiceRequest": {"invoiceType": "Normal", "transactionType": "Sale",
                 "cashier": "Ana", "payment": [{"amount": 100, "paymentType": "Card"}, {"amount": 200, "paymentType": "Cash"}],
                 "items": [{"name": "Hleb", "quantity": 2, "unitPrice": 60, "totalAmount": 120, "labels": ["Ђ"], "articleUuid": "%s"},
                           {"name": "Mleko", "quantity": 1, "unitPrice": 110, "totalAmount": 110, "labels": ["Е"]}]}}"""
                .formatted(article));

        behindCheck("createWithCopy", sale, null);

        InvoiceResponse response = sale.invoiceResponse;
        JsonNode kept = signed(response.invoiceNumber);
        assertEquals(kept.at("/response/signature").asText(), response.signature);
        assertEquals("ПП", response.invoiceCounterExtension);
        assertEquals(0, new BigDecimal("230").compareTo(response.totalAmount));
        assertEquals("20.0000 10.0000", response.taxItems.get(0).amount + " " + response.taxItems.get(1).amount);
        assertEquals("[{\"amount\":130,\"paymentType\":\"Cash\"},{\"amount\":100,\"paymentType\":\"Card\"}]",
                kept.at("/request/payment").toString(), "the change comes off the cash");
        assertEquals(response.invoiceNumber, context.storageService.retrieveInvoice(response.invoiceNumber).invoiceResponse.invoiceNumber);
        assertTrue(new String(Base64.getDecoder().decode(response.invoiceImagePngBase64), StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));
        assertEquals(0, totalBefore.add(new BigDecimal("230")).compareTo(context.storageService.retrieveSummary().total));
        assertEquals(0, new BigDecimal("8").compareTo(context.uiDb.getArticleByUuid(article).qty));
        long deadline = System.currentTimeMillis() + 10_000;
        while (context.syncDb.getFromSyncQueue(100).stream().noneMatch(entry -> entry.name.endsWith(response.invoiceNumber))) {
            assertTrue(System.currentTimeMillis() < deadline, "queued for sync");
            Thread.sleep(100);
        }
    }

    /**
     * The refund of a sale refers to it; a copy, a training and a proforma invoice each take
     * their own counter; only the refund changes the books.
     */
    @Test
    void refundCopyTrainingAndProforma() throws Exception {
        InvoicePrintRequest sale = sign("Normal", "Sale", 50, null);
        BigDecimal totalBefore = invoices.context.storageService.retrieveSummary().total;

        InvoicePrintRequest refund = sign("Normal", "Refund", 50, sale.invoiceResponse);
        behindCheck("createCopyInvoice", sale, null);
        InvoicePrintRequest training = sign("Training", "Sale", 50, null);
        InvoicePrintRequest proforma = sign("Proforma", "Sale", 50, null);

        assertEquals(sale.invoiceResponse.invoiceNumber, signed(refund.invoiceResponse.invoiceNumber).at("/request/referentDocumentNumber").asText());
        assertEquals("ПР ОП РП", refund.invoiceResponse.invoiceCounterExtension + " "
                + training.invoiceResponse.invoiceCounterExtension + " " + proforma.invoiceResponse.invoiceCounterExtension);
        String copies = Programs.post(BASE_URL + "/api/invoices/search", MAPPER.createObjectNode()
                .put("fromDate", "2000-01-01").put("toDate", "2100-01-01").set("invoiceTypes", MAPPER.createArrayNode().add("Copy"))
                .toString())[1];
        String copy = copies.split(",")[0];
        assertEquals(sale.invoiceResponse.invoiceNumber, signed(copy).at("/request/referentDocumentNumber").asText());
        assertEquals(0, totalBefore.subtract(new BigDecimal("50")).compareTo(invoices.context.storageService.retrieveSummary().total));
    }

    /**
     * Two advances (the second through the /api/invoices/advance step) and the final invoice:
     * the advances are refunded and the whole sale is issued with them counted as paid. A final
     * invoice for an invoice that is no advance is refused before anything is signed.
     */
    @Test
    void advancesAndFinal() throws Exception {
        InvoicePrintRequest advance = request("""
                {"print": false, "advancePayment": [{"label": "Ђ", "amount": 300}],
                 "invoiceRequest": {"invoiceType": "Advance", "transactionType": "Sale", "payment": [{"amount": 300, "paymentType": "Cash"}],
                 "items": [{"name": "Sto", "quantity": 1, "unitPrice": 1000, "totalAmount": 1000, "labels": ["Ђ"]}]}}""");
        behindCheck("createWithCopy", advance, null);
        InvoiceAdvancePrintRequest next = Utils.fromJson("""
                {"advanceLastInvoiceNumber": "%s", "print": false, "payment": [{"amount": 200, "paymentType": "Card"}],
                 "advancePayment": [{"label": "Ђ", "amount": 200}]}""".formatted(advance.invoiceResponse.invoiceNumber),
                InvoiceAdvancePrintRequest.class);
        InvoicePrintRequest second = (InvoicePrintRequest) behindCheck("advanceInvoicePrintRequest", next);
        behindCheck("createWithCopy", second, null);
        String secondNumber = second.invoiceResponse.invoiceNumber;
        assertEquals(0, new BigDecimal("500").compareTo(invoices.context.storageService.getAmountToBePaid(secondNumber).totalPaid));

        InvoiceFinalPrintRequest last = Utils.fromJson("""
                {"advanceLastInvoiceNumber": "%s", "print": false, "payment": [{"amount": 500, "paymentType": "Cash"}]}"""
                .formatted(secondNumber), InvoiceFinalPrintRequest.class);
        InvoiceResponse finalSale = (InvoiceResponse) ((Response) behindCheck("createFinal", last,
                invoices.context.storageService.retrieveInvoice(secondNumber), null)).getEntity();

        JsonNode finalRequest = signed(finalSale.invoiceNumber).get("request");
        JsonNode refund = signed(finalRequest.get("referentDocumentNumber").asText());
        assertEquals("ПП АР " + secondNumber, finalSale.invoiceCounterExtension + " "
                + refund.at("/response/invoiceCounterExtension").asText() + " " + refund.at("/request/referentDocumentNumber").asText());
        assertEquals(0, new BigDecimal("1000").compareTo(finalSale.totalAmount));
        assertEquals(0, new BigDecimal("500").compareTo(refund.at("/response/totalAmount").decimalValue()));
        assertEquals("Cash 500", finalRequest.at("/payment/0/paymentType").asText() + " "
                + finalRequest.at("/payment/0/amount").decimalValue().stripTrailingZeros().toPlainString(), "the advances count as paid");

        int counter = MAPPER.readTree(root.resolve("standin/taxcore/vsdc.json").toFile()).get("totalCounter").asInt();
        InvoicePrintRequest notAdvance = invoices.context.storageService.retrieveInvoice(finalSale.invoiceNumber);
        assertThrows(NotFoundException.class, () -> behindCheck("createFinal", last, notAdvance, null));
        assertEquals(counter, MAPPER.readTree(root.resolve("standin/taxcore/vsdc.json").toFile()).get("totalCounter").asInt());
    }

    /**
     * The LPFR-API and SkiData variants: the SkiData percentage label becomes the tax label, and
     * a retry with the same referenceId gets the first answer instead of a second invoice. An
     * invoice with an e-mail address is signed and stored even though the backend (not set here)
     * cannot mail it: the error carries the invoice.
     */
    @Test
    void lpfrApiSkiDataAndEmail() throws Exception {
        InvoiceResponse lpfr = (InvoiceResponse) ((Response) behindCheck("createLpfr", Utils.fromJson("""
                {"invoiceType": "Normal", "transactionType": "Sale", "payment": [{"amount": 40, "paymentType": "Cash"}],
                 "items": [{"name": "Sok", "quantity": 1, "unitPrice": 40, "totalAmount": 40, "labels": ["Ђ"]}]}""",
                InvoiceRequest.class), null)).getEntity();
        assertEquals(lpfr.signature, signed(lpfr.invoiceNumber).at("/response/signature").asText());

        String skiData = """
                {"referenceId": "ski-1", "invoiceType": "Normal", "transactionType": "Sale", "payment": [{"amount": 30, "paymentType": "Cash"}],
                 "items": [{"name": "Karta", "quantity": 1, "unitPrice": 30, "totalAmount": 30, "labels": ["20%"]}]}""";
        assertEquals("500", Programs.post(BASE_URL + "/api/v3/skidata/invoices", skiData)[0], "refused by the licence check");
        InvoiceResponse ski = (InvoiceResponse) ((Response) behindCheck("createSkiData",
                Utils.fromJson(skiData, SkiDataInvoiceRequest.class), null)).getEntity();
        assertEquals("Ђ 5.0000 Success", ski.taxItems.get(0).label + " " + ski.taxItems.get(0).amount + " " + ski.messages);
        String[] retry = Programs.post(BASE_URL + "/api/v3/skidata/invoices", skiData);
        assertEquals("200 " + ski.invoiceNumber, retry[0] + " " + MAPPER.readTree(retry[1]).get("invoiceNumber").asText());

        InvoicePrintRequest mailed = request("""
                {"print": false, "email": "kupac@localhost", "invoiceRequest": {"invoiceType": "Normal", "transactionType": "Sale",
                 "payment": [{"amount": 20, "paymentType": "Cash"}],
                 "items": [{"name": "Voda", "quantity": 1, "unitPrice": 20, "totalAmount": 20, "labels": ["Ђ"]}]}}""");
        WebApplicationException error = assertThrows(WebApplicationException.class, () -> behindCheck("createWithCopy", mailed, null));
        ErrorWithInvoiceResponse entity = (ErrorWithInvoiceResponse) error.getResponse().getEntity();
        assertEquals(StatusCode.ERROR_EMAIL, entity.statusCode);
        assertNotNull(invoices.context.storageService.retrieveInvoice(entity.invoiceResponse.invoiceNumber));
    }

    /**
     * The lookups through HTTP: by date, by id in each image format, advance, last, by request id
     * (asked of the stand-in), and the status routes the stand-in answers. An unknown id is
     * refused.
     */
    @Test
    void lookups() throws Exception {
        InvoicePrintRequest sale = request("""
                {"print": false, "invoiceRequest": {"invoiceType": "Normal", "transactionType": "Sale", "payment": [{"amount": 10, "paymentType": "Cash"}],
                 "items": [{"name": "Guma", "quantity": 1, "unitPrice": 10, "totalAmount": 10, "labels": ["Ђ"]}]}}""");
        behindCheck("createWithCopy", sale, "look1");
        String number = sale.invoiceResponse.invoiceNumber;

        String day = new SimpleDateFormat("yyyyMMdd").format(sale.invoiceResponse.sdcDateTime);
        assertTrue(Programs.awaitGet(BASE_URL + "/api/invoices?date=" + day, 200, 5000, null).startsWith(number + ",Normal,Sale,"));
        String png = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/invoices/" + number, 200, 5000, null)).get("receiptImageBase64").asText();
        String pdf = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/invoices/" + number + "?imageFormat=Pdf", 200, 5000, null)).get("receiptImageBase64").asText();
        String html = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/invoices/" + number + "?imageFormat=Html", 200, 5000, null)).get("receiptImageBase64").asText();
        assertEquals("\u0089PNG %PDF", new String(Base64.getDecoder().decode(png), StandardCharsets.ISO_8859_1).substring(0, 4) + " "
                + new String(Base64.getDecoder().decode(pdf), StandardCharsets.ISO_8859_1).substring(0, 4));
        assertTrue(html.contains(number), html);
        assertEquals(number, MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/invoices/last", 200, 5000, null)).at("/invoiceResponse/invoiceNumber").asText());
        assertEquals(sale.invoiceResponse.signature, MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/invoices/request/look1", 200, 5000, null)).get("signature").asText());

        InvoicePrintRequest advance = request("""
                {"print": false, "advancePayment": [{"label": "Е", "amount": 55}],
                 "invoiceRequest": {"invoiceType": "Advance", "transactionType": "Sale", "payment": [{"amount": 55, "paymentType": "Cash"}],
                 "items": [{"name": "Ormar", "quantity": 1, "unitPrice": 550, "totalAmount": 550, "labels": ["Е"]}]}}""");
        behindCheck("createWithCopy", advance, null);
        JsonNode advanceLookup = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/invoices/advance/" + advance.invoiceResponse.invoiceNumber, 200, 5000, null));
        assertEquals(0, new BigDecimal("55").compareTo(advanceLookup.get("advancePaidTotalAmount").decimalValue()));
        assertEquals(0, new BigDecimal("495").compareTo(advanceLookup.get("advanceRemainingAmount").decimalValue()));

        assertEquals(taxCore.url(), MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/status", 200, 5000, null)).get("taxCoreApi").asText());
        Programs.awaitGet(BASE_URL + "/api/attention", 200, 5000, null);
        assertEquals("Stand-in", MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/environment-parameters", 200, 5000, null)).get("environmentName").asText());
        Programs.awaitGet(BASE_URL + "/api/invoices/NO-SUCH-1", 500, 5000, null);
    }

    /**
     * An invoice the stand-in refuses (an unknown tax label) comes back with the stand-in's status
     * and body, and payments below the total are refused before it is asked: neither is stored.
     */
    @Test
    void refusedInvoicesAreNotStored() throws Exception {
        int counter = MAPPER.readTree(root.resolve("standin/taxcore/vsdc.json").toFile()).get("totalCounter").asInt();
        InvoicePrintRequest unknownLabel = request("""
                {"print": false, "invoiceRequest": {"invoiceType": "Normal", "transactionType": "Sale", "payment": [{"amount": 10, "paymentType": "Cash"}],
                 "items": [{"name": "X", "quantity": 1, "unitPrice": 10, "totalAmount": 10, "labels": ["Q"]}]}}""");
        WebApplicationException refused = assertThrows(WebApplicationException.class, () -> behindCheck("createWithCopy", unknownLabel, null));
        assertEquals(400, refused.getResponse().getStatus());
        assertTrue(refused.getResponse().getEntity().toString().contains("2310"));

        InvoicePrintRequest underpaid = request("""
                {"print": false, "invoiceRequest": {"invoiceType": "Normal", "transactionType": "Sale", "payment": [{"amount": 5, "paymentType": "Cash"}],
                 "items": [{"name": "X", "quantity": 1, "unitPrice": 10, "totalAmount": 10, "labels": ["Ђ"]}]}}""");
        WebApplicationException invalid = assertThrows(WebApplicationException.class, () -> behindCheck("createWithCopy", underpaid, null));
        assertEquals("Invalid total payment amounts", ((ErrorResponse) invalid.getResponse().getEntity()).message);
        assertEquals(counter, MAPPER.readTree(root.resolve("standin/taxcore/vsdc.json").toFile()).get("totalCounter").asInt());
    }

    /**
     * Signs one invoice of a single 20% item paid in cash; a refund or copy refers to the given
     * invoice.
     */
    private static InvoicePrintRequest sign(String invoiceType, String transactionType, int amount, InvoiceResponse referent) throws Exception {
        InvoicePrintRequest invoice = request("""
                {"print": false, "invoiceRequest": {"invoiceType": "%s", "transactionType": "%s", "payment": [{"amount": %d, "paymentType": "Cash"}],
                 "items": [{"name": "Item", "quantity": 1, "unitPrice": %d, "totalAmount": %d, "labels": ["Ђ"]}]}}"""
                .formatted(invoiceType, transactionType, amount, amount, amount));
        if (referent != null) {
            invoice.invoiceRequest.referentDocumentNumber = referent.invoiceNumber;
            invoice.invoiceRequest.referentDocumentDT = referent.sdcDateTime;
        }
        behindCheck("createWithCopy", invoice, null);
        return invoice;
    }

    /**
     * What the stand-in kept of the invoice it signed: request and response.
     */
    private static JsonNode signed(String invoiceNumber) throws Exception {
        return MAPPER.readTree(root.resolve("standin/taxcore/vsdc/" + invoiceNumber + ".json").toFile());
    }
}
