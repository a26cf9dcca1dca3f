/*
 * Registers a do-nothing handler at low priority, so a fallback exists once this class is loaded.
 */
package rs.sydador.esir.middleware.notification;

import rs.sydador.esir.middleware.system.Context;

/**
 * No-op notification handler
 */
public class NotificationNull extends NotificationHandler {
    static {
        NotificationFactory.register(NotificationNull.class, NotificationFactory.PRIORITY_LOW);
    }

    public NotificationNull(Context context) {
    }
}
