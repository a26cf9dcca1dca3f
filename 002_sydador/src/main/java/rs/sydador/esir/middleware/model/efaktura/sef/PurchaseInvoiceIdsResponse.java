package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Ids of all purchase invoices (POST /api/publicApi/purchase-invoice/ids).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class PurchaseInvoiceIdsResponse {

    // Stays null, not an empty list, when the property is absent from the answer.
    public List<Long> purchaseInvoiceIds;

}
