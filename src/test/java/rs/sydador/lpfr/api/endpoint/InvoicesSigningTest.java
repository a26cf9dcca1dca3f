package rs.sydador.lpfr.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import rs.sydador.Programs;
import rs.sydador.lpfr.Lpfr;
import rs.sydador.lpfr.model.esdc.ErrorResponse;
import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;
import standin.taxcore.TaxCoreServer;

/**
 * The LPFR started in this JVM on the stand-in card and TaxCore, its PIN given: invoices are
 * signed behind the licence check (which refuses them over HTTP) and TaxCore's commands and
 * audits reach the card.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InvoicesSigningTest {

    private static final String BASE_URL = "http://127.0.0.1:3565";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String SALE = "{\"invoiceType\":\"Normal\",\"transactionType\":\"Sale\",\"cashier\":\"Ana\","
            + "\"payment\":[{\"amount\":300,\"paymentType\":\"Cash\"}],\"items\":["
            + "{\"name\":\"Bread\",\"quantity\":2,\"unitPrice\":50,\"labels\":[\"Ђ\"],\"totalAmount\":100},"
            + "{\"name\":\"Milk\",\"quantity\":1,\"unitPrice\":200,\"labels\":[\"Е\"],\"totalAmount\":200}]}";

    @TempDir
    static Path root;
    static TaxCoreServer taxCore;
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        Path standIn = root.resolve("standin");
        taxCore = TaxCoreServer.start(standIn, 8443);
        context = Lpfr.startInProcess(root, standIn);
        assertEquals("\"0100\"", Programs.post(BASE_URL + "/api/v3/pin", "\"1234\"")[1]);
        Lpfr.awaitState("RunningOnline", null);
    }

    @AfterAll
    static void stop() {
        taxCore.stop();
    }

    /**
     * Over HTTP the invoice is refused without a licence; behind that check the card signs a sale
     * and its refund: signatures verify with the card's certificate, counters and totals follow
     * the input, journals and QR codes are made, and the sale is found by its request id. An
     * item with a label the tax rates lack is refused.
     */
    @Test
    @Order(1)
    void signsSaleAndRefundBehindLicenceCheck() throws Exception {
        String[] refused = Programs.post(BASE_URL + "/api/v3/invoices", SALE);
        assertEquals("400", refused[0]);
        assertTrue(refused[1].contains("1999"), refused[1]);

        InvoiceResponse sale = sign(context, SALE, "sale1");
        ObjectNode refundRequest = (ObjectNode) MAPPER.readTree(SALE);
        refundRequest.put("transactionType", "Refund").put("referentDocumentNumber", sale.invoiceNumber)
                .put("referentDocumentDT", MAPPER.valueToTree(sale).get("sdcDateTime").asText());
        // a sign response in the request is not the card's: the refund is still signed by the card
        refundRequest.put("signInvoiceResponse", "00");
        InvoiceResponse refund = sign(context, refundRequest.toString(), "refund1");

        InvoiceResponse[] responses = {sale, refund};
        for (int transactionType = 0; transactionType < 2; transactionType++) {
            InvoiceResponse response = responses[transactionType];
            assertEquals(0, new BigDecimal("300").compareTo(response.totalAmount));
            assertEquals(1, response.transactionTypeCounter);
            assertTrue(response.journal.contains("Bread") && response.journal.contains("Milk"), response.journal);
            assertTrue(response.journal.contains(response.invoiceNumber), response.journal);
            assertTrue(verifies(response, transactionType), "card signature of " + response.invoiceNumber);
            assertTrue(response.verificationUrl.startsWith(taxCore.url() + "/v/?vl="), response.verificationUrl);
            assertEquals(response.verificationUrl, decodeQr(response.verificationQRCode));
        }
        assertEquals(1, sale.totalCounter);
        assertEquals(2, refund.totalCounter);
        assertEquals(2, sale.taxItems.size());
        assertEquals(600_0000L, context.secureElementService.getAmountSum());

        JsonNode found = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/v3/invoices/sale1", 200, 5000, null));
        assertEquals(sale.invoiceNumber, found.get("invoiceNumber").asText());

        WebApplicationException mistake = null;
        try {
            sign(context, SALE.replace("\"Е\"", "\"Ж\""), "wrong1");
        } catch (WebApplicationException e) {
            mistake = e;
        }
        assertTrue(mistake != null && Utils.toJson(mistake.getResponse().getEntity()).contains("2310"));
    }

    /**
     * A SetTaxRates command queued at TaxCore arrives with the answer to the next audit package,
     * changes the rates the next invoice uses and is confirmed; the packages are accepted; the
     * proof of an audit comes back the same way and takes the audited sum off the card.
     */
    @Test
    @Order(2)
    void taxCoreCommandsAndAuditReachTheCard() throws Exception {
        String uid = context.secureElementService.getSerialNumber();
        ArrayNode groups;
        try (InputStream in = TaxCoreServer.class.getResourceAsStream("/standin/taxcore/tax-rates.json")) {
            groups = (ArrayNode) MAPPER.readTree(in).get("allTaxRates");
        }
        ObjectNode group = ((ObjectNode) groups.get(groups.size() - 1).deepCopy()).put("groupId", 3).put("validFrom", "2025-01-01T00:00:00Z");
        ((ObjectNode) group.get("taxCategories").get(0).get("taxRates").get(1)).put("rate", 25);
        String commandId = taxCore.sdc().queueCommand(uid, 0, groups.add(group).toString());

        sign(context, SALE, "sale2");
        await(() -> Boolean.TRUE.equals(taxCore.sdc().commandResult(uid, commandId)), "SetTaxRates confirmed");
        await(() -> context.storageService.list(".*", uid, "outgoing").isEmpty(), "audit packages sent");
        assertTrue(context.storageService.list(".*", uid, "failed").isEmpty(), "no audit package refused");

        context.taxCoreService.startAudit();
        InvoiceResponse sale3 = sign(context, SALE, "sale3");
        assertEquals(3, sale3.taxGroupRevision);
        assertTrue(sale3.taxItems.stream().anyMatch(item -> item.rate.compareTo(new BigDecimal(25)) == 0));
        await(() -> context.secureElementService.getAmountSum() == 300_0000L, "audited sum taken off the card");
    }

    /**
     * A directive from TaxCore lowers the card's limit to its sum: the audit is then mandatory
     * and invoices are refused with 1400.
     */
    @Test
    @Order(3)
    void directiveLimitMakesAuditMandatory() throws Exception {
        String uid = context.secureElementService.getSerialNumber();
        String commandId = taxCore.sdc().queueLimit(uid, 600_0000L);
        sign(context, SALE, "sale4");
        await(() -> Boolean.TRUE.equals(taxCore.sdc().commandResult(uid, commandId)), "directive confirmed");
        assertEquals(600_0000L, context.secureElementService.getAmountLimit());

        WebApplicationException refused = null;
        try {
            sign(context, SALE, "sale5");
        } catch (WebApplicationException e) {
            refused = e;
        }
        assertTrue(refused != null && Utils.toJson(refused.getResponse().getEntity()).contains("1400"));
    }

    /**
     * The internal routes on the card: its certificate, the last invoice kept for it (deleted on
     * request) and the card's last sign response, which is that invoice's.
     */
    @Test
    @Order(4)
    void certificateAndDebugRoutesAnswerFromTheCard() throws Exception {
        JsonNode certificate = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/internal/certificate", 200, 5000, null));
        assertEquals(context.secureElementService.getSerialNumber(), certificate.get("serialNumber").asText());
        assertEquals(taxCore.url(), certificate.get("taxCoreApiBaseUri").asText());

        JsonNode last = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/internal/debug/last-invoice", 200, 5000, null));
        JsonNode signed = MAPPER.readTree(Programs.awaitGet(BASE_URL + "/api/internal/debug/last-sign-response", 200, 5000, null));
        assertEquals("sale4", last.get("requestId").asText());
        assertEquals(last.get("invoiceResponse").get("totalCounter").asInt(), signed.get("totalCounter").asInt());
        assertEquals(last.get("invoiceResponse").get("signature").asText(), signed.get("digitalSignature").asText());

        assertEquals("200", Programs.call("DELETE", BASE_URL + "/api/internal/debug/last-invoice", null, null)[0]);
        Programs.awaitGet(BASE_URL + "/api/internal/debug/last-invoice", 404, 5000, null);
    }

    static InvoiceResponse sign(Context context, String json, String requestId) throws Exception {
        Invoices invoices = new Invoices();
        invoices.context = context;
        Method method = Invoices.class.getDeclaredMethod("processLicensedInvoiceRequest",
                InvoiceRequest.class, String.class, ErrorResponse.class);
        method.setAccessible(true);
        context.taxCoreService.lock();
        try {
            return (InvoiceResponse) method.invoke(invoices, MAPPER.readValue(json, InvoiceRequest.class), requestId, new ErrorResponse());
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            context.taxCoreService.unlock();
        }
    }

    /**
     * The card signs its answer up to the signature: date, TIN, buyer, types, amount, the two
     * counters and the internal data.
     */
    private static boolean verifies(InvoiceResponse response, int transactionType) throws Exception {
        byte[] internalData = Base64.getDecoder().decode(response.encryptedInternalData);
        byte[] tin = new byte[20];
        byte[] tinBytes = response.tin.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tinBytes, 0, tin, 20 - tinBytes.length, tinBytes.length);
        byte[] amount = ByteBuffer.allocate(8).putLong(response.totalAmount.movePointRight(4).longValueExact()).array();
        ByteBuffer signed = ByteBuffer.allocate(65 + internalData.length).putLong(response.sdcDateTime.getTime()).put(tin)
                .put(new byte[20]).put((byte) 0).put((byte) transactionType)
                .put(amount, 1, 7).putInt(response.transactionTypeCounter).putInt(response.totalCounter).put(internalData);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(context.secureElementService.getCertificate());
        signature.update(signed.array());
        return signature.verify(Base64.getDecoder().decode(response.signature));
    }

    private static String decodeQr(String base64) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))));
        return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void await(Condition condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not reached: " + what);
            }
            Thread.sleep(200);
        }
    }
}
