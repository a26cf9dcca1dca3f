package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Status of a sales invoice on SEF. A status name this list does not know reads as Unknown, so a
 * new SEF status does not break the sync.
 */
public enum SalesInvoiceStatus {
    New,
    Draft,
    Sent,
    Paid,
    Mistake,
    OverDue,
    Archived,
    Sending,
    Deleted,
    Approved,
    Rejected,
    Cancelled,
    Storno,
    Unknown;

    /**
     * Jackson calls this for each status string. Case is ignored, so "overdue" gives OverDue. A
     * null or unknown name gives Unknown.
     */
    @JsonCreator
    public static SalesInvoiceStatus fromValue(String value) {
        for (SalesInvoiceStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return Unknown;
    }
}
