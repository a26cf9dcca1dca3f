/*
 * Models an invoice request: issue and reference dates, invoice and transaction type as text,
 * payments, buyer, items and options. The type fields take a name, matched case-insensitively, or
 * its numeric code. The parse methods turn these into InvoiceType, TransactionType and
 * PaymentType, and return null when nothing matches. The helpers marked @JsonIgnore build on these
 * parses to test types, join the counter extensions from a ResourceBundle and sum the item totals.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceRequest {

    /**
     * Written as a string with milliseconds and a UTC offset in the Europe/Belgrade zone; reading
     * goes through CustomDateDeserializer.
     */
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

    /**
     * Uses the same format and deserializer as dateAndTimeOfIssue.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date referentDocumentDT;

    public List<Item> items;

    public Options options;

    public static class Payment {
        public BigDecimal amount;
        public String paymentType;

        /**
         * Maps paymentType by name or by code 0 to 6, e.g. "card" or " 2 " both give Card. Names
         * are not trimmed, so " Card" matches nothing and gives null. A null paymentType throws
         * NullPointerException.
         */
        public PaymentType parsePaymentType() {
            if (paymentType.equalsIgnoreCase("Other") || paymentType.trim().equalsIgnoreCase("0"))
                return PaymentType.Other;
            else if (paymentType.equalsIgnoreCase("Cash") || paymentType.trim().equalsIgnoreCase("1"))
                return PaymentType.Cash;
            else if (paymentType.equalsIgnoreCase("Card") || paymentType.trim().equalsIgnoreCase("2"))
                return PaymentType.Card;
            else if (paymentType.equalsIgnoreCase("Check") || paymentType.trim().equalsIgnoreCase("3"))
                return PaymentType.Check;
            else if (paymentType.equalsIgnoreCase("WireTransfer") || paymentType.trim().equalsIgnoreCase("4"))
                return PaymentType.WireTransfer;
            else if (paymentType.equalsIgnoreCase("Voucher") || paymentType.trim().equalsIgnoreCase("5"))
                return PaymentType.Voucher;
            else if (paymentType.equalsIgnoreCase("MobileMoney") || paymentType.trim().equalsIgnoreCase("6"))
                return PaymentType.MobileMoney;
            // Reached when no name or code matches, e.g. "7".
            return null;
        }
    }

    public static class Item {
        public String gtin;
        public String name;
        public BigDecimal quantity;
        public BigDecimal unitPrice;
        public List<String> labels;
        public BigDecimal totalAmount;
        public String plu;

        /**
         * The article sold, by uuid, so its stock can be updated; null when not linked.
         */
        public String articleUuid;

        /**
         * Discount given on this line, in percent (e.g. 10) and as an amount (e.g. 15.00). They
         * are printed on the receipt only and are not sent for fiscalization.
         */
        public BigDecimal discount;
        public BigDecimal discountAmount;
    }

    public static class Options {
        /**
         * Integer rather than int, so an option missing from the JSON stays null.
         */
        public Integer omitQRCodeGen;
        public Integer omitTextualRepresentation;
    }

    // utils
    public InvoiceType parseInvoiceType() {
        // Matches like parsePaymentType: an untrimmed name or a trimmed code 0 to 4, e.g. "4"
        // gives Advance. A null invoiceType throws, and an unknown value returns null.
        if (invoiceType.equalsIgnoreCase("Normal") || invoiceType.trim().equalsIgnoreCase("0"))
            return InvoiceType.Normal;
        else if (invoiceType.equalsIgnoreCase("Proforma") || invoiceType.trim().equalsIgnoreCase("1"))
            return InvoiceType.Proforma;
        else if (invoiceType.equalsIgnoreCase("Copy") || invoiceType.trim().equalsIgnoreCase("2"))
            return InvoiceType.Copy;
        else if (invoiceType.equalsIgnoreCase("Training") || invoiceType.trim().equalsIgnoreCase("3"))
            return InvoiceType.Training;
        else if (invoiceType.equalsIgnoreCase("Advance") || invoiceType.trim().equalsIgnoreCase("4"))
            return InvoiceType.Advance;
        return null;
    }

    public TransactionType parseTransactionType() {
        // Unlike the other parsers, the name is trimmed too, so " sale " gives Sale and "1" gives
        // Refund.
        if (transactionType.trim().equalsIgnoreCase("Sale") || transactionType.trim().equalsIgnoreCase("0"))
            return TransactionType.Sale;
        else if (transactionType.trim().equalsIgnoreCase("Refund") || transactionType.trim().equalsIgnoreCase("1"))
            return TransactionType.Refund;
        return null;
    }

    @JsonIgnore
    public BigDecimal getInvoiceAmount() {
        // Adds each item's totalAmount, starting from zero; e.g. 120.00 and 30.50 give 150.50.
        // items and each totalAmount must be non-null, and an empty list gives zero.
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        for (Item item : items) {
            invoiceAmount = invoiceAmount.add(item.totalAmount);
        }
        return invoiceAmount;
    }

    @JsonIgnore
    public String getInvoiceCounterExtension(ResourceBundle rb) {
        // The invoice type's extension comes first, then the transaction type's. Both fields must
        // parse to known values, since the helpers call getCounterExtension directly on the parse
        // result.
        return getInvoiceTypeExtension(rb) + getTransactionTypeExtension(rb);
    }

    private String getInvoiceTypeExtension(ResourceBundle rb) {
        return parseInvoiceType().getCounterExtension(rb);
    }

    private String getTransactionTypeExtension(ResourceBundle rb) {
        return parseTransactionType().getCounterExtension(rb);
    }

    @JsonIgnore
    public boolean isInvoiceType(InvoiceType... invoiceTypes) {
        // Parses once and compares it by identity with each argument. With no arguments the result
        // is false, and an unknown invoiceType parses to null, so it matches none of the enum
        // constants.
        InvoiceType invoiceType = parseInvoiceType();

        for (InvoiceType it : invoiceTypes) {
            if (it == invoiceType)
                return true;
        }

        return false;
    }

    @JsonIgnore
    public boolean isTransactionType(TransactionType... transactionTypes) {
        // Runs the same membership test as isInvoiceType, over the parsed transaction type.
        TransactionType transactionType = parseTransactionType();

        for (TransactionType tt : transactionTypes) {
            if (tt == transactionType)
                return true;
        }

        return false;
    }

    @JsonIgnore
    public boolean isType(InvoiceType invoiceType, TransactionType transactionType) {
        // True only if both match; e.g. invoiceType "4" with transactionType "1" satisfies
        // isType(Advance, Refund). The transaction type is not parsed when the invoice type
        // already fails.
        return isInvoiceType(invoiceType) && isTransactionType(transactionType);
    }
}
