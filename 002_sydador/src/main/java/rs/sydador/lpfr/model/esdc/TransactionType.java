package rs.sydador.lpfr.model.esdc;

import java.util.ResourceBundle;

/**
 * The ordinal of each constant is sent to the secure element and read back from its responses,
 * so the order of the constants must not change.
 */
public enum TransactionType {
    /**
     * Sale is code 0 and Refund code 1, also as numeric codes in requests. New constants belong at
     * the end.
     */
    Sale("TRANSACTION_TYPE_SALE", "TRANSACTION_TYPE_SALE_EXT"),
    Refund("TRANSACTION_TYPE_REFUND", "TRANSACTION_TYPE_REFUND_EXT");

    private final String resourceKey;
    private final String resourceKeyExt;

    TransactionType(String resourceKey, String resourceKeyExt) {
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
     * Appended after the invoice type's extension. Throws MissingResourceException like
     * getDisplayName.
     */
    public String getCounterExtension(ResourceBundle rb) {
        return rb.getString(resourceKeyExt);
    }
}
