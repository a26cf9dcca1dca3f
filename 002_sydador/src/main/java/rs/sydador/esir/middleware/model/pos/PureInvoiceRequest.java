package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;

/**
 * The invoice request exactly as the PFR (ESDC API) defines it, without the fields the middleware
 * adds for itself (article links, discounts, PLU). It is made from an InvoiceRequest by a JSON
 * round trip, which drops every field not declared here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PureInvoiceRequest {

    /**
     * Written in Belgrade time with its offset, and read through CustomDateDeserializer.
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

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date referentDocumentDT;

    public List<Item> items;

    public Options options;

    /**
     * The nested classes ignore unknown properties too, so the round trip from InvoiceRequest
     * drops the extra fields at every level instead of failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payment {
        public BigDecimal amount;
        public String paymentType;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public String gtin;
        public String name;
        public BigDecimal quantity;
        public BigDecimal unitPrice;
        public List<String> labels;
        public BigDecimal totalAmount;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Options {
        public Integer omitQRCodeGen;
        public Integer omitTextualRepresentation;
    }
}
