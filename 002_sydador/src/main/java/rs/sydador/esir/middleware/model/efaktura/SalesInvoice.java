package rs.sydador.esir.middleware.model.efaktura;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceStatus;

/**
 * A locally stored sales (outgoing) e-invoice: the SEF status fields plus the content parsed from
 * its UBL document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesInvoice {

    /**
     * Unlike PurchaseInvoice, no read or import state is kept for sales invoices.
     */
    public long invoiceId; // SEF invoice id
    public String invoiceNumber;
    public InvoiceDocument.Type type;
    /**
     * Serialized as a Belgrade calendar day, the zone formatDate uses when writing UBL.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "Europe/Belgrade")
    public Date issueDate;
    /**
     * Serialized with milliseconds and the Belgrade offset, e.g. T10:15:00.000+01:00, so the
     * instant is kept.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date createdAt;
    public BigDecimal totalAmount;
    public String currency;
    public Party supplier;
    public Party customer;
    public SalesInvoiceStatus status;
    public String comment;
    public String cancelComment;
    public String stornoComment;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date lastModifiedUtc;
    public List<String> attachments; // attachment ids; the PDF of attachment i is stored as "<id>-<i>.pdf"

}
