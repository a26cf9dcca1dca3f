package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The last signed invoice, stored per request id so a client can fetch the response again.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LastInvoice {
    public String requestId;
    public InvoiceRequest invoiceRequest;
    public InvoiceResponse invoiceResponse;

    /**
     * Needed by Jackson to read a stored last invoice back.
     */
    public LastInvoice() {
    }

    /**
     * Keeps the given objects as they are, so later changes to them show in this record.
     */
    public LastInvoice(String requestId, InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
        this.requestId = requestId;
        this.invoiceRequest = invoiceRequest;
        this.invoiceResponse = invoiceResponse;
    }
}
