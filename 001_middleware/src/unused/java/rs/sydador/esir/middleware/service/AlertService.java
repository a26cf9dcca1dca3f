/*
 * Tracks which alerts are active and tells listeners when the set changes. Local alerts live in a
 * map of type to severity, fed by setAlert, addAlert and removeAlert. A background thread keeps a
 * WebSocket open to the LPFR and stores the latest AlertsUpdate it pushes. getAlerts merges both
 * sources, and every change to either source runs each registered callback on its own new thread.
 * start launches the connection thread; stop interrupts it and clears the callbacks and local
 * alerts.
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

public class AlertService {
    private static final Logger logger = LoggerFactory.getLogger(AlertService.class);
    /**
     * Pause in milliseconds (15 seconds) before each new connection attempt, whether the last one
     * failed or closed.
     */
    private static final int WEBSOCKET_CLIENT_RETRY_INTERVAL = 15*1000;

    private final Context context;
    private final List<Callback> callbackHandlers = new LinkedList<>();
    /**
     * Holds at most one severity per type; addAlert and removeAlert compare severities by enum
     * ordinal.
     */
    private final HashMap<Alert.Type, Alert.Severity> alerts = new HashMap<>();
    
    private Thread thread;
    
    /**
     * Last update pushed by the LPFR, replaced as a whole on each push; being private, it is
     * written only through setLpfrAlertsUpdate from the WebSocket client.
     */
    private AlertsUpdate lpfrAlertsUpdate;

    public AlertService(Context context) {
        this.context = context;
    }

    public AlertService start() {
        startThread();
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
    }

    public void setAlert(Alert alert, boolean condition) {
        if (condition)
            addAlert(alert);
        else
            removeAlert(alert);
    }

    public void addAlert(Alert alert) {
        Alert.Severity currentAlertSeverity = alerts.get(alert.type);
        // An alert never lowers or repeats an existing severity. With ordinal 1 stored, adding
        // ordinal 0 or 1 returns here, while adding ordinal 2 replaces it.
        if (currentAlertSeverity != null && currentAlertSeverity.ordinal() >= alert.severity.ordinal()) return;

        logger.warn("Adding alert {} {}", alert.type, alert.severity);
        // Information alerts are only logged locally. Critical is reported to fisService as ERROR
        // and any other level as WARNING.
        if (alert.severity != Alert.Severity.Information) {
            String severity = alert.severity == Alert.Severity.Critical ? "ERROR" : "WARNING";
            context.fisService.logMessageAsync(severity, String.format("Adding alert %s %s", alert.type, alert.severity));
        }

        alerts.put(alert.type, alert.severity);
        runCallbacks();
    }

    public void removeAlert(Alert alert) {
        Alert.Severity currentAlertSeverity = alerts.get(alert.type);
        // Removal happens only if the stored severity is at least the one given. With ordinal 2
        // stored, removing ordinal 1 clears the type; with ordinal 1 stored, removing ordinal 2
        // leaves it.
        if (currentAlertSeverity == null || currentAlertSeverity.ordinal() < alert.severity.ordinal()) return;

        logger.info("Removing alert {} {}", alert.type, alert.severity);
        context.fisService.logMessageAsync("INFO", String.format("Removing alert %s %s", alert.type, alert.severity));
        alerts.remove(alert.type);

        runCallbacks();
    }

    public Set<Alert.Type> getAlerts(Alert.Severity severity) {
        Set<Alert.Type> result = new HashSet<>();
        // Only local entries at exactly the requested severity are taken, then the LPFR list for
        // that severity is added; the set drops duplicates across the two sources.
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

    private void setLpfrAlertsUpdate(AlertsUpdate alertsUpdate) {
        // Callbacks fire only on a change: when exactly one of the old and new updates is null, or
        // when their JSON forms differ.
        boolean hasChanges = (alertsUpdate == null && lpfrAlertsUpdate != null)
                || (alertsUpdate != null && lpfrAlertsUpdate == null)
                || Utils.toJson(alertsUpdate).compareTo(Utils.toJson(lpfrAlertsUpdate)) != 0;

        lpfrAlertsUpdate = alertsUpdate;

        if (hasChanges) {
            runCallbacks();
        }
    }

    public boolean hasAlerts(Alert.Severity severity) {
        return getAlerts(severity).size() > 0;
    }

    public void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
    }

    private void runCallbacks() {
        for (Callback callback : callbackHandlers) {
            // Each callback gets its own thread, so the caller isn't blocked, and callbacks may
            // run at the same time as each other and as later alert changes.
            new Thread(callback::alertsChanged).start();
        }
    }

    private void startThread() {
        // A second start while the thread is alive is ignored, so only one connection loop runs.
        if (thread != null && thread.isAlive()) {
            logger.warn("Thread is already running");
            return;
        }

        thread = new Thread(() -> {
            while (true) {
                try {
                    URI lpfrUri = new URI(context.configService.settings.lpfrUrl);
                    String url = String.format("ws://%s:%d/api/internal/messaging", lpfrUri.getHost(), lpfrUri.getPort());
                    logger.info("Connecting to {}", url);

                    LpfrWebSocketClient client = new LpfrWebSocketClient(context, new URI(url));

                    if (client.connectBlocking()) {
                        logger.info("Connected");
                        client.getAlerts();
                        // Blocks until onClose releases the latch; the loop then sleeps and
                        // reconnects.
                        client.awaitClose();
                    } else {
                        logger.info("Unable to connect, retrying...");
                    }

                    Thread.sleep(WEBSOCKET_CLIENT_RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    logger.error("Exception: {}", e.toString());
                }
            }
        });
        thread.start();
    }

    private static class LpfrWebSocketClient extends WebSocketClient {
        private final AlertService alertService;
        private final CountDownLatch closeLatch;

        public LpfrWebSocketClient(Context context, URI serverUri) {
            super(serverUri);

            // The static nested class has no outer instance, so updates go to the AlertService
            // held by the context.
            this.alertService = context.alertService;
            closeLatch = new CountDownLatch(1);
        }

        public void awaitClose() throws InterruptedException {
            closeLatch.await();
        }

        public void getAlerts() {
            this.send(Utils.toJson(new Message(Message.Type.Request, "GetAlerts")));
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            logger.debug("Connection opened");
        }

        @Override
        public void onMessage(String messageJson) {
            logger.debug("Received message: {}", messageJson);

            Message message = Utils.fromJson(messageJson, Message.class);
            if (message == null) return;

            if (message.type == Message.Type.AlertsUpdate) {
                // The message data arrives untyped, so it is turned back into JSON and parsed
                // again as an AlertsUpdate; other message types are ignored.
                AlertsUpdate alertsUpdate = Utils.fromJson(Utils.toJson(message.data), AlertsUpdate.class);
                alertService.setLpfrAlertsUpdate(alertsUpdate);
            }
        }

        @Override
        public void onClose(int i, String s, boolean b) {
            logger.debug("Connection closed");
            closeLatch.countDown();
        }

        @Override
        public void onError(Exception e) {
            logger.warn("Error: {}", e.toString());
        }
    }

    public interface Callback {
        void alertsChanged();
    }
}
