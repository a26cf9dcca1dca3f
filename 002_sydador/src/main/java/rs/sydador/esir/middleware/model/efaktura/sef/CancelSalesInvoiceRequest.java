package rs.sydador.esir.middleware.model.efaktura.sef;

/**
 * Body of POST /api/publicApi/sales-invoice/cancel.
 */
public class CancelSalesInvoiceRequest {

    public long invoiceId;
    /**
     * Jackson uses the field name as the JSON key, so this spelling must stay.
     */
    public String cancelComments;

}
