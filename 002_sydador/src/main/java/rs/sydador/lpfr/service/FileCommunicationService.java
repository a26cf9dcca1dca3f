package rs.sydador.lpfr.service;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.externalstorage.ExternalStorageFactory;
import rs.sydador.lpfr.externalstorage.ExternalStorageHandler;
import rs.sydador.lpfr.system.Context;

/**
 * Local audit through an external storage medium (e.g. a USB flash drive at
 * settings.externalStorageFolder). A watcher thread detects the medium; once a transfer is
 * started (after the user confirms) the commands file on the medium is processed and the audit
 * packages and the audit request are copied to it.
 *
 * States: MediumNotPresent -> MediumPresent -> InProgress -> Completed / CompletedWithErrors; the
 * completed states last until the medium is removed.
 */
public class FileCommunicationService {
    private static final Logger logger = LoggerFactory.getLogger(FileCommunicationService.class);

    private static final long MediumPollInterval = 2000; // 2 s

    public interface Callback {
        void fileCommunicationStateChanged();
    }

    public enum State {
        MediumNotPresent,
        MediumPresent,
        InProgress,
        Completed,
        CompletedWithErrors
    }

    private final Context context;
    private final List<Callback> callbackHandlers = new LinkedList<>();

    /**
     * Null until the first start; startFileTransfer() refuses to run without it.
     */
    private ExternalStorageHandler externalStorageHandler;
    private Thread watcherThread;
    private Thread transferThread;
    private State state = State.MediumNotPresent;

    public FileCommunicationService(Context context) {
        this.context = context;
    }

    public FileCommunicationService start() {
        // The handler captures the storage, secure element and TaxCore services, so it is made on
        // start, when those exist.
        externalStorageHandler = ExternalStorageFactory.getInstance(context);
        setState(State.MediumNotPresent);
        startWatcherThread();
        logger.info("Service started");
        return this;
    }

    public void stop() {
        try {
            if (watcherThread != null) {
                // The interrupt ends the sleep. If it lands during the presence check, the flag
                // stays set and the next sleep throws at once, so the loop still ends.
                watcherThread.interrupt();
                watcherThread.join();
            }
            // A running transfer is let finish, so no audit file is left half written.
            if (transferThread != null) {
                // No timeout: stop() blocks until a running transfer finishes.
                transferThread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        watcherThread = null;
        transferThread = null;
        // Reset before the listeners are cleared, so the current ones still hear it.
        setState(State.MediumNotPresent);
        synchronized (this) {
            callbackHandlers.clear();
        }
        logger.info("Service stopped");
    }

    public synchronized void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
        logger.debug("Registered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    public synchronized void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
        logger.debug("Unregistered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Starts the transfer on its own thread when the medium is present and no transfer is
     * running; returns whether it was started. The optional progress listener receives the count
     * of copied audit packages.
     */
    public synchronized boolean startFileTransfer(ExternalStorageHandler.Progress progress) {
        // A completed state allows a new transfer while the medium stays in.
        if (externalStorageHandler == null || state == State.MediumNotPresent || state == State.InProgress) {
            logger.warn("File transfer not started (state {})", state);
            return false;
        }

        // Set under the lock before the thread starts, so a second call in the meantime sees
        // InProgress and returns false.
        setState(State.InProgress);
        transferThread = new Thread(() -> {
            boolean success = false;
            try {
                logger.info("File transfer started");
                // Both steps run even when the first fails, so as much as possible reaches the
                // medium.
                boolean commandsProcessed = externalStorageHandler.processCommands();
                boolean auditFilesCopied = externalStorageHandler.copyAuditFiles(progress);
                success = commandsProcessed && auditFilesCopied;
            } catch (Exception e) {
                logger.error("Exception", e);
            }
            logger.info("File transfer finished {}", success ? "successfully" : "with errors");
            // If the medium was pulled during the transfer, the watcher moves this completed state
            // to MediumNotPresent on its next poll.
            setState(success ? State.Completed : State.CompletedWithErrors);
        });
        transferThread.start();
        return true;
    }

    private void startWatcherThread() {
        if (watcherThread != null && watcherThread.isAlive()) {
            logger.error("Watcher thread already running");
            return;
        }

        watcherThread = new Thread(() -> {
            logger.debug("Watcher thread started");
            try {
                while (true) {
                    boolean present;
                    try {
                        present = externalStorageHandler.isExternalStoragePresent();
                    } catch (Exception e) {
                        logger.warn("Exception: {}", e.toString());
                        // A failing presence check counts as an absent medium.
                        present = false;
                    }
                    // Inside the lambda "this" is the service. This is the same lock that
                    // setState() and startFileTransfer() use, so the check and the change cannot
                    // interleave with a transfer start.
                    synchronized (this) {
                        if (present && state == State.MediumNotPresent) {
                            logger.info("External storage medium detected");
                            setState(State.MediumPresent);
                        } else if (!present && state != State.MediumNotPresent && state != State.InProgress) {
                            // During a transfer the medium state is left alone; the transfer ends
                            // with errors by itself if the medium is pulled.
                            logger.info("External storage medium removed");
                            setState(State.MediumNotPresent);
                        }
                    }
                    // Insertion and removal are noticed up to one interval (2 s) late, plus the
                    // time the check takes.
                    Thread.sleep(MediumPollInterval);
                }
            } catch (InterruptedException e) {
                logger.debug("Watcher thread stopped");
            }
        });
        watcherThread.start();
    }

    /**
     * Listeners are notified only on a real change, each on its own thread.
     */
    private synchronized void setState(State state) {
        // Setting the current state again notifies nobody.
        if (state == this.state) return;
        logger.debug("State: {}", state);
        this.state = state;
        for (Callback callback : callbackHandlers) {
            // Listener threads call getState() in their own time and may see a later state than
            // this one.
            new Thread(callback::fileCommunicationStateChanged).start();
        }
    }
}
