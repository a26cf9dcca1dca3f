/*
 * Sale or Refund, each with bundle keys for its display name and its counter extension.
 */
package rs.sydador.esir.middleware.model.pos;

import java.util.ResourceBundle;

public enum TransactionType {
    Sale("TRANSACTION_TYPE_SALE", "TRANSACTION_TYPE_SALE_EXT"),
    Refund("TRANSACTION_TYPE_REFUND", "TRANSACTION_TYPE_REFUND_EXT");

    private final String resourceKey;
    private final String resourceKeyExt;

    TransactionType(String key, String keyExt) {
        this.resourceKey = key;
        this.resourceKeyExt = keyExt;
    }

    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }

    /**
     * The bundle must hold the key, or getString throws.
     */
    public String getCounterExtension(ResourceBundle rb) { return rb.getString(resourceKeyExt); }
}
