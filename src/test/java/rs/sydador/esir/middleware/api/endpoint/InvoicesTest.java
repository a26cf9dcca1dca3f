package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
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
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.pos.AdvancePayment;
import rs.sydador.esir.middleware.model.pos.ErrorResponse;
import rs.sydador.esir.middleware.model.pos.ErrorWithInvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceAdvancePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceFinalPrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.SkiDataInvoiceRequest;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;
import standin.backend.BackendServer;
import standin.taxcore.TaxCoreServer;

/**
 * Fiscal invoices signed through the middleware's VPFR path by the TaxCore stand-in's VSDC. The
 * middleware runs in this JVM as its start command runs it, VPFR set through POST /api/settings,
 * fisUrl at the vendor backend's stand-in, which takes the synced receipts and writes the e-mails.
 * The backend grants no licence, so the invoices start behind Invoices.checkPreconditions: the
 * work that follows it is called by reflection.
 */
class InvoicesTest {

    private static final String BASE_URL = "http://127.0.0.1:3566";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SERIAL = "INVTEST" + System.currentTimeMillis();

    @TempDir
    static Path root;
    static TaxCoreServer taxCore;
    static BackendServer backend;
    static Invoices invoices;

    @BeforeAll
    static void start() throws Exception {
        Path standIn = root.resolve("standin");
        taxCore = TaxCoreServer.start(standIn, 0);
        backend = BackendServer.start(standIn, 0, "http://127.0.0.1:10000/devstoreaccount1");
        Programs.writeSettings(root.resolve("data"), "{\"fisUrl\": \"" + backend.url() + "\"}");
        Context context = EsirMw.start(root, Programs.trusting(standIn, Map.of("ESIR_SN", SERIAL)));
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
        invoices.context = context;
    }

