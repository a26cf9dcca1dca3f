package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

/**
 * SEF purchase invoice status record (GET /api/publicApi/purchase-invoice).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class PurchaseInvoiceResponse {

    // invoiceId and version are primitive, so values missing from the answer read as 0.
    public long invoiceId;
    public String globUniqId;
    public String comment;
    public String cirStatus;
    public String cirInvoiceId;
    public long version;
    public Date lastModifiedUtc;
    public BigDecimal cirSettledAmount;
    public String vatNumberFactoringCompany;
    public String factoringContractNumber;
    public String cancelComment;
    public String stornoComment;
    // A status name SEF adds later deserializes as Unknown instead of failing the whole record.
    public PurchaseInvoiceStatus status;

}
