package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One status change of a purchase invoice (POST /api/publicApi/purchase-invoice/changes).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class PurchaseInvoiceChange {

    public Long eventId;
    public String date;
    public PurchaseInvoiceStatus newInvoiceStatus;
    // Primitive, so an absent id reads as 0, unlike the boxed eventId, which stays null.
    public long purchaseInvoiceId;
    public String comment;

}