    @AfterAll
    static void stop() {
        taxCore.stop();
        backend.stop();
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

    /**
     * A sale of two items (20% and 10%, one an article in stock) paid by card and cash with
     * change: the stand-in signs it from what the middleware sends, the middleware stores it,
     * prints it to the settings' printer, renders it, books it and syncs it to the backend, and
     * answers the stand-in's invoice number and signature.
     */
    @Test
    void normalSale() throws Exception {
        Context context = invoices.context;
        String article = MAPPER.readTree(Programs.post(BASE_URL + "/api/articles", """
                {"articleId": 101, "name": "Hleb", "price": 60, "qty": 10, "taxGroups": "[\\"Ђ\\"]"}""")[1])
                .get("uuid").asText();
        BigDecimal totalBefore = context.storageService.retrieveSummary().total;
        InvoicePrintRequest sale = Utils.fromJson("""
                {"renderReceiptImage": true, "invoiceRequest": {"invoiceType": "Normal", "transactionType": "Sale",
                 "cashier": "Ana", "payment": [{"amount": 100, "paymentType": "Card"}, {"amount": 200, "paymentType": "Cash"}],
                 "items": [{"name": "Hleb", "quantity": 2, "unitPrice": 60, "totalAmount": 120, "labels": ["Ђ"],
                            "articleUuid": "%s"},
                           {"name": "Mleko", "quantity": 1, "unitPrice": 110, "totalAmount": 110, "labels": ["Е"]}]}}"""
                .formatted(article), InvoicePrintRequest.class);

        behindCheck("createWithCopy", sale, null);

        InvoiceResponse response = sale.invoiceResponse;
        JsonNode kept = signed(response.invoiceNumber);
        assertEquals(kept.at("/response/signature").asText(), response.signature);
        assertEquals("ПП 230", response.invoiceCounterExtension + " " + response.totalAmount);
        assertEquals("20.0000 10.0000", response.taxItems.get(0).amount + " " + response.taxItems.get(1).amount);
        assertEquals("[{\"amount\":130,\"paymentType\":\"Cash\"},{\"amount\":100,\"paymentType\":\"Card\"}]",
                kept.at("/request/payment").toString(), "the change comes off the cash");
        assertNotNull(context.storageService.retrieveInvoice(response.invoiceNumber));
        assertEquals("\u0089PNG", magic(response.invoiceImagePngBase64));
        assertEquals(0, totalBefore.add(new BigDecimal("230")).compareTo(context.storageService.retrieveSummary().total));
        assertEquals(0, new BigDecimal("8").compareTo(context.uiDb.getArticleByUuid(article).qty));
        Path synced = backend.mailFolder().resolveSibling("devices/" + SERIAL + "/receipts/" + response.invoiceNumber + ".json");
        long deadline = System.currentTimeMillis() + 10_000;
        while (!Files.exists(synced)) {
            assertTrue(System.currentTimeMillis() < deadline, "synced to the backend");
            Thread.sleep(100);
        }
    }

    /**
     * The refund of a sale refers to it; a copy, a training and a proforma invoice each take
     * their own counter; of these only the refund changes the books.
     */
    @Test
    void refundCopyTrainingAndProforma() throws Exception {
        InvoicePrintRequest sale = sign(simple("Normal", "Sale", "Ђ", 50, 50));
        BigDecimal totalBefore = invoices.context.storageService.retrieveSummary().total;
        InvoicePrintRequest refund = simple("Normal", "Refund", "Ђ", 50, 50);
        refund.invoiceRequest.referentDocumentNumber = sale.invoiceResponse.invoiceNumber;
        refund.invoiceRequest.referentDocumentDT = sale.invoiceResponse.sdcDateTime;

        sign(refund);
        behindCheck("createCopyInvoice", sale, null);
        InvoicePrintRequest training = sign(simple("Training", "Sale", "Ђ", 50, 50));
        InvoicePrintRequest proforma = sign(simple("Proforma", "Sale", "Ђ", 50, 50));

        assertEquals(sale.invoiceResponse.invoiceNumber, referent(refund.invoiceResponse.invoiceNumber));
        assertEquals("ПР ОП РП", refund.invoiceResponse.invoiceCounterExtension + " "
                + training.invoiceResponse.invoiceCounterExtension + " " + proforma.invoiceResponse.invoiceCounterExtension);
        String copies = Programs.post(BASE_URL + "/api/invoices/search", """
                {"fromDate": "2000-01-01", "toDate": "2100-01-01", "invoiceTypes": ["Copy"]}""")[1];
        assertEquals(sale.invoiceResponse.invoiceNumber, referent(copies.split(",")[0]));
        assertEquals(0, totalBefore.subtract(new BigDecimal("50")).compareTo(invoices.context.storageService.retrieveSummary().total));
    }

    /**
     * Two advances (the second through the /api/invoices/advance step) and the final invoice:
     * the advances are refunded and the whole sale is issued with them counted as paid. A final
     * invoice for an invoice that is no advance is refused before anything is signed.
     */
    @Test
    void advancesAndFinal() throws Exception {
        InvoicePrintRequest advance = sign(advance("Ђ", 1000, 300));
        InvoicePrintRequest second = (InvoicePrintRequest) behindCheck("advanceInvoicePrintRequest", Utils.fromJson("""
                {"advanceLastInvoiceNumber": "%s", "print": false, "payment": [{"amount": 200, "paymentType": "Card"}],
                 "advancePayment": [{"label": "Ђ", "amount": 200}]}""".formatted(advance.invoiceResponse.invoiceNumber),
                InvoiceAdvancePrintRequest.class));
        String secondNumber = sign(second).invoiceResponse.invoiceNumber;
        assertEquals(0, new BigDecimal("500").compareTo(invoices.context.storageService.getAmountToBePaid(secondNumber).totalPaid));

        InvoiceFinalPrintRequest last = Utils.fromJson("""
                {"advanceLastInvoiceNumber": "%s", "print": false, "payment": [{"amount": 500, "paymentType": "Cash"}]}"""
                .formatted(secondNumber), InvoiceFinalPrintRequest.class);
        InvoiceResponse finalSale = entity(behindCheck("createFinal", last, invoices.context.storageService.retrieveInvoice(secondNumber), null));

        JsonNode refund = signed(referent(finalSale.invoiceNumber));
        assertEquals("ПП 1000 АР " + secondNumber, finalSale.invoiceCounterExtension + " " + finalSale.totalAmount + " "
                + refund.at("/response/invoiceCounterExtension").asText() + " " + refund.at("/request/referentDocumentNumber").asText());
        assertEquals(0, new BigDecimal("500").compareTo(refund.at("/response/totalAmount").decimalValue()));
        JsonNode payment = signed(finalSale.invoiceNumber).at("/request/payment/0");
        assertEquals("Cash 500", payment.get("paymentType").asText() + " " + payment.get("amount").decimalValue().intValue(),
                "the advances count as paid");
        assertTrue(get("/api/invoices/" + finalSale.invoiceNumber + "?imageFormat=Html").get("receiptImageBase64").asText()
                .contains(secondNumber), "the final receipt names the last advance");

        int count = signedCount();
        InvoicePrintRequest notAdvance = invoices.context.storageService.retrieveInvoice(finalSale.invoiceNumber);
        assertThrows(NotFoundException.class, () -> behindCheck("createFinal", last, notAdvance, null));
        assertEquals(count, signedCount());
    }

    /**
     * The LPFR-API and SkiData variants: the SkiData percentage label becomes the tax label, and
     * a retry with the same referenceId gets the first answer instead of a second invoice, a
     * refused one too. An
     * invoice with an e-mail address reaches the backend's mail folder with its receipt attached;
     * one with an address the backend refuses is signed and stored all the same: the error
     * carries the invoice.
     */
    @Test
    void lpfrApiSkiDataAndEmail() throws Exception {
        InvoiceResponse lpfr = entity(behindCheck("createLpfr", Utils.fromJson("""
                {"invoiceType": "Normal", "transactionType": "Sale", "payment": [{"amount": 40, "paymentType": "Cash"}],
                 "items": [{"name": "Sok", "quantity": 1, "unitPrice": 40, "totalAmount": 40, "labels": ["Ђ"]}]}""",
                InvoiceRequest.class), null));
        assertEquals(lpfr.signature, signed(lpfr.invoiceNumber).at("/response/signature").asText());

        String skiData = """
                {"referenceId": "ski-1", "invoiceType": "Normal", "transactionType": "Sale",
                 "payment": [{"amount": 30, "paymentType": "Cash"}],
                 "items": [{"name": "Karta", "quantity": 1, "unitPrice": 30, "totalAmount": 30, "labels": ["20%"]}]}""";
        assertEquals("500", Programs.post(BASE_URL + "/api/v3/skidata/invoices", skiData)[0], "refused by the licence check");
        InvoiceResponse ski = entity(behindCheck("createSkiData", Utils.fromJson(skiData, SkiDataInvoiceRequest.class), null));
        assertEquals("Ђ 5.0000 Success", ski.taxItems.get(0).label + " " + ski.taxItems.get(0).amount + " " + ski.messages);
        String[] retry = Programs.post(BASE_URL + "/api/v3/skidata/invoices", skiData);
        assertEquals("200 " + ski.invoiceNumber, retry[0] + " " + MAPPER.readTree(retry[1]).get("invoiceNumber").asText());
        String unknownLabel = skiData.replace("ski-1", "ski-2").replace("20%", "Ж");
        Programs.post(BASE_URL + "/api/v3/skidata/invoices", unknownLabel);
        WebApplicationException failed = assertThrows(WebApplicationException.class,
                () -> behindCheck("createSkiData", Utils.fromJson(unknownLabel, SkiDataInvoiceRequest.class), null));
        String[] failedRetry = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Programs.post(BASE_URL + "/api/v3/skidata/invoices", unknownLabel));
        assertEquals(String.valueOf(failed.getResponse().getStatus()), failedRetry[0], failedRetry[1]);

        InvoicePrintRequest mailed = simple("Normal", "Sale", "Ђ", 20, 20);
        mailed.email = "kupac@primer.example";
        mailed.renderReceiptImage = true;
        String number = sign(mailed).invoiceResponse.invoiceNumber;
        List<Path> mails;
        try (var files = Files.list(backend.mailFolder())) {
            mails = files.toList();
        }
        assertEquals(1, mails.size());
        String mail = Files.readString(mails.get(0)).replace("\r\n", "");
        assertTrue(mail.contains("To: kupac@primer.example") && mail.contains("Subject: Invoice " + number), mail);
        assertTrue(mail.contains("filename=\"" + number + ".png\"") && mail.contains(mailed.invoiceResponse.invoiceImagePngBase64));

        InvoicePrintRequest refused = simple("Normal", "Sale", "Ђ", 20, 20);
        refused.email = "kupac@localhost";
        WebApplicationException error = assertThrows(WebApplicationException.class, () -> sign(refused));
        ErrorWithInvoiceResponse answer = (ErrorWithInvoiceResponse) error.getResponse().getEntity();
        assertEquals(StatusCode.ERROR_EMAIL, answer.statusCode);
        assertNotNull(invoices.context.storageService.retrieveInvoice(answer.invoiceResponse.invoiceNumber));
    }

