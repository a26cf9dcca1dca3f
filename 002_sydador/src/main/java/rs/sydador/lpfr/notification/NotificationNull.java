/*
 * Supplies a notification handler whose callbacks all do nothing. It is registered at the lowest
 * priority, so NotificationFactory picks it only when no handler with a smaller priority value is
 * registered.
 */
package rs.sydador.lpfr.notification;

import java.math.BigDecimal;

import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.LPFR;

/**
 * Null implementation of notification handler, does not emit any notifications
 */
public class NotificationNull extends NotificationHandler {
    static {
        // Registration runs when the class is initialized, so this fallback counts only once the
        // class has been loaded.
        NotificationFactory.register(NotificationNull.class, NotificationFactory.PRIORITY_LOW);
    }

    public NotificationNull(Context context) {
        super(context);
    }

    @Override
    public void notifyLpfrState(LPFR.State state) {

    }

    @Override
    public void notifyLocalAuditState(FileCommunicationService.State state) {

    }

    @Override
    public void notifySecureElementAmountSumChanged(BigDecimal amountSum) {

    }

    @Override
    public void notifyAlertsChanged() {

    }

    @Override
    public void notifyCustom(String message) {

    }

    @Override
    public void localeChanged() {

    }
}
