package rs.sydador.esir.middleware.system;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.database.MigrationDb;
import rs.sydador.esir.middleware.database.SefDb;
import rs.sydador.esir.middleware.database.SyncDb;
import rs.sydador.esir.middleware.database.UiDb;
import rs.sydador.esir.middleware.model.system.Platform;
import rs.sydador.esir.middleware.service.AlertService;
import rs.sydador.esir.middleware.service.ApiService;
import rs.sydador.esir.middleware.service.BnvService;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.service.DeviceService;
import rs.sydador.esir.middleware.service.DisplayService;
import rs.sydador.esir.middleware.service.EFakturaService;
import rs.sydador.esir.middleware.service.EftPosService;
import rs.sydador.esir.middleware.service.FinancialService;
import rs.sydador.esir.middleware.service.FisService;
import rs.sydador.esir.middleware.service.NotificationService;
import rs.sydador.esir.middleware.service.RequestsQueueService;
import rs.sydador.esir.middleware.service.ScaleService;
import rs.sydador.esir.middleware.service.StorageService;
import rs.sydador.esir.middleware.service.SyncService;
import rs.sydador.esir.middleware.service.ThemeService;

/**
 * The middleware itself: owns the Context and brings its services up and down.
 * <p>
 * The constructor builds the Context with the config and theme services only, so the caller can set
 * build, branch and theme before anything starts. start() returns at once; a thread creates and
 * starts the remaining services in dependency order and ends in Running, or in Failed after
 * taking down what it had started. A shutdown hook stops everything in reverse order when the
 * process exits.
 */
public class ESIRMW {
    private static final Logger logger = LoggerFactory.getLogger(ESIRMW.class);

    /**
     * Initialized until start() runs, Starting while services come up, then Running, or Failed
     * when startup throws; Stopping/Stopped once the shutdown hook takes the services down.
     */
    public enum State {Initialized, Starting, Running, Failed, Stopping, Stopped}

    /**
     * One step of the shutdown, recorded when the matching service has started.
     */
    private interface StopAction {
        /**
         * The action may throw checked exceptions. stopServices logs them and goes on with the
         * next action.
         */
        void stop() throws Exception;
    }

    private final Context context;

    /**
     * Stop actions of started services, the last started first.
     */
    private final Deque<StopAction> stopActions = new ArrayDeque<>();
    /**
     * This lock guards the state transitions and carries the wait/notify that join() relies on.
     */
    private final Object lock = new Object();

    /**
     * The field is volatile, so getState() can read it without taking the lock.
     */
    private volatile State state = State.Initialized;
    /**
     * It is assigned before the shutdown hook is registered, so a stop() run from the hook sees
     * it.
     */
    private Thread startThread;

    public ESIRMW(
            Platform platform,
            String rootFolder,
            String dataFolder,
            String uiDbFolder,
            String logsFolder,
            String tempFolder,
            String backupName,
            String[] backupFolders
    ) {
        context = new Context();
        context.platform = platform;
        context.rootFolder = toAbsolutePath(rootFolder);
        context.dataFolder = toAbsolutePath(dataFolder);
        context.uiDbFolder = toAbsolutePath(uiDbFolder);
        context.logsFolder = toAbsolutePath(logsFolder);
        context.tempFolder = toAbsolutePath(tempFolder);
        context.backupName = backupName;
        // This runs after rootFolder is made absolute, because the backup folders are resolved
        // relative to that form.
        context.backupFolders = toRootRelativePaths(context.rootFolder, backupFolders);
        context.esirmw = this;

        // Both only keep references here; ConfigService captures dataFolder, so the folders are set
        // first.
        context.themeService = new ThemeService(context);
        context.configService = new ConfigService(context);

        logger.info("Root folder: {}", context.rootFolder);
        logger.info("Data folder: {}", context.dataFolder);
        logger.info("UI database folder: {}", context.uiDbFolder);
        logger.info("Logs folder: {}", context.logsFolder);
        logger.info("Temp folder: {}", context.tempFolder);
    }

    public Context getContext() {
        return context;
    }

    public State getState() {
        return state;
    }

