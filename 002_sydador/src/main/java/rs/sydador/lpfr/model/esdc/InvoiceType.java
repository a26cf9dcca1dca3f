package rs.sydador.lpfr.model.esdc;

import java.util.ResourceBundle;

/**
 * The ordinal of each constant is sent to the secure element and read back from its responses,
 * so the order of the constants must not change. Each constant carries two resource bundle keys,
 * one for the display name and one for the counter extension.
 */
public enum InvoiceType {
    /**
     * The ordinals 0 to 4 are also the numeric codes accepted by InvoiceRequest.parseInvoiceType.
     * New constants belong at the end.
     */
    Normal("INVOICE_TYPE_NORMAL", "INVOICE_TYPE_NORMAL_EXT"),
    Proforma("INVOICE_TYPE_PROFORMA", "INVOICE_TYPE_PROFORMA_EXT"),
    Copy("INVOICE_TYPE_COPY", "INVOICE_TYPE_COPY_EXT"),
    Training("INVOICE_TYPE_TRAINING", "INVOICE_TYPE_TRAINING_EXT"),
    Advance("INVOICE_TYPE_ADVANCE", "INVOICE_TYPE_ADVANCE_EXT");

    private final String resourceKey;
    private final String resourceKeyExt;

    InvoiceType(String resourceKey, String resourceKeyExt) {
        this.resourceKey = resourceKey;
        this.resourceKeyExt = resourceKeyExt;
    }

    /**
     * Throws MissingResourceException when the bundle lacks the key.
     */
    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }

    /**
     * Throws MissingResourceException like getDisplayName. The result is the first part of the
     * counter extension, before the transaction type's.
     */
    public String getCounterExtension(ResourceBundle rb) {
        return rb.getString(resourceKeyExt);
    }
}
