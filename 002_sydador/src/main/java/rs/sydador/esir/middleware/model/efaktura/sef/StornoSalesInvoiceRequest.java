package rs.sydador.esir.middleware.model.efaktura.sef;

/**
 * Body of POST /api/publicApi/sales-invoice/storno.
 */
public class StornoSalesInvoiceRequest {

    /**
     * Primitive, so an id that was never set is sent as 0.
     */
    public long invoiceId;
    public String stornoNumber;
    public String stornoComment;

}
