/*
 * Holds the NotificationHandler that NotificationFactory returns for the context at construction
 * and hands it out through getNotificationHandler. Start and stop do nothing, so the handler
 * exists as soon as the service is built.
 */
package rs.sydador.esir.middleware.service;

import rs.sydador.esir.middleware.notification.NotificationFactory;
import rs.sydador.esir.middleware.notification.NotificationHandler;
import rs.sydador.esir.middleware.system.Context;

public class NotificationService {
    private final Context context;
    private final NotificationHandler notificationHandler;

    public NotificationService(Context context) {
        this.context = context;
        notificationHandler = NotificationFactory.getInstance(context);
    }

    public NotificationService start() {
        return this;
    }

    public void stop() {
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }
}
