/*
 * Keeps a map of locally raised alerts, one severity per alert type. When alerts are read, this
 * map is merged with the latest alert lists pushed by the LPFR over a WebSocket. A background
 * thread started by start connects to the LPFR's messaging endpoint whenever VPFR is disabled,
 * asks for alerts and waits for the connection to close. It then retries every 15 seconds. Each
 * change to either source fires every registered callback on a new thread. stop interrupts the
 * thread and clears callbacks and local alerts, so callers must register again after a restart.
 */
package rs.sydador.esir.middleware.service;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.AlertsUpdate;
import rs.sydador.esir.middleware.model.pos.Message;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Service for handling all alerts. Also connects to the LPFR (when VPFR is not enabled)
 * and monitors its messages for alert updates.
 */
public class AlertService {

    private static final Logger logger = LoggerFactory.getLogger(AlertService.class);

    private static final int WEBSOCKET_CLIENT_RETRY_INTERVAL = 15000;

    public interface Callback {
        void alertsChanged();
    }

    private final Context context;
    private final List<Callback> callbackHandlers = new LinkedList<>();

    /**
     * Holds local alerts only; LPFR alerts are kept separately in lpfrAlertsUpdate and never enter
     * this map.
     */
    private final HashMap<Alert.Type, Alert.Severity> alerts = new HashMap<>();

    private Thread thread;

    /**
     * The latest LPFR alert lists, reset to null after each connection ends.
     */
    private AlertsUpdate lpfrAlertsUpdate;

    public AlertService(Context context) {
        this.context = context;
    }

    public AlertService start() {
        startThread();

        logger.info("Service started");

        return this;
    }

    public void stop() {
        try {
            if (thread != null) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }

        thread = null;

        callbackHandlers.clear();
        alerts.clear();

        logger.info("Service stopped");
    }

    public void setAlert(Alert alert, boolean condition) {
        if (condition) {
            addAlert(alert);
        } else {
            removeAlert(alert);
        }
    }

    /**
     * Only raises a type's severity. With a stored severity of ordinal 2, adding ordinal 1 or 2
     * does nothing, while ordinal 3 replaces it and fires callbacks.
     */
    public void addAlert(Alert alert) {
        Alert.Severity currentAlertSeverity = alerts.get(alert.type);
        if (currentAlertSeverity != null && currentAlertSeverity.ordinal() >= alert.severity.ordinal()) {
            return;
        }

        logger.debug("Adding alert {} {}", alert.type, alert.severity);

        alerts.put(alert.type, alert.severity);
        runCallbacks();
    }

    /**
     * Removes the whole entry only when the stored severity is at least the given one. A stored
     * ordinal 1 is kept when removing with ordinal 2, but removed when removing with ordinal 0 or
     * 1.
     */
    public void removeAlert(Alert alert) {
        Alert.Severity currentAlertSeverity = alerts.get(alert.type);
        if (currentAlertSeverity == null || currentAlertSeverity.ordinal() < alert.severity.ordinal()) {
            return;
        }

        logger.debug("Removing alert {} {}", alert.type, alert.severity);

        alerts.remove(alert.type);
        runCallbacks();
    }

    /**
     * Local types match on exact severity, while LPFR types come from the list for that severity.
     * The same type can therefore appear in the results for several severities.
     */
    public Set<Alert.Type> getAlerts(Alert.Severity severity) {
        Set<Alert.Type> result = new HashSet<>();

        for (Map.Entry<Alert.Type, Alert.Severity> entry : alerts.entrySet()) {
            if (entry.getValue() == severity) {
                result.add(entry.getKey());
            }
        }

        if (lpfrAlertsUpdate != null) {
            if (severity == Alert.Severity.Information) {
                result.addAll(lpfrAlertsUpdate.informations);
            } else if (severity == Alert.Severity.Warning) {
                result.addAll(lpfrAlertsUpdate.warnings);
            } else if (severity == Alert.Severity.Critical) {
                result.addAll(lpfrAlertsUpdate.criticals);
            }
        }

        return result;
    }

