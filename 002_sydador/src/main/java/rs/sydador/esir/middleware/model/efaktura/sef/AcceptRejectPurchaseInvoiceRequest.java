package rs.sydador.esir.middleware.model.efaktura.sef;

/**
 * Body of POST /api/publicApi/purchase-invoice/acceptRejectPurchaseInvoice.
 */
public class AcceptRejectPurchaseInvoiceRequest {

    public long invoiceId;
    /**
     * true accepts and false rejects; comment is sent in both cases.
     */
    public boolean accepted;
    public String comment;

}
