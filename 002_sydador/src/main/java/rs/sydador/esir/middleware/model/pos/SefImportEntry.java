package rs.sydador.esir.middleware.model.pos;

import java.math.BigDecimal;

/**
 * Result of importing one line of a purchase e-invoice into the articles. On Error, error holds
 * the reason; otherwise oldQuantity (null for a Created article) and newQuantity show the stock
 * change.
 */
public class SefImportEntry {

    public enum Status {
        Created,
        Updated,
        Error
    }

    public String articleName;
    public BigDecimal invoiceQuantity;
    public String uom;
    public Status status;
    public String error;
    /**
     * Null for Created, because the article did not exist before; set for Updated.
     */
    public BigDecimal oldQuantity;
    public BigDecimal newQuantity;
}
