/*
 * Watches a smart card on a background thread and tells registered callbacks when it becomes
 * present or absent. The watcher creates the SmartCard through SmartCardFactory and retries its
 * initialization every second. It then waits for a card, marks it Inserted, and polls presence
 * every 500 ms until removal or a reset request, then marks it NotPresent and starts over. Each
 * state change starts one new thread per callback. It also keeps a selected-applet name that card
 * users check to skip reselection, and clearState and reset clear that name.
 */
package rs.sydador.lpfr.service;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.smartcard.SmartCard;
import rs.sydador.lpfr.smartcard.SmartCardFactory;
import rs.sydador.lpfr.system.Context;

public class SmartCardService {
    private static final Logger logger = LoggerFactory.getLogger(SmartCardService.class);

    public interface Callback {
        void smartCardStateChanged();
    }

    public enum State {
        NotPresent,
        Inserted
    }

    /**
     * Guarded by this object's monitor in register, unregister and setState, so the list does not
     * change while setState iterates it.
     */
    private final List<Callback> callbackHandlers = new LinkedList<>();
    private final Context context;
    private final ConfigService configService;

    private Thread watcherThread;
    private State state;
    private SmartCard smartCard;
    /**
     * Set by reset to end the polling loop; clearState clears it again at the start of the next
     * round.
     */
    private boolean reset;
    /**
     * Name recorded by a card user after selecting its applet; null means nothing is recorded.
     */
    private String selectedApplet;


    public SmartCardService(Context context) {
        this.context = context;
        configService = context.configService;
    }

    public SmartCardService start() {
        clearState();
        startWatcherThread();
        logger.info("Service started");
        return this;
    }

    /**
     * Interrupts the watcher and waits for it to finish, then closes the card and drops all
     * callbacks, so after a restart callers must register again.
     */
    public void stop() {
        try {
            if (watcherThread != null && watcherThread.isAlive()) {
                watcherThread.interrupt();
                watcherThread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        clearState();
        callbackHandlers.clear();
        watcherThread = null;

        logger.info("Service stopped");
    }

    /**
     * Has an effect only while Inserted: the watcher leaves its polling loop and reports
     * NotPresent, and the next round closes and re-initializes the card.
     */
    public void reset() {
        if (state == SmartCardService.State.Inserted) {
            logger.info("Resetting smart card");
            clearSelectedApplet();
            reset = true;
        }
    }

    public void clearSelectedApplet() {
        selectedApplet = null;
    }

    public void setSelectedApplet(String applet) {
        selectedApplet = applet;
    }

    public boolean isSelectedApplet(String applet) {
        // False while nothing is recorded, since equals(null) is false.
        return applet.equals(selectedApplet);
    }

    public synchronized void registerCallback(SmartCardService.Callback callback) {
        callbackHandlers.add(callback);
        logger.debug("Registered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    public synchronized void unregisterCallback(SmartCardService.Callback callback) {
        callbackHandlers.remove(callback);
        logger.debug("Unregistered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    private void startWatcherThread() {
        if (watcherThread != null && watcherThread.isAlive()) {
            logger.error("Watcher thread already running");
            return;
        }

        watcherThread = new Thread(() -> {
            logger.debug("Watcher thread started");
            // Assigned on the watcher thread, so getSmartCard returns null until this line has
            // run.
            smartCard = SmartCardFactory.getInstance(context);

            for (;;) {
                try {
                    for (;;) {
                        // Each round begins by closing any open card and reporting NotPresent.
                        clearState();

                        logger.info("Waiting for smart card to initialized");
                        while (!smartCard.initialize()) {
                            smartCard.close();
                            Thread.sleep(1000);
                        }
                        logger.info("Smart card initialized");

                        smartCard.waitForCardPresent();
                        setState(State.Inserted);
                        logger.info("Smart card inserted");

                        while (!reset) {
                            // The presence check sits between lock and unlock, the same pair card
                            // users call around their commands.
                            smartCard.lock();
                            try {
                                if (!smartCard.isCardPresent()) break;
                            } finally {
                                smartCard.unlock();
                            }
                            Thread.sleep(500);
                        }
                        setState(State.NotPresent);
                        logger.info("Smart card removed (reset: {})", reset);
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt, as sent by stop, ends the thread through the clearState and
                    // return after the catches.
                    logger.warn("Interrupted");
                }
                catch (Exception e) {
                    // Other failures close the card, wait one second and restart the outer loop;
                    // an interrupt during that wait ends the thread instead.
                    logger.error("Exception", e);
                    clearState();
                    try {
                        Thread.sleep(1000);
                        // restart watching after an error
                        continue;
                    } catch (InterruptedException ex) {
                        logger.warn("Interrupted");
                    }
                }
                clearState();
                logger.info("Watcher thread stopped");
                return;
            }
        });

        watcherThread.start();
    }

    public SmartCard getSmartCard() {
        return smartCard;
    }

    public boolean isCardPresent() {
        // Reflects the watcher's last reported state, not a live query to the card.
        return state == State.Inserted;
    }

    public boolean isPermanentSlot() {
        // Before the watcher thread has made the card object, there is no slot to remember a PIN in
        return smartCard != null && smartCard.isPermanentSlot();
    }

    public SmartCardService.State getState() {
        return state;
    }

    /**
     * Fires only on a real change; the first clearState moves state from null to NotPresent and so
     * does notify. One thread per callback means callbacks may run concurrently and in any order.
     */
    private synchronized void setState(SmartCardService.State state) {
        if (state == this.state) return;

        this.state = state;

        for (Callback callback : callbackHandlers) {
            new Thread(callback::smartCardStateChanged).start();
        }
    }

    /**
     * Called at start, at stop, at the start of each watcher round and after errors; callbacks are
     * notified only if state was not already NotPresent.
     */
    private void clearState() {
        if (smartCard != null) {
            smartCard.close();
        }
        reset = false;
        selectedApplet = null;
        setState(State.NotPresent);
    }
}
