package rs.sydador.lpfr.service;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Alert;

/**
 * Holds the active alerts raised by the services, at most one severity per alert type, and
 * notifies listeners (tray notification, messaging web socket) when they change.
 */
public class AlertService {
    private static final Logger logger = LoggerFactory.getLogger(AlertService.class);

    public interface Callback {
        void alertsChanged();
    }

    private final List<Callback> callbackHandlers = new LinkedList<>();

    /**
     * Holds only the highest severity per alert type.
     */
    private final Map<Alert.Type, Alert.Severity> alerts = new EnumMap<>(Alert.Type.class);

    public AlertService start() {
        logger.info("Service started");
        return this;
    }

    /**
     * Drops all alerts and listeners; after a restart the services raise their alerts again and
     * listeners register again.
     */
    public void stop() {
        synchronized (this) {
            callbackHandlers.clear();
            alerts.clear();
        }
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
     * A lower or equal severity never replaces a higher one already present; in that case no
     * listener is notified.
     */
    public void addAlert(Alert alert) {
        synchronized (this) {
            Alert.Severity currentSeverity = alerts.get(alert.type);
            // Severity rank is the enum's declaration order: a later constant is more severe, so
            // reordering Alert.Severity changes which alert wins.
            if (currentSeverity != null && currentSeverity.ordinal() >= alert.severity.ordinal()) {
                return;
            }
            logger.debug("Adding alert {} {}", alert.type, alert.severity);
            alerts.put(alert.type, alert.severity);
        }
        // Listeners are started after the lock is released and learn only that something changed;
        // they read the state through getAlerts, which may already include later changes.
        runCallbacks();
    }

    /**
     * Removes the alert type when its stored severity is at least the given one: clearing a
     * Warning also clears a stored Critical, but clearing a Critical leaves a stored Warning.
     */
    public void removeAlert(Alert alert) {
        synchronized (this) {
            Alert.Severity currentSeverity = alerts.get(alert.type);
            if (currentSeverity == null || currentSeverity.ordinal() < alert.severity.ordinal()) {
                return;
            }
            logger.debug("Removing alert {} {}", alert.type, alert.severity);
            alerts.remove(alert.type);
        }
        runCallbacks();
    }

    /**
     * The alert types currently held at exactly the given severity.
     */
    public synchronized Set<Alert.Type> getAlerts(Alert.Severity severity) {
        // A fresh set, so callers can iterate it without holding the lock.
        Set<Alert.Type> result = EnumSet.noneOf(Alert.Type.class);
        for (Map.Entry<Alert.Type, Alert.Severity> entry : alerts.entrySet()) {
            // An exact match: with only a Critical stored, hasAlerts(Warning) is false.
            if (entry.getValue() == severity) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public boolean hasAlerts(Alert.Severity severity) {
        return !getAlerts(severity).isEmpty();
    }

    public synchronized void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
        logger.debug("Registered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    public synchronized void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
        logger.debug("Unregistered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    /**
     * Each listener runs on its own thread, so a slow listener holds up neither the caller nor the
     * other listeners.
     */
    private void runCallbacks() {
        List<Callback> callbacks;
        synchronized (this) {
            // Snapshot under the lock: listeners registered or removed meanwhile do not disturb
            // this round of notifications.
            callbacks = new LinkedList<>(callbackHandlers);
        }
        for (Callback callback : callbacks) {
            // One new thread per listener per change; the order in which listeners run is not
            // fixed.
            new Thread(callback::alertsChanged).start();
        }
    }
}
