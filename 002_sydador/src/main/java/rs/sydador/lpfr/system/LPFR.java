package rs.sydador.lpfr.system;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.service.DeviceService;
import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.service.FisService;
import rs.sydador.lpfr.service.GidsCardService;
import rs.sydador.lpfr.service.NotificationService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.SmartCardService;
import rs.sydador.lpfr.service.StorageService;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.service.ThemeService;

/**
 * The local fiscal processor: owns the context and runs its services.
 * <p>
 * A run starts with {@link #start()}, which returns at once; a thread of its own creates (on the
 * first run), wires and starts the services, the web server last. The state stays Stopped until
 * everything is up, then follows the secure element and TaxCore:
 * <ul>
 * <li>SmartCardNotPresent: no card, or the secure element on it is not read yet;</li>
 * <li>PinRequired: the secure element is ready but its PIN was not given yet, or TaxCore is not
 * ready for the secured element yet;</li>
 * <li>RunningOffline: invoices can be signed, TaxCore is not (yet) reached;</li>
 * <li>RunningOnline: invoices can be signed and TaxCore is reached.</li>
 * </ul>
 * A run ends when {@link #stop()} is called (state Stopped; LpfrServer then starts the same
 * instance again) or fails (state Failed; LpfrServer then exits): a service that cannot be
 * created or started, or a web server that stopped running on its own.
 */
public class LPFR implements SmartCardService.Callback, SecureElementService.Callback, TaxCoreService.Callback {
    private static final Logger logger = LoggerFactory.getLogger(LPFR.class);

    /**
     * How often a running LPFR checks that its web server still runs.
     */
    private static final long HealthCheckInterval = 5000; // 5 s

    public interface Callback {
        void lpfrStateChanged();
    }

    public enum State {
        Stopped,
        Failed,
        SmartCardNotPresent,
        PinRequired,
        RunningOffline,
        RunningOnline
    }

    private final Context context;
    private final List<Callback> callbackHandlers = new LinkedList<>();
    private final Object runLock = new Object();

    /**
     * Volatile, so getState() can read it without a lock; writes happen only inside methods
     * synchronized on this.
     */
    private volatile State state = State.Stopped;
    private Thread runThread;
    /**
     * Guarded by runLock; start() clears it and stop() sets it.
     */
    private boolean stopRequested;
    /**
     * Guarded by the monitor of this; while it is false, updateState ignores service callbacks.
     */
    private boolean running;

    /**
     * Folder paths are stored in absolute form; backupName and backupFolders are stored as given.
     */
    public LPFR(String rootFolder, String dataFolder, String logsFolder, String tempFolder, String backupName, String[] backupFolders) {
        context = new Context();
        context.lpfr = this;
        context.rootFolder = new File(rootFolder).getAbsolutePath();
        context.dataFolder = new File(dataFolder).getAbsolutePath();
        context.logsFolder = new File(logsFolder).getAbsolutePath();
        context.tempFolder = new File(tempFolder).getAbsolutePath();
        context.backupName = backupName;
        context.backupFolders = backupFolders;

        // The config and theme services outlive the runs: LpfrServer sets the application
        // identity and theme on them once, before the first start.
        context.configService = new ConfigService(context);
        context.themeService = new ThemeService(context);
    }

    public Context getContext() {
        return context;
    }

    public State getState() {
        return state;
    }

    /**
     * Starts a run on its own thread and returns at once; ignored while a run is active.
     */
    public void start() {
        synchronized (runLock) {
            // A finished thread is kept, so join() on an ended run returns at once and a new
            // start() is allowed.
            if (runThread != null && runThread.isAlive()) {
                logger.warn("LPFR already running");
                return;
            }
            // Cleared before the new thread starts; otherwise a stop() from the previous run would
            // end the new run at once.
            stopRequested = false;
            runThread = new Thread(this::run, "LPFR");
            runThread.start();
        }
    }

    /**
     * Asks the active run to end; it stops its services and ends in state Stopped.
     */
    public void stop() {
        synchronized (runLock) {
            stopRequested = true;
            // Wakes the run loop's timed wait, so a stop takes effect at once rather than after up
            // to HealthCheckInterval.
            runLock.notifyAll();
        }
    }

