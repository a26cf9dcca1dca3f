/*
 * Drives an optional customer display from point-of-sale events and keeps it current on its own.
 * processEvent forwards each event to a DisplayHandler built from the display settings, remembers
 * the event and sets two deadlines: one for redrawing the last event and one for falling back to
 * the welcome screen. A background thread checks both deadlines once a second under this object's
 * monitor. Config callbacks rebuild the handler and redraw when the settings or the locale change.
 * Every path from processEvent and the callbacks to the handler goes through initialize, which
 * closes or recreates the handler to match the settings.
 */
package rs.sydador.esir.middleware.service;

import java.math.BigDecimal;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.display.DisplayFactory;
import rs.sydador.esir.middleware.display.DisplayHandler;
import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.system.Context;

public class DisplayService implements ConfigService.Callback {
    private static final Logger logger = LoggerFactory.getLogger(DisplayService.class);

    /**
     * The welcome screen returns 10 s after a completed receipt, and 15 s after a receipt whose
     * total is zero or below.
     */
    private static final int GoodbyeMessageInterval = 10 * 1000;
    private static final int EmptyBillInterval = 15 * 1000;

    final private Context context;
    private final ConfigService configService;

    private DisplayHandler displayHandler;

    private String displayDeviceName;
    private String displayProtocolName;

    private Thread thread = null;
    /**
     * Both deadlines are epoch milliseconds; null means no pending welcome screen or redraw.
     */
    private Long displayWelcomeScreenTs;
    private Long refreshScreenTs;
    private DisplayEvent lastEvent = null;

    public DisplayService(Context context) {
        this.context = context;
        this.configService = context.configService;
    }

    public DisplayService start() {
        clearState();
        startThread();

        configService.registerCallback(this);

        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");

        configService.unregisterCallback(this);

        try {
            if (thread != null) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }

        clearState();
        thread = null;
    }

    /**
     * Called from both the caller thread and the refresh thread, serialised on this service.
     */
    public synchronized void processEvent(DisplayEvent displayEvent) {
        // Returns without drawing or touching the deadlines when the display is off or
        // unconfigured. For a Welcome event received at second 45, the welcome deadline is set 15
        // s ahead, so it is drawn again at about the start of the next minute.
        if (!initialize()) {
            return;
        }

        displayHandler.processEvent(displayEvent);

        // Record last event for later
        lastEvent = displayEvent;

        // Update welcome screen display rules
        if (displayEvent.event == DisplayEvent.Event.ReceiptCompleted) {
            displayWelcomeScreenTs = System.currentTimeMillis() + GoodbyeMessageInterval;
        } else if (displayEvent.event == DisplayEvent.Event.ReceiptUpdated && displayEvent.totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            displayWelcomeScreenTs = System.currentTimeMillis() + EmptyBillInterval;
        } else if (displayEvent.event == DisplayEvent.Event.Welcome) {
            // Display welcome screen again at the start of the next minute
            displayWelcomeScreenTs = System.currentTimeMillis() + (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000;
        } else {
            // Any other event cancels the pending welcome screen, so that event stays shown,
            // redrawn only by refreshes, until the next event.
            displayWelcomeScreenTs = null;
        }

        // Multiplying by 1000L keeps the sum in long arithmetic. Each event restarts the refresh
        // deadline.
        refreshScreenTs = System.currentTimeMillis() + displayHandler.getRefreshIntervalSeconds() * 1000L;
    }

    private void clearScreen() {
        if (displayHandler == null) {
            return;
        }

        DisplayEvent displayEvent = new DisplayEvent();
        displayEvent.event = DisplayEvent.Event.Clear;

        displayHandler.processEvent(displayEvent);
    }

    /**
     * Replaying lastEvent through processEvent would move the welcome deadline, so it is saved and
     * restored. For example, a completed receipt due to give way to the welcome screen in 4 s
     * would otherwise get a new 10 s countdown at every refresh.
     */
    private void refreshScreen() {
        if (lastEvent != null) {
            Long welcomeTs = displayWelcomeScreenTs;
            processEvent(lastEvent);
            displayWelcomeScreenTs = welcomeTs;
        } else {
            displayWelcomeScreen();
        }
    }

    private void displayWelcomeScreen() {
        DisplayEvent displayEvent = new DisplayEvent();
        displayEvent.event = DisplayEvent.Event.Welcome;
        processEvent(displayEvent);
    }

    /**
     * Only one refresh thread is started. stop interrupts it, the interrupt ends the sleep, and
     * the loop exits.
     */
    private void startThread() {
        if (thread != null) {
            logger.error("Thread already running");
            return;
        }

        // Start thread
        thread = new Thread (() -> {

            // The thread draws the welcome screen once before its first one-second tick.
            displayWelcomeScreen();

            try {
                while (true) {
                    Thread.sleep(1000);

                    synchronized (DisplayService.this) {
                        if (refreshScreenTs != null && System.currentTimeMillis() > refreshScreenTs) {
                            refreshScreen();
                        }

                        if (displayWelcomeScreenTs != null && System.currentTimeMillis() > displayWelcomeScreenTs) {
                            displayWelcomeScreen();
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted");
            }
        });
        thread.start();
    }

    /**
     * displayWelcomeScreen sets a fresh next-minute deadline, so nulling the deadline first only
     * matters when initialize fails and the event is dropped.
     */
    private void clearState() {
        displayWelcomeScreenTs = null;

        displayWelcomeScreen();
    }

    @Override
    public synchronized void settingsChanged() {
        // initialize runs first so that a changed device or protocol is rebuilt before the last
        // event is sent again.
        if (!initialize()) {
            return;
        }

        displayHandler.processEvent(lastEvent);
    }

    @Override
    public synchronized void applicationLocaleChanged() {
        if (lastEvent == null) {
            return;
        }

        if (!initialize()) {
            return;
        }

        displayHandler.processEvent(lastEvent);
    }

    /**
     * Blanks the screen before closing the handler, and forgets the device and protocol names so
     * the next initialize builds a new handler.
     */
    private void close() {
        if (displayHandler == null) {
            return;
        }

        clearScreen();

        displayHandler.close();
        displayHandler = null;

        displayDeviceName = null;
        displayProtocolName = null;
    }

    /**
     * Returns false and closes any handler when the display is off or unconfigured. A changed
     * device or protocol closes the old handler, builds a new one and replays the last event. That
     * replay re-enters processEvent and initialize, which now find matching names and do not
     * rebuild again; the monitor is reentrant, so the nested synchronized call does not block.
     */
    private boolean initialize() {
        if (!configService.settings.displayEnabled ||
                configService.settings.displayDeviceName == null ||
                configService.settings.displayProtocol == null) {
            close();
            return false;
        }

        if (displayDeviceName == null || !displayDeviceName.equals(configService.settings.displayDeviceName) ||
                displayProtocolName == null || !displayProtocolName.equals(context.configService.settings.displayProtocol)) {
            close();

            logger.info("Initializing display device {} with protocol {} using handler {}",
                    configService.settings.displayDeviceName,
                    configService.settings.displayProtocol,
                    configService.settings.displayHandler);

            displayHandler = DisplayFactory.getInstance(context);
            displayDeviceName = configService.settings.displayDeviceName;
            displayProtocolName = configService.settings.displayProtocol;

            refreshScreen();
        }

        return true;
    }

}
