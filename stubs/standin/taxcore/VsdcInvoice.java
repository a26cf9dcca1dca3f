/*
 * Part of the VSDC stand-in (see Vsdc): signs one invoice of the ESDC API. From the request and
 * the current tax rates (tax-rates.json) it computes the tax of each label, the total, the
 * counters and the invoice number, signs them with the stand-in's own key and answers the ESDC
 * invoice response, the taxpayer's data taken from the client certificate.
 */
package standin.taxcore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class VsdcInvoice {
    private static final List<String> INVOICE_TYPES = List.of("Normal", "Proforma", "Copy", "Training", "Advance");
    private static final String INVOICE_TYPE_EXTENSIONS = "ПРКОА";
    private static final List<String> TRANSACTION_TYPES = List.of("Sale", "Refund");
    private static final String TRANSACTION_TYPE_EXTENSIONS = "ПР";
    private static final int AMOUNT_ON_QUANTITY = 2;

    private final Vsdc vsdc;
    private final JsonNode request;
    private final X509Certificate client;

    VsdcInvoice(Vsdc vsdc, JsonNode request, X509Certificate client) {
        this.vsdc = vsdc;
        this.request = request;
        this.client = client;
    }

    ObjectNode sign() throws Exception {
        int invoiceType = type(INVOICE_TYPES, "invoiceType");
        int transactionType = type(TRANSACTION_TYPES, "transactionType");
        JsonNode items = request.path("items");
        if (!items.isArray() || items.isEmpty()) {
            throw refusal("items", "2800");
        }
        JsonNode currentTaxRates = vsdc.taxRates.get("currentTaxRates");
        Map<String, JsonNode> categories = new HashMap<>();
        Map<String, BigDecimal> rates = new HashMap<>();
        for (JsonNode category : currentTaxRates.get("taxCategories")) {
            for (JsonNode rate : category.get("taxRates")) {
                categories.put(rate.get("label").asText(), category);
                rates.put(rate.get("label").asText(), rate.get("rate").decimalValue());
            }
        }

        // Per item: amounts per quantity come off the total first; the percentages are then
        // taken out of what remains, all of them on the same net amount.
        BigDecimal total = BigDecimal.ZERO;
        Map<String, BigDecimal> taxes = new TreeMap<>();
        for (JsonNode item : items) {
            BigDecimal amount = decimal(item, "totalAmount");
            BigDecimal quantity = decimal(item, "quantity");
            total = total.add(amount);
            if (!item.path("labels").isArray() || item.path("labels").isEmpty()) {
                throw refusal("labels", "2800");
            }
            BigDecimal percent = BigDecimal.valueOf(100);
            for (JsonNode node : item.get("labels")) {
                String label = node.asText().toUpperCase();
                if (!rates.containsKey(label)) {
                    throw refusal("labels", "2310");
                }
                if (categories.get(label).path("categoryType").asInt() == AMOUNT_ON_QUANTITY) {
                    BigDecimal tax = rates.get(label).multiply(quantity).min(amount).setScale(4, RoundingMode.HALF_UP);
                    amount = amount.subtract(tax);
                    taxes.merge(label, tax, BigDecimal::add);
                } else {
                    percent = percent.add(rates.get(label));
                }
            }
            for (JsonNode node : item.get("labels")) {
                String label = node.asText().toUpperCase();
                if (categories.get(label).path("categoryType").asInt() != AMOUNT_ON_QUANTITY) {
                    taxes.merge(label, amount.multiply(rates.get(label)).divide(percent, 4, RoundingMode.HALF_UP), BigDecimal::add);
                }
            }
        }

        String extension = "" + INVOICE_TYPE_EXTENSIONS.charAt(invoiceType) + TRANSACTION_TYPE_EXTENSIONS.charAt(transactionType);
        int totalCounter = vsdc.next("total");
        int transactionTypeCounter = vsdc.next(extension);
        String requestedBy = subject(BCStyle.SERIALNUMBER);
        String signedBy = vsdc.state.get("uid").asText();
        String invoiceNumber = requestedBy + "-" + signedBy + "-" + totalCounter;
        String sdcDateTime = Vsdc.now();

        ObjectNode response = Vsdc.JSON.createObjectNode().put("requestedBy", requestedBy).put("signedBy", signedBy)
                .put("sdcDateTime", sdcDateTime)
                .put("invoiceCounter", transactionTypeCounter + "/" + totalCounter + extension)
                .put("invoiceCounterExtension", extension).put("invoiceNumber", invoiceNumber)
                .put("totalCounter", totalCounter).put("transactionTypeCounter", transactionTypeCounter)
                .put("totalAmount", total);
        ArrayNode taxItems = response.putArray("taxItems");
        StringBuilder signed = new StringBuilder(invoiceNumber).append('|').append(sdcDateTime).append('|')
                .append(extension).append('|').append(total.toPlainString()).append('|')
                .append(request.path("buyerId").asText());
        for (Map.Entry<String, BigDecimal> tax : taxes.entrySet()) {
            JsonNode category = categories.get(tax.getKey());
            taxItems.addObject().put("label", tax.getKey()).put("categoryName", category.get("name").asText())
                    .put("categoryType", category.get("categoryType").asInt()).put("rate", rates.get(tax.getKey()))
                    .put("amount", tax.getValue());
            signed.append('|').append(tax.getKey()).append(':').append(tax.getValue().toPlainString());
        }

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(vsdc.key);
        byte[] data = signed.toString().getBytes(StandardCharsets.UTF_8);
        signature.update(data);
        byte[] signatureBytes = signature.sign();
        byte[] payload = new byte[data.length + signatureBytes.length];
        System.arraycopy(data, 0, payload, 0, data.length);
        System.arraycopy(signatureBytes, 0, payload, data.length, signatureBytes.length);

        return response.put("signature", Base64.getEncoder().encodeToString(signatureBytes))
                .put("verificationUrl", vsdc.taxCore.url() + "/v/?vl=" + Base64.getUrlEncoder().encodeToString(payload))
                .put("businessName", subject(BCStyle.O)).put("locationName", subject(BCStyle.OU))
                .put("address", subject(BCStyle.STREET)).put("district", subject(BCStyle.L))
                .put("tin", new String(ASN1OctetString.getInstance(client.getExtensionValue(Vsdc.TIN_OID)).getOctets(),
                        StandardCharsets.UTF_8))
                .put("taxGroupRevision", currentTaxRates.get("groupId").asInt())
                .put("messages", "Успешно");
    }

    /**
     * The type's index, given as its name or as that number.
     */
    private int type(List<String> names, String field) throws Vsdc.Refusal {
        String value = request.path(field).asText().trim();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(value) || String.valueOf(i).equals(value)) {
                return i;
            }
        }
        throw refusal(field, "2805");
    }

    private static BigDecimal decimal(JsonNode item, String field) throws Vsdc.Refusal {
        if (!item.path(field).isNumber()) {
            throw refusal(field, "2800");
        }
        return item.get(field).decimalValue();
    }

    private String subject(ASN1ObjectIdentifier attribute) {
        RDN[] rdns = X500Name.getInstance(client.getSubjectX500Principal().getEncoded()).getRDNs(attribute);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static Vsdc.Refusal refusal(String property, String code) {
        return new Vsdc.Refusal(400, Vsdc.error("Bad Request", property, code));
    }
}
