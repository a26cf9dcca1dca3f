package rs.sydador.esir.middleware.model.pos;

import java.util.ResourceBundle;

/**
 * The display text comes from the resource bundle, so the constant names themselves are never
 * shown to users.
 */
public enum PaymentType {
    Other(0, 6, "PAYMENT_TYPE_OTHER"),
    Cash(1, 0, "PAYMENT_TYPE_CASH"),
    Card(2, 1, "PAYMENT_TYPE_CARD"),
    Check(3, 2, "PAYMENT_TYPE_CHECK"),
    WireTransfer(4, 3, "PAYMENT_TYPE_WIRE_TRANSFER"),
    Voucher(5, 4, "PAYMENT_TYPE_VOUCHER"),
    MobileMoney(6, 5, "PAYMENT_TYPE_MOBILE_MONEY");

    private final int id;
    private final int order;
    private final String resourceKey;

    PaymentType(int id, int order, String key) {
        this.id = id;
        this.order = order;
        this.resourceKey = key;
    }

    /**
     * The payment type code of the fiscal API (0 Other ... 6 MobileMoney), as kept in
     * allowedPaymentTypes.
     */
    public int getId() {
        return id;
    }

    /**
     * Position in lists of payments: cash first, then the other types by code, and Other (other
     * cashless payment) last.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Throws MissingResourceException when the bundle lacks the key.
     */
    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }
}
