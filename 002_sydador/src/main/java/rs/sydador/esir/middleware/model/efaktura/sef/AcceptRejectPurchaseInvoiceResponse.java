package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of POST /api/publicApi/purchase-invoice/acceptRejectPurchaseInvoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class AcceptRejectPurchaseInvoiceResponse {

    // Property names match regardless of case, so both Success and success bind here.
    public boolean success;
    public String message;

}
