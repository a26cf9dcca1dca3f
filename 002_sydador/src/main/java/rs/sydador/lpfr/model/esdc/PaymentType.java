package rs.sydador.lpfr.model.esdc;

import java.util.ResourceBundle;

/**
 * The ordinal of each constant is the numeric payment type code accepted in invoice requests.
 */
public enum PaymentType {
    /**
     * Other is code 0 and MobileMoney code 6. Inserting or reordering constants changes what
     * numeric codes in requests mean, so new ones go at the end.
     */
    Other("PAYMENT_TYPE_OTHER"),
    Cash("PAYMENT_TYPE_CASH"),
    Card("PAYMENT_TYPE_CARD"),
    Check("PAYMENT_TYPE_CHECK"),
    WireTransfer("PAYMENT_TYPE_WIRE_TRANSFER"),
    Voucher("PAYMENT_TYPE_VOUCHER"),
    MobileMoney("PAYMENT_TYPE_MOBILE_MONEY");

    private final String resourceKey;

    PaymentType(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    /**
     * Throws MissingResourceException when the bundle lacks the key.
     */
    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }
}
