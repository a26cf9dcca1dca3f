package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Status of a purchase invoice on SEF. A status name this list does not know reads as Unknown, so
 * a new SEF status does not break the sync.
 */
public enum PurchaseInvoiceStatus {
    New,
    Seen,
    Reminded,
    ReNotified,
    Approved,
    Rejected,
    Cancelled,
    Storno,
    Deleted,
    Unknown;

    /**
     * Jackson calls this for each status string. Case is ignored, so "seen" gives Seen. A null or
     * unknown name gives Unknown.
     */
    @JsonCreator
    public static PurchaseInvoiceStatus fromValue(String value) {
        for (PurchaseInvoiceStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return Unknown;
    }
}
