package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import rs.sydador.lpfr.api.CustomDateDeserializer;

/**
 * Invoice request as received on POST /api/v3/invoices. Dates use a custom deserializer on read
 * and Belgrade local time on write. The same object is stored in audit packages and in the last
 * invoice files.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceRequest {

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date dateAndTimeOfIssue;

    public String invoiceType;
    public String transactionType;

    public List<Payment> payment;

    public String cashier;

    public String buyerId;
    public String buyerCostCenterId;

    public String invoiceNumber;
    public String referentDocumentNumber;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date referentDocumentDT;

    public List<Item> items;

    public Options options;

    /**
     * Hex encoded sign invoice response of the secure element. When present, it is used instead of
     * signing the invoice again. It is neither read from requests, so a caller cannot supply
     * signature, counters or amount, nor written out, so it does not end up in audit packages.
     */
    @JsonIgnore
    public String signInvoiceResponse;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payment {
        public BigDecimal amount;
        public String paymentType;

        /**
         * Accepts either the name, case-insensitive, or its numeric code 0 to 6; null or
         * unmatched text returns null.
         */
        public PaymentType parsePaymentType() {
            return parseEnum(PaymentType.class, paymentType);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public String gtin;
        public String name;
        public BigDecimal quantity;
        public BigDecimal unitPrice;
        public List<String> labels;
        public BigDecimal totalAmount;
        public String plu;
    }

    /**
     * Both options hold "0" or "1"; a JSON number is accepted as well and read as its text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Options {
        public String omitQRCodeGen;
        public String omitTextualRepresentation;
    }

    /**
     * Accepts the type name (case-insensitive) or code 0 to 4; null or unknown values return null.
     */
    public InvoiceType parseInvoiceType() {
        return parseEnum(InvoiceType.class, invoiceType);
    }

    /**
     * Accepts the type name (case-insensitive) or code 0 to 1; null or unknown values return null.
     */
    public TransactionType parseTransactionType() {
        return parseEnum(TransactionType.class, transactionType);
    }

    /**
     * Sums the item totals; throws if items is null or any totalAmount is null.
     */
    @JsonIgnore
    public BigDecimal getInvoiceAmount() {
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        for (Item item : items) {
            invoiceAmount = invoiceAmount.add(item.totalAmount);
        }
        return invoiceAmount;
    }

    /**
     * Invoice type extension followed by the transaction type extension, e.g. "PP" for a normal
     * sale. Throws NullPointerException if either type does not parse.
     */
    @JsonIgnore
    public String getInvoiceCounterExtension(ResourceBundle rb) {
        return parseInvoiceType().getCounterExtension(rb) + parseTransactionType().getCounterExtension(rb);
    }

    @JsonIgnore
    public boolean isInvoiceType(InvoiceType... invoiceTypes) {
        InvoiceType invoiceType = parseInvoiceType();
        for (InvoiceType it : invoiceTypes) {
            if (it == invoiceType)
                return true;
        }
        return false;
    }

    @JsonIgnore
    public boolean isTransactionType(TransactionType... transactionTypes) {
        TransactionType transactionType = parseTransactionType();
        for (TransactionType tt : transactionTypes) {
            if (tt == transactionType)
                return true;
        }
        return false;
    }

    /**
     * The value matches a constant by its name, ignoring case, or by its ordinal written as a
     * number; surrounding whitespace is ignored.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> enumClass, String value) {
        if (value == null) return null;
        String text = value.trim();
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(text) || Integer.toString(constant.ordinal()).equals(text)) {
                return constant;
            }
        }
        return null;
    }
}