    /**
     * Starts the services on a new thread and returns at once; poll getState() for Running or
     * Failed. A second call is ignored.
     */
    public void start() {
        synchronized (lock) {
            if (state != State.Initialized) {
                logger.warn("Already started (state {})", state);
                return;
            }
            // The check and the change share one lock hold, so among concurrent start() calls only
            // one sees Initialized.
            setState(State.Starting);
        }

        // The thread is created before the hook is registered, so stop() can always join it.
        startThread = new Thread(this::startServices, "ESIRMW start");

        // Exit paths (tray Exit, SIGTERM, System.exit after a failed start) all end here.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "ESIRMW shutdown"));

        // It starts only after the hook is in place, so an exit during startup still reaches
        // stop(), which then waits for this thread.
        startThread.start();
    }

    /**
     * Blocks until the middleware stops (or failed to start).
     */
    public void join() {
        synchronized (lock) {
            // The loop guards against spurious wakeups. Failed ends the wait too, because a failed
            // start never reaches Stopped.
            while (state != State.Stopped && state != State.Failed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and join() returns while the services are
                    // still running.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Stops the started services in reverse order; runs from the shutdown hook. Waits for a start
     * still in progress first, so nothing is left half started.
     */
    public void stop() {
        synchronized (lock) {
            // This fast path lets a repeated stop() return without waiting on the start thread.
            if (state == State.Stopping || state == State.Stopped) {
                return;
            }
        }

        // If stop() runs on the start thread, joining itself would never return, so that join is
        // skipped.
        if (startThread != null && startThread != Thread.currentThread()) {
            try {
                startThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The state is checked again because another stop() may have finished while this one was
        // joining.
        synchronized (lock) {
            if (state == State.Stopping || state == State.Stopped) {
                return;
            }
            // A failed start has already taken its services down; it stays Failed.
            if (state == State.Failed || state == State.Initialized) {
                return;
            }
            // Stopping is set under the lock, so a concurrent stop() returns at its first check.
            setState(State.Stopping);
        }

        logger.info("Stopping");
        // This runs outside the lock, so slow stop actions do not block getState() readers or
        // join() callers that are waiting.
        stopServices();
        setState(State.Stopped);
        logger.info("Stopped");
    }

    private void setState(State newState) {
        synchronized (lock) {
            logger.debug("State {} -> {}", state, newState);
            state = newState;
            lock.notifyAll();
        }
    }

    /**
     * The start sequence. Each service is created only when everything its constructor captures
     * from the Context exists, and started only when everything its start() (and the threads it
     * starts) uses is ready.
     */
    private void startServices() {
        long startTs = System.currentTimeMillis();
        logger.info("Starting");

        // Errors are caught as well as exceptions, so any failure takes down the services started
        // so far and ends in Failed.
        try {
            // Folders: settings, databases and temporary files are written without creating them.
            Utils.ensureFolder(context.dataFolder);
            Utils.ensureFolder(context.uiDbFolder);
            Utils.ensureFolder(context.logsFolder);
            Utils.ensureFolder(context.tempFolder);

            // Device before config start: on a first start ConfigService derives the default API
            // key from the device serial number.
            context.deviceService = new DeviceService(context);

            // Settings (and the application language) are loaded; from here on
            // configService.settings is set.
            ConfigService configService = context.configService;
            configService.start();
            // Each stop action is pushed only after its start() returns. A service whose start
            // throws is not stopped, except the database service.
            stopActions.push(configService::stop);

            // Device start reads the serial number, which may ask the LPFR at settings.lpfrUrl.
            DeviceService deviceService = context.deviceService.start();
            stopActions.push(deviceService::stop);

            ThemeService themeService = context.themeService;
            themeService.start();
            stopActions.push(themeService::stop);

            // Storage captures the alert and financial services in its constructor.
            context.alertService = new AlertService(context);
            context.financialService = new FinancialService(context);
            context.storageService = new StorageService(context);

            // The database helpers capture databaseService; migrations run in databaseService.start()
            // and use configService (settings) and storageService.
            context.databaseService = new DatabaseService(context);
            context.migrationDb = new MigrationDb(context);
            context.sefDb = new SefDb(context);
            context.syncDb = new SyncDb(context);
            context.uiDb = new UiDb(context);

            // Recorded before start, so connections of a start that fails half way are closed too
            // (close() skips connections that were never opened).
            DatabaseService databaseService = context.databaseService;
            stopActions.push(() -> {
                databaseService.stop();
                databaseService.close();
            });
            databaseService.start();

            // The vendor backend client: the customer display, printers, receipts and the
            // e-invoice and sync services capture it or check its licence and features.
            // It captures config, device, storage and alert services; start() reads its cached
            // token through storage and starts the licence refresh thread.
            context.fisService = new FisService(context);
            // At this point storageService is constructed but not yet started.
            FisService fisService = context.fisService.start();
            stopActions.push(fisService::stop);

            AlertService alertService = context.alertService.start();
            stopActions.push(alertService::stop);

            StorageService storageService = context.storageService.start();
            stopActions.push(storageService::stop);

            FinancialService financialService = context.financialService.start();
            stopActions.push(financialService::stop);

            // Tray or headless notifications; needs the theme (set after construction) and the
            // application bundle.
            context.notificationService = new NotificationService(context);
            NotificationService notificationService = context.notificationService.start();
            stopActions.push(notificationService::stop);

            // Its thread opens the customer display right away (DisplayRs232 uses fisService).
            context.displayService = new DisplayService(context);
            DisplayService displayService = context.displayService.start();
            stopActions.push(displayService::stop);

            // Devices opened on first use.
            context.scaleService = new ScaleService(context);
            ScaleService scaleService = context.scaleService.start();
            stopActions.push(scaleService::stop);

            context.bnvService = new BnvService(context);
            BnvService bnvService = context.bnvService.start();
            stopActions.push(bnvService::stop);

            context.eftPosService = new EftPosService(context);
            EftPosService eftPosService = context.eftPosService.start();
            stopActions.push(eftPosService::stop);

            // Background work over the databases, storage and the backend.
            context.eFakturaService = new EFakturaService(context);
            EFakturaService eFakturaService = context.eFakturaService;
            eFakturaService.start();
            stopActions.push(eFakturaService::stop);

            context.syncService = new SyncService(context);
            SyncService syncService = context.syncService;
            syncService.start();
            stopActions.push(syncService::stop);

            context.requestsQueueService = new RequestsQueueService(context);
            RequestsQueueService requestsQueueService = context.requestsQueueService.start();
            stopActions.push(requestsQueueService::stop);

            // Last: the endpoints reach every service of the Context.
            context.apiService = new ApiService(context);
            ApiService apiService = context.apiService.start();
            stopActions.push(apiService::stop);

            logger.info("Started in {} ms", System.currentTimeMillis() - startTs);
            // Running is set only after every stop action is pushed, so a later stop() covers all
            // the services.
            setState(State.Running);
        } catch (Throwable e) {
            logger.error("Start failed", e);
            // This takes down, in reverse order, only what was recorded before the failure.
            stopServices();
            setState(State.Failed);
        }
    }

    /**
     * A failing stop is logged and the rest still stop.
     */
    private void stopServices() {
        // Push and pop make a LIFO, so the services stop in reverse start order. Each action is
        // popped before it runs, so a second call never repeats it.
        while (!stopActions.isEmpty()) {
            StopAction stopAction = stopActions.pop();
            try {
                stopAction.stop();
            } catch (Exception e) {
                logger.error("Exception while stopping", e);
            }
        }
    }

    private static String toAbsolutePath(String folder) {
        // normalize() removes "." and ".." segments: "./data/../data" becomes "<working
        // dir>/data".
        return Paths.get(folder).toAbsolutePath().normalize().toString();
    }

    /**
     * Backup folders are matched against paths relative to the root folder ("data", "log"), so
     * they are given the same form here. A folder outside the root cannot be backed up and is
     * only warned about.
     */
    private static String[] toRootRelativePaths(String rootFolder, String[] folders) {
        // Null means no backup folders and gives an empty array.
        if (folders == null) {
            return new String[0];
        }
        Path root = Paths.get(rootFolder);
        String[] result = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            Path folder = Paths.get(toAbsolutePath(folders[i]));
            // Example: with root "/opt/esir", "/opt/esir/data" gives "data", while "/var/backup"
            // stays absolute. The root itself would relativize to an empty path, so it is also
            // kept absolute.
            if (folder.startsWith(root) && !folder.equals(root)) {
                result[i] = root.relativize(folder).toString();
            } else {
                logger.warn("Backup folder {} is not inside root folder {}", folder, root);
                result[i] = folder.toString();
            }
            // BackupRestore prefixes the separator itself
            while (result[i].endsWith(File.separator) && result[i].length() > 1) {
                result[i] = result[i].substring(0, result[i].length() - 1);
            }
        }
        return result;
    }
}