    /**
     * Changes are detected by comparing the JSON forms, so callbacks fire only when the content
     * differs, not on every message.
     */
    private void setLpfrAlertsUpdate(AlertsUpdate alertsUpdate) {
        boolean hasChanges = alertsUpdate == null && lpfrAlertsUpdate != null
                || alertsUpdate != null && lpfrAlertsUpdate == null
                || Utils.toJson(alertsUpdate).compareTo(Utils.toJson(lpfrAlertsUpdate)) != 0;

        lpfrAlertsUpdate = alertsUpdate;

        if (hasChanges) {
            runCallbacks();
        }
    }

    public boolean hasAlerts(Alert.Severity severity) {
        return !getAlerts(severity).isEmpty();
    }

    public void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
    }

    /**
     * Each callback runs on its own new thread, so the caller never waits and callbacks run in no
     * fixed order relative to each other.
     */
    private void runCallbacks() {
        for (Callback callback : callbackHandlers) {
            new Thread(callback::alertsChanged).start();
        }
    }

    private void startThread() {
        if (thread != null && thread.isAlive()) {
            logger.warn("Thread is already running");
            return;
        }

        thread = new Thread(() -> {
            while (true) {
                try {
                    // While VPFR is enabled no connection is attempted; the setting is checked
                    // again every 15 seconds.
                    while (context.configService.settings.vpfrEnabled) {
                        Thread.sleep(WEBSOCKET_CLIENT_RETRY_INTERVAL);
                    }

                    URI lpfrUri = new URI(context.configService.settings.lpfrUrl);
                    String url = String.format("ws://%s:%d/api/internal/messaging", lpfrUri.getHost(), lpfrUri.getPort());

                    logger.info("Connecting to {}", url);

                    LpfrWebSocketClient client = new LpfrWebSocketClient(context, new URI(url));

                    if (client.connectBlocking()) {
                        logger.info("Connected");

                        // Registering lets settingsChanged close this connection as soon as VPFR
                        // is enabled.
                        context.configService.registerCallback(client);

                        try {
                            client.getAlerts();
                            // Blocks until onClose releases the latch. The finally block
                            // unregisters and closes even when the wait is interrupted.
                            client.awaitClose();
                        } finally {
                            context.configService.unregisterCallback(client);
                            client.close();
                        }

                        // LPFR alerts are dropped once the connection is gone, which fires
                        // callbacks if any were held.
                        setLpfrAlertsUpdate(null);
                    } else {
                        logger.info("Unable to connect, retrying...");
                    }

                    Thread.sleep(WEBSOCKET_CLIENT_RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
        });

        thread.start();
    }

    /**
     * One client is created per connection attempt. As a static class, it reaches the service
     * through context.alertService.
     */
    private static class LpfrWebSocketClient extends WebSocketClient implements ConfigService.Callback {

        private final ConfigService configService;
        private final AlertService alertService;
        /**
         * Starts at a count of one and is released by onClose, which lets awaitClose return.
         */
        private final CountDownLatch closeLatch;

        public LpfrWebSocketClient(Context context, URI serverUri) {
            super(serverUri);

            this.configService = context.configService;
            this.alertService = context.alertService;

            closeLatch = new CountDownLatch(1);
        }

        public void awaitClose() throws InterruptedException {
            closeLatch.await();
        }

        public void getAlerts() {
            send(Utils.toJson(new Message(Message.Type.Request, "GetAlerts")));
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            logger.debug("Connection opened");
        }

        @Override
        public void onMessage(String messageJson) {
            logger.debug("Received message: {}", messageJson);

            Message message = Utils.fromJson(messageJson, Message.class);

            if (message == null) {
                return;
            }

            if (message.type == Message.Type.AlertsUpdate) {
                // message.data is turned into an AlertsUpdate by a JSON round trip. Other message
                // types and messages that fail to parse are ignored.
                AlertsUpdate alertsUpdate = Utils.fromJson(Utils.toJson(message.data), AlertsUpdate.class);

                alertService.setLpfrAlertsUpdate(alertsUpdate);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            logger.debug("Connection closed");

            closeLatch.countDown();
        }

        @Override
        public void onError(Exception e) {
            logger.warn("Error: {}", e.toString());
        }

        @Override
        public void settingsChanged() {
            // Closing triggers onClose, which ends awaitClose in the service thread; the thread
            // then waits until VPFR is disabled again.
            if (configService.settings.vpfrEnabled) {
                close();
            }
        }

        @Override
        public void applicationLocaleChanged() {
        }
    }
}
