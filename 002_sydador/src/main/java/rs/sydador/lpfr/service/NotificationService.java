/*
 * Relays events from the LPFR core, file communication, configuration, secure element and alert
 * services to a single NotificationHandler obtained from NotificationFactory. The constructor only
 * collects the services; callbacks are registered in start and removed in stop, so no events
 * arrive before start. Each callback reads the current value from its source service at the time
 * of the call and passes it on, except secure element state changes, which produce nothing.
 */
package rs.sydador.lpfr.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.notification.NotificationFactory;
import rs.sydador.lpfr.notification.NotificationHandler;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.LPFR;

public class NotificationService implements LPFR.Callback, FileCommunicationService.Callback, ConfigService.Callback, SecureElementService.Callback, AlertService.Callback {
    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);

    private final Context context;
    private final LPFR lpfr;
    private final FileCommunicationService fileCommunicationService;
    private final ConfigService configService;
    private final SecureElementService secureElementService;
    private final AlertService alertService;
    private final NotificationHandler notificationHandler;

    public NotificationService(Context context) {
        this.context = context;
        lpfr = context.lpfr;
        fileCommunicationService = context.fileCommunicationService;
        configService = context.configService;
        secureElementService = context.secureElementService;
        alertService = context.alertService;
        // Created once and shared through getNotificationHandler; setCustomNotification passes
        // text straight to it.
        notificationHandler = NotificationFactory.getInstance(context);
    }

    public NotificationService start() {
        lpfr.registerCallback(this);
        fileCommunicationService.registerCallback(this);
        configService.registerCallback(this);
        alertService.registerCallback(this);
        secureElementService.registerCallback(this);
        logger.info("Service started");
        return this;
    }

    public void stop() {
        lpfr.unregisterCallback(this);
        fileCommunicationService.unregisterCallback(this);
        configService.unregisterCallback(this);
        alertService.unregisterCallback(this);
        secureElementService.unregisterCallback(this);
        logger.info("Service stopped");
    }

    public void setCustomNotification(String message) {
        notificationHandler.notifyCustom(message);
    }

    @Override
    public void lpfrStateChanged() {
        notificationHandler.notifyLpfrState(lpfr.getState());
    }

    /**
     * Only the sum change from the secure element service is forwarded; state changes produce no
     * notification.
     */
    @Override public void secureElementStateChanged() {}

    @Override
    public void alertsChanged() {
        notificationHandler.notifyAlertsChanged();
    }

    @Override
    public void secureElementSumChanged() {
        notificationHandler.notifySecureElementAmountSumChanged(secureElementService.getAmountSumValue());
    }

    @Override
    public void fileCommunicationStateChanged() {
        notificationHandler.notifyLocalAuditState(fileCommunicationService.getState());
    }

    @Override
    public void applicationLocaleChanged() {
        // No value is passed; the handler is only told that the locale changed.
        notificationHandler.localeChanged();
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }
}
