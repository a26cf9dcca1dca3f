package rs.sydador.esir.middleware.model.pos;

import java.util.ResourceBundle;

/**
 * Lists the two transaction types. Each holds two resource keys, one for its display name and one
 * for a counter extension, and both are looked up in a ResourceBundle that the caller passes in.
 */
public enum TransactionType {
    Sale("TRANSACTION_TYPE_SALE", "TRANSACTION_TYPE_SALE_EXT"),
    Refund("TRANSACTION_TYPE_REFUND", "TRANSACTION_TYPE_REFUND_EXT");

    private final String resourceKey;
    private final String resourceKeyExt;

    TransactionType(String resourceKey, String resourceKeyExt) {
        this.resourceKey = resourceKey;
        this.resourceKeyExt = resourceKeyExt;
    }

    /**
     * Throws MissingResourceException when the bundle lacks the key; getCounterExtension fails the
     * same way for the Ext key.
     */
    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }

    public String getCounterExtension(ResourceBundle rb) {
        return rb.getString(resourceKeyExt);
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getResourceKeyExt() {
        return resourceKeyExt;
    }
}