    /**
     * The lookups through HTTP: by date, by id in each image format, advance, last, by request id
     * (asked of the stand-in), and the status routes the stand-in answers. An unknown id is
     * refused.
     */
    @Test
    void lookups() throws Exception {
        InvoicePrintRequest sale = simple("Normal", "Sale", "Ђ", 10, 10);
        behindCheck("createWithCopy", sale, "look1");
        String number = sale.invoiceResponse.invoiceNumber;

        String day = new SimpleDateFormat("yyyyMMdd").format(sale.invoiceResponse.sdcDateTime);
        assertTrue(Programs.awaitGet(BASE_URL + "/api/invoices?date=" + day, 200, 5000, null).startsWith(number + ",Normal,Sale,"));
        assertEquals("\u0089PNG", magic(get("/api/invoices/" + number).get("receiptImageBase64").asText()));
        assertEquals("%PDF", magic(get("/api/invoices/" + number + "?imageFormat=Pdf").get("receiptImageBase64").asText()));
        assertTrue(get("/api/invoices/" + number + "?imageFormat=Html").get("receiptImageBase64").asText().contains(number));
        assertEquals(number, get("/api/invoices/last").at("/invoiceResponse/invoiceNumber").asText());
        assertEquals(sale.invoiceResponse.signature, get("/api/invoices/request/look1").get("signature").asText());

        JsonNode advance = get("/api/invoices/advance/" + sign(advance("Е", 550, 55)).invoiceResponse.invoiceNumber);
        assertEquals(0, new BigDecimal("55").compareTo(advance.get("advancePaidTotalAmount").decimalValue()));
        assertEquals(0, new BigDecimal("495").compareTo(advance.get("advanceRemainingAmount").decimalValue()));

        assertEquals(taxCore.url(), get("/api/status").get("taxCoreApi").asText());
        Programs.awaitGet(BASE_URL + "/api/attention", 200, 5000, null);
        assertEquals("Stand-in", get("/api/environment-parameters").get("environmentName").asText());
        Programs.awaitGet(BASE_URL + "/api/invoices/NO-SUCH-1", 500, 5000, null);
    }

