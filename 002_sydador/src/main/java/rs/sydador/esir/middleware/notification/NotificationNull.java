/*
 * No-op notification handler registered at the lowest priority, so the factory still has a handler
 * when no tray-based one registered.
 */
package rs.sydador.esir.middleware.notification;

import rs.sydador.esir.middleware.system.Context;

public class NotificationNull extends NotificationHandler {

    static {
        NotificationFactory.register(NotificationNull.class, NotificationFactory.PRIORITY_LOW);
    }

    public NotificationNull(Context context) {
    }

    @Override
    public void start() {
    }

    @Override
    public void localeChanged() {
    }

}
