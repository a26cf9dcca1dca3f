package rs.sydador.esir.middleware.model.pos;

import java.util.ResourceBundle;

/**
 * The display text comes from the resource bundle, so the constant names themselves are never
 * shown to users.
 */
public enum PaymentType {
    Other("PAYMENT_TYPE_OTHER"),
    Cash("PAYMENT_TYPE_CASH"),
    Card("PAYMENT_TYPE_CARD"),
    Check("PAYMENT_TYPE_CHECK"),
    WireTransfer("PAYMENT_TYPE_WIRE_TRANSFER"),
    Voucher("PAYMENT_TYPE_VOUCHER"),
    MobileMoney("PAYMENT_TYPE_MOBILE_MONEY");

    private final String resourceKey;

    PaymentType(String key) {
        this.resourceKey = key;
    }

    /**
     * Throws MissingResourceException when the bundle lacks the key.
     */
    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }
}
