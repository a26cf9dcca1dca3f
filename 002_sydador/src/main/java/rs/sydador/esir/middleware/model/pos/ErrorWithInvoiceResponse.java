package rs.sydador.esir.middleware.model.pos;

/**
 * An error that happened after the invoice was fiscalized (printing, EFT POS, e-mail). It carries
 * the fiscal response, because the invoice exists even though the request failed.
 */
public class ErrorWithInvoiceResponse extends ErrorResponse {

    public InvoiceResponse invoiceResponse;

    /**
     * Stores the given response itself. The invoice already exists, so callers pass its fiscal
     * result.
     */
    public ErrorWithInvoiceResponse(int statusCode, String message, InvoiceResponse invoiceResponse) {
        super(statusCode, message);
        this.invoiceResponse = invoiceResponse;
    }
}