    /**
     * An invoice the stand-in refuses (an unknown tax label) comes back with the stand-in's status
     * and body, and payments below the total are refused before it is asked: neither is stored.
     */
    @Test
    void refusedInvoicesAreNotStored() throws Exception {
        int count = signedCount();

        WebApplicationException refused = assertThrows(WebApplicationException.class, () -> sign(simple("Normal", "Sale", "Q", 10, 10)));
        assertEquals(400, refused.getResponse().getStatus());
        assertTrue(refused.getResponse().getEntity().toString().contains("2310"));
        WebApplicationException invalid = assertThrows(WebApplicationException.class, () -> sign(simple("Normal", "Sale", "Ђ", 10, 5)));
        assertEquals("Invalid total payment amounts", ((ErrorResponse) invalid.getResponse().getEntity()).message);
        assertEquals(count, signedCount());
    }

    /**
     * One item with the label and amount, paid in cash; not printed.
     */
    private static InvoicePrintRequest simple(String invoiceType, String transactionType, String label, int amount, int paid) {
        return Utils.fromJson("""
                {"print": false, "invoiceRequest": {"invoiceType": "%s", "transactionType": "%s",
                 "payment": [{"amount": %d, "paymentType": "Cash"}],
                 "items": [{"name": "Item", "quantity": 1, "unitPrice": %d, "totalAmount": %d, "labels": ["%s"]}]}}"""
                .formatted(invoiceType, transactionType, paid, amount, amount, label), InvoicePrintRequest.class);
    }

    /**
     * An advance sale of one item of the amount, of which the advance is paid in cash.
     */
    private static InvoicePrintRequest advance(String label, int amount, int advance) {
        InvoicePrintRequest request = simple("Advance", "Sale", label, amount, advance);
        AdvancePayment payment = new AdvancePayment();
        payment.label = label;
        payment.amount = BigDecimal.valueOf(advance);
        request.advancePayment = List.of(payment);
        return request;
    }

    /**
     * Issues the invoice as create does after its licence check.
     */
    private static InvoicePrintRequest sign(InvoicePrintRequest invoice) throws Exception {
        behindCheck("createWithCopy", invoice, null);
        return invoice;
    }

    private static InvoiceResponse entity(Object response) {
        return (InvoiceResponse) ((Response) response).getEntity();
    }

    private static JsonNode get(String path) throws Exception {
        return MAPPER.readTree(Programs.awaitGet(BASE_URL + path, 200, 5000, null));
    }

    private static String magic(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.ISO_8859_1).substring(0, 4);
    }

    private static int signedCount() throws Exception {
        return MAPPER.readTree(root.resolve("standin/taxcore/vsdc.json").toFile()).at("/counters/total").asInt();
    }

    /**
     * What the stand-in kept of the invoice it signed: request and response.
     */
    private static JsonNode signed(String invoiceNumber) throws Exception {
        return MAPPER.readTree(root.resolve("standin/taxcore/vsdc/" + invoiceNumber + ".json").toFile());
    }

    private static String referent(String invoiceNumber) throws Exception {
        return signed(invoiceNumber).at("/request/referentDocumentNumber").asText();
    }
}
