/*
 * Drives the customer display. Each event goes to a DisplayHandler from DisplayFactory and also
 * sets or clears a deadline for showing the welcome screen again. A background thread, started by
 * start and interrupted and joined by stop, checks that deadline once a second. Showing the
 * welcome screen is itself a Welcome event, so it re-arms the deadline to the next full minute,
 * and an idle display is redrawn every minute.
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

public class DisplayService {
    private static final Logger logger = LoggerFactory.getLogger(DisplayService.class);

    /**
     * Milliseconds the goodbye screen stays after a completed receipt. EmptyBillInterval is how
     * long an emptied receipt stays before the welcome screen returns.
     */
    private static final int GoodbyeMessageInterval = 10000;
    private static final int EmptyBillInterval = 15000;

    private final DeviceService deviceService;
    private final DisplayHandler displayHandler;

    private Thread thread = null;
    /**
     * Wall-clock milliseconds after which the polling thread shows the welcome screen. Null means
     * no change is scheduled.
     */
    private Long displayWelcomeScreenTs;

    public DisplayService(Context context) {
        this.deviceService = context.deviceService;
        displayHandler = DisplayFactory.getInstance(context);
    }

    public DisplayService start() {
        clearState();
        startThread();

        return this;
    }

    public void stop() {
        logger.info("Service stopped");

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

    public void processEvent(DisplayEvent displayEvent) {
        displayHandler.processEvent(displayEvent);

        if (displayEvent.event == DisplayEvent.Event.ReceiptCompleted) {
            displayWelcomeScreenTs = System.currentTimeMillis() + GoodbyeMessageInterval;
        } else if (displayEvent.event == DisplayEvent.Event.ReceiptUpdated && displayEvent.totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            displayWelcomeScreenTs = System.currentTimeMillis() + EmptyBillInterval;
        } else if (displayEvent.event == DisplayEvent.Event.Welcome) {
            // Aims at the next minute boundary: at second 45 the deadline is (60 - 45) * 1000 =
            // 15000 ms away.
            displayWelcomeScreenTs = System.currentTimeMillis() + (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000;
        } else {
            // Every other event clears the deadline, so the display keeps what that event showed
            // until a new event arrives.
            displayWelcomeScreenTs = null;
        }
    }

    private void displayWelcomeScreen() {
        DisplayEvent displayEvent = new DisplayEvent();

        displayEvent.event = DisplayEvent.Event.Welcome;

        processEvent(displayEvent);
    }

    private void startThread() {
        if (thread != null) {
            logger.error("Thread already running");
            return;
        }

        thread = new Thread(() -> {
            displayWelcomeScreen();

            try {
                while (true) {
                    Thread.sleep(1000);

                    // The timestamp is written by processEvent from other threads without
                    // synchronization. The null check and the compare use one local copy of it.
                    Long welcomeScreenTs = displayWelcomeScreenTs;
                    // Checked only once a second, so the welcome screen can appear up to about a
                    // second after the deadline.
                    if (welcomeScreenTs != null && System.currentTimeMillis() > welcomeScreenTs) {
                        displayWelcomeScreen();
                    }
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted");
            }
        }
        );

        thread.start();
    }

    /**
     * The null is overwritten at once, because displayWelcomeScreen sends a Welcome event, which
     * sets the next-minute deadline.
     */
    private void clearState() {
        displayWelcomeScreenTs = null;

        displayWelcomeScreen();
    }
}
