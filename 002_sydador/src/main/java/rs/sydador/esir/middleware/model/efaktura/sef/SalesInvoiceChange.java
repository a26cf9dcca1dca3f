package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One status change of a sales invoice (POST /api/publicApi/sales-invoice/changes).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class SalesInvoiceChange {

    public Long eventId;
    public String date;
    public SalesInvoiceStatus newInvoiceStatus;
    // Primitive, so an absent id reads as 0, unlike the boxed eventId, which stays null.
    public long salesInvoiceId;
    public String comment;

}
