/*
 * Maps each invoice type to two resource bundle keys, one for its display name and one for its
 * counter extension, and reads the text from the bundle the caller passes in.
 */
package rs.sydador.esir.middleware.model.pos;

import java.util.ResourceBundle;

public enum InvoiceType {
    Normal("INVOICE_TYPE_NORMAL", "INVOICE_TYPE_NORMAL_EXT"),
    Proforma("INVOICE_TYPE_PROFORMA", "INVOICE_TYPE_PROFORMA_EXT"),
    Copy("INVOICE_TYPE_COPY", "INVOICE_TYPE_COPY_EXT"),
    Training("INVOICE_TYPE_TRAINING", "INVOICE_TYPE_TRAINING_EXT"),
    Advance("INVOICE_TYPE_ADVANCE", "INVOICE_TYPE_ADVANCE_EXT");

    private final String resourceKey;
    private final String resourceKeyExt;

    InvoiceType(String key, String keyExt) {
        this.resourceKey = key;
        this.resourceKeyExt = keyExt;
    }

    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }

    /**
     * The bundle's getString throws MissingResourceException if the bundle lacks the key.
     */
    public String getCounterExtension(ResourceBundle rb) { return rb.getString(resourceKeyExt); }
}