    /**
     * Blocks until the active run has ended (state Stopped or Failed); returns at once when no run
     * is active.
     */
    public void join() {
        Thread thread;
        synchronized (runLock) {
            thread = runThread;
        }
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
            // Restores the interrupt flag for the caller; the run itself keeps going.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Synchronized on this, like runCallbacks, so the list is never changed while it is being
     * iterated.
     */
    public synchronized void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
        logger.debug("Registered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    public synchronized void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
        logger.debug("Unregistered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    private void run() {
        logger.info("Starting LPFR");
        // A run after a failed one starts from Stopped again
        setState(State.Stopped);
        // The run ends in Failed only after an exception or when the web server stops; otherwise
        // it ends in Stopped.
        State endState = State.Stopped;
        try {
            startServices();
            // Set only after every service has started, so callbacks fired during startup are
            // ignored; updateState(true) then catches up and always notifies.
            synchronized (this) {
                running = true;
            }
            updateState(true);
            logger.info("LPFR started");

            // Wait until asked to stop or until the web server is gone
            synchronized (runLock) {
                // The condition is checked again after every wake-up. The wait releases runLock,
                // so stop() can take it meanwhile.
                while (!stopRequested) {
                    // Polled once per HealthCheckInterval, so a web server that has died can go
                    // unnoticed for up to 5 s.
                    if (!context.apiService.isRunning()) {
                        logger.error("Webserver is not running");
                        endState = State.Failed;
                        break;
                    }
                    // An InterruptedException thrown here is caught below and ends the run in
                    // Failed.
                    runLock.wait(HealthCheckInterval);
                }
            }
        } catch (Exception | LinkageError e) {
            logger.error("LPFR failed", e);
            endState = State.Failed;
        }

        logger.info("Stopping LPFR");
        // Cleared before services stop, so callbacks fired during shutdown cannot move the state
        // away from Stopped or Failed.
        synchronized (this) {
            running = false;
        }
        stopServices();
        // Set only after every service has stopped, so a listener that sees Stopped may start the
        // LPFR again.
        setState(endState);
        logger.info("LPFR stopped ({})", endState);
    }

    /**
     * Services are created once, on the first run, and reused on later runs, except the GIDS card
     * service: the smart card service drops its listeners when it stops, and the GIDS card
     * service registers only in its constructor. The order follows what each constructor reads
     * from the context and which listeners must be in place before the smart card watcher
     * reports the first card state.
     */
    private void startServices() throws Exception {
        // A folder that cannot be created throws IOException and the run ends in Failed.
        ensureFolder(context.dataFolder);
        ensureFolder(context.logsFolder);
        ensureFolder(context.tempFolder);

        // Settings and languages first: every other service reads them
        context.configService.start();
        context.themeService.start();

        if (context.alertService == null) {
            context.alertService = new AlertService();
        }
        context.alertService.start();

        // Storage and device need each other: the storage watcher reads the battery level, the
        // device handler captures the storage service. Both are built before either starts.
        if (context.storageService == null) {
            context.storageService = new StorageService(context);
        }
        if (context.deviceService == null) {
            context.deviceService = new DeviceService(context);
        }
        if (context.fisService == null) {
            context.fisService = new FisService(context);
        }
        context.storageService.start();
        context.deviceService.start();
        context.fisService.start();

        if (context.smartCardService == null) {
            context.smartCardService = new SmartCardService(context);
        }
        if (context.secureElementService == null) {
            context.secureElementService = new SecureElementService(context);
        }
        // Always created anew: the previous run's instance registered with the smart card service,
        // and that service drops its listeners when it stops.
        context.gidsCardService = new GidsCardService(context);
        if (context.taxCoreService == null) {
            context.taxCoreService = new TaxCoreService(context);
        }

        // The secure element and TaxCore listen before the card watcher starts: its callbacks
        // fire only on a change, so a card already inserted would otherwise go unnoticed.
        context.secureElementService.start();
        context.gidsCardService.start();
        context.taxCoreService.start();
        context.smartCardService.registerCallback(this);
        context.secureElementService.registerCallback(this);
        context.taxCoreService.registerCallback(this);
        context.smartCardService.start();

        // The external storage handler captures the storage, secure element and TaxCore services
        if (context.fileCommunicationService == null) {
            context.fileCommunicationService = new FileCommunicationService(context);
        }
        context.fileCommunicationService.start();

        if (context.notificationService == null) {
            context.notificationService = new NotificationService(context);
        }
        context.notificationService.start();

        // Web server last, so no request reaches a service that is not started
        if (context.apiService == null) {
            context.apiService = new ApiService(context);
        }
        context.apiService.start();
    }

    /**
     * Stops the services in reverse order; every step runs even if an earlier one throws, and
     * services never created are skipped.
     */
    private void stopServices() {
        // Callbacks are unregistered before anything stops, so a service that is shutting down
        // does not call back into the LPFR.
        if (context.smartCardService != null) safe(() -> context.smartCardService.unregisterCallback(this));
        if (context.secureElementService != null) safe(() -> context.secureElementService.unregisterCallback(this));
        if (context.taxCoreService != null) safe(() -> context.taxCoreService.unregisterCallback(this));

        if (context.apiService != null) safe(context.apiService::stop);
        if (context.notificationService != null) safe(context.notificationService::stop);
        if (context.fileCommunicationService != null) safe(context.fileCommunicationService::stop);
        if (context.taxCoreService != null) safe(context.taxCoreService::stop);
        if (context.gidsCardService != null) safe(context.gidsCardService::stop);
        if (context.secureElementService != null) safe(context.secureElementService::stop);
        if (context.smartCardService != null) safe(context.smartCardService::stop);
        if (context.fisService != null) safe(context.fisService::stop);
        if (context.deviceService != null) safe(context.deviceService::stop);
        if (context.storageService != null) safe(context.storageService::stop);
        if (context.alertService != null) safe(context.alertService::stop);
        // No null check: these two services always exist.
        safe(context.themeService::stop);
        safe(context.configService::stop);
    }

    private static void safe(Runnable step) {
        try {
            step.run();
        } catch (Exception e) {
            logger.error("Exception while stopping", e);
        }
    }

    private static void ensureFolder(String folder) throws IOException {
        Utils.ensureFolder(folder);
    }

    @Override
    public void smartCardStateChanged() {
        // Listeners are told even when the LPFR state stays the same, so the tray can show that a
        // card is being initialised.
        updateState(true);
    }

    @Override
    public void secureElementStateChanged() {
        // Listeners are told only when the LPFR state actually changes.
        updateState(false);
    }

    @Override
    public void secureElementSumChanged() {
    }

    @Override
    public void taxCoreStateChanged() {
        updateState(false);
    }

    /**
     * Maps the secure element and TaxCore states to the LPFR state while a run is up.
     */
    private synchronized void updateState(boolean notifyAlways) {
        // Callbacks that arrive before startup has finished or after stopping has begun do
        // nothing.
        if (!running) {
            return;
        }
        State newState;
        SecureElementService.State seState = context.secureElementService.getState();
        TaxCoreService.State taxCoreState = context.taxCoreService.getState();
        // A missing secure element state counts as no card.
        if (seState == null || seState == SecureElementService.State.NotPresent) {
            newState = State.SmartCardNotPresent;
        } else if (seState == SecureElementService.State.Ready || taxCoreState == null) {
            newState = State.PinRequired;
        } else {
            // Any other secure element state together with ReadyAndOnline gives RunningOnline, and
            // with Ready gives RunningOffline.
            switch (taxCoreState) {
                case ReadyAndOnline:
                    newState = State.RunningOnline;
                    break;
                case Ready:
                    newState = State.RunningOffline;
                    break;
                default:
                    // Secured, but TaxCore has not taken it up yet: invoices are still refused
                    newState = State.PinRequired;
                    break;
            }
        }
        if (newState != state) {
            setState(newState);
        } else if (notifyAlways) {
            runCallbacks();
        }
    }

    /**
     * Listeners are notified only on a real change, each on its own thread.
     */
    private synchronized void setState(State state) {
        // Repeating the current state sends no notification; for example, the Stopped set at the
        // start of a run is silent after a normal stop.
        if (state == this.state) {
            return;
        }
        logger.info("State: {}", state);
        this.state = state;
        runCallbacks();
    }

    private synchronized void runCallbacks() {
        for (Callback callback : callbackHandlers) {
            // Each listener runs on a new thread, so a slow listener cannot hold the lock that
            // updateState needs. Listeners receive no state value and must call getState(), which
            // may already show a later state.
            new Thread(callback::lpfrStateChanged).start();
        }
    }
}
