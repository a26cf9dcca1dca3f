package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of POST /api/publicApi/sales-invoice/ubl: the ids SEF gave the new invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class CreateSalesInvoiceResponse {

    // Boxed Long, so an id SEF leaves out of the answer stays null instead of reading as 0.
    public Long invoiceId;
    public Long purchaseInvoiceId;
    public Long salesInvoiceId;

}
