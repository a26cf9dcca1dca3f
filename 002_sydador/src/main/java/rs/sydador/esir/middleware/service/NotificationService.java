/*
 * Owns the notification handler and keeps it in step with configuration. start() registers the
 * service as a config callback before starting the handler, and stop() unregisters it. Application
 * locale changes are passed on to the handler. Settings-change events are received and ignored.
 */
package rs.sydador.esir.middleware.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.notification.NotificationFactory;
import rs.sydador.esir.middleware.notification.NotificationHandler;
import rs.sydador.esir.middleware.system.Context;

public class NotificationService implements ConfigService.Callback {
    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);

    private final Context context;
    private final ConfigService configService;
    private final NotificationHandler notificationHandler;

    public NotificationService(Context context) {
        this.context = context;
        this.configService = context.configService;

        // The handler is created when the service is built, so getNotificationHandler() returns it
        // even before start().
        notificationHandler = NotificationFactory.getInstance(context);
    }

    public NotificationService start() {
        configService.registerCallback(this);
        notificationHandler.start();

        logger.info("Service started");
        return this;
    }

    public void stop() {
        configService.unregisterCallback(this);

        logger.info("Service stopped");
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    @Override
    public void applicationLocaleChanged() {
        notificationHandler.localeChanged();
    }

    @Override
    public void settingsChanged() {

    }
}
