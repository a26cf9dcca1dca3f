package rs.sydador.esir.middleware.model.pos;

/**
 * Body of the LPFR's POST /api/internal/notification: a custom notification for the LPFR to show,
 * or null to clear it.
 */
public class NotificationRequest {
    /**
     * No NON_NULL rule here: a null message has to reach the LPFR to clear it.
     */
    public String message;
}
