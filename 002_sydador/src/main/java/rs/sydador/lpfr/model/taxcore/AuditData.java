/*
 * Pairs an invoice request with the response returned for it; the two-argument constructor stores
 * the response in the field named result.
 */
package rs.sydador.lpfr.model.taxcore;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;

public class AuditData {
    public InvoiceRequest request;
    public InvoiceResponse result;

    public AuditData() {
    }

    public AuditData(InvoiceRequest request, InvoiceResponse response) {
        this.request = request;
        this.result = response;
    }
}
