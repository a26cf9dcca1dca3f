/*
 * Defines the six callbacks a notification handler receives: LPFR state, local audit state, secure
 * element amount sum, alerts, custom messages and locale changes.
 */
package rs.sydador.lpfr.notification;

import java.math.BigDecimal;

import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.LPFR;

/**
 * Abstract notification handler
 */
public abstract class NotificationHandler {
    /**
     * The Context is ignored here, but subclasses still need a Context constructor so
     * NotificationFactory can build them.
     */
    public NotificationHandler(Context context) {

    }

    public abstract void notifyLpfrState(LPFR.State state);

    public abstract void notifyLocalAuditState(FileCommunicationService.State state);

    public abstract void notifySecureElementAmountSumChanged(BigDecimal amountSum);

    public abstract void notifyAlertsChanged();

    public abstract void notifyCustom(String message);

    public abstract void localeChanged();
}
