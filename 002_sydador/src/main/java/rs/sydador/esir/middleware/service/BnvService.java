/*
 * Serialises every operation on a banknote validator behind one lock and connects lazily. Each
 * public device call first runs initialize, which opens a BnvComm for the configured device name
 * and wraps it in an SSP protocol object, then forwards one SSP command. When a call fails with an
 * IOException, the connection and the SSP object are dropped, so the next call rebuilds both from
 * the current settings. wait combines enable, repeated polling and disable to return the channel
 * of one accepted note, or null on timeout.
 */
package rs.sydador.esir.middleware.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.bnv.BnvComm;
import rs.sydador.esir.middleware.bnv.BnvFactory;
import rs.sydador.esir.middleware.bnv.Channel;
import rs.sydador.esir.middleware.bnv.Event;
import rs.sydador.esir.middleware.bnv.Info;
import rs.sydador.esir.middleware.bnv.RejectReason;
import rs.sydador.esir.middleware.bnv.SSP;
import rs.sydador.esir.middleware.system.Context;

public class BnvService {
    private static final Logger logger = LoggerFactory.getLogger(BnvService.class);

    // Only one thread at a time talks to the device
    private static final Lock lock = new ReentrantLock();

    final private Context context;
    final private ConfigService configService;

    /**
     * bnvComm, ssp and bnvDeviceName are only read or changed while the lock is held, and close
     * nulls all three together.
     */
    private BnvComm bnvComm;
    private SSP ssp;
    /**
     * Device name the current bnvComm was opened for; initialize compares it with the settings to
     * notice a changed device.
     */
    private String bnvDeviceName;

    public BnvService(Context context) {
        this.context = context;
        this.configService = context.configService;
    }

    public BnvService start() {
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    /**
     * Turns note acceptance on. If init or the command fails, the connection is dropped before the
     * exception is rethrown, so a later call starts from a fresh connection.
     */
    public void enable() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            ssp.enable();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void disable() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            ssp.disable();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void hold() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            ssp.hold();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void reject() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            ssp.reject();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Even a successful reset closes the connection, so the next call opens the port again and
     * re-runs SSP init.
     */
    public void reset() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            ssp.reset();

            // Force re-initialization on next use
            close();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public RejectReason getLastRejectReason() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            return ssp.getLastRejectReason();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public Info getInfo() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            return ssp.getInfo();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public List<Event> poll() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            return ssp.poll();
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks for up to timeout milliseconds while holding the lock, so every other call on this
     * service waits too. The channel map is read once before enabling. Each poll round scans the
     * events for a CreditNote with a non-zero value, which is the key into that map. For example,
     * timeout 30000 and pollInterval 500 give about 60 poll rounds. The inner finally disables the
     * device on every exit: a found note, a timeout or an interruption.
     */
    public Channel wait(int timeout, int pollInterval) throws IOException, InterruptedException {
        logger.debug("Waiting for banknote (timeout {}ms, poll interval {}ms)", timeout, pollInterval);

        lock.lock();
        try {
            if (!initialize()) {
                throw new IOException("Error initializing BNV device");
            }

            Map<Integer, Channel> channels = ssp.getInfo().getChannels();
            if (channels == null) {
                logger.warn("Error getting channels");
                throw new IOException("Error getting channels");
            }

            long ts = System.currentTimeMillis();

            ssp.enable();

            try {
                while (ts + timeout > System.currentTimeMillis()) {
                    List<Event> events = ssp.poll();
                    for (Event event : events) {
                        logger.debug("Event: {} ({})", event, event.getValue());

                        // A CreditNote whose value has no matching channel is logged and skipped,
                        // and polling goes on.
                        if (event == Event.CreditNote && event.getValue() != 0) {
                            Channel channel = channels.get(event.getValue());
                            if (channel != null) {
                                logger.debug("Banknote accepted: {} {}", channel.getValue(), channel.getCurrency());
                                return channel;
                            }

                            logger.warn("Unable to find channel {}", event.getValue());
                        }
                    }

                    // The sleep happens with the lock still held.
                    Thread.sleep(pollInterval);
                }
                logger.debug("No banknote accepted (timeout)");

                return null;
            } finally {
                ssp.disable();
            }
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the other device calls, a failed init returns null here instead of throwing. The
     * lookup uses the channel map reported by getInfo.
     */
    public Channel getChannel(int id) throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                return null;
            }

            Map<Integer, Channel> channels = ssp.getInfo().getChannels();

            return channels != null ? channels.get(id) : null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds the two 8-bit enable masks that the SSP command takes. Channels 1 to 8 map to bits 0
     * to 7 of mask1, and channels 9 to 16 map to bits 0 to 7 of mask2. For example, channels [1,
     * 3, 10] give mask1 0x05 and mask2 0x02. A failed init returns silently.
     */
    public void setAvailableChannels(List<Integer> channels) throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                return;
            }

            byte mask1 = 0;
            byte mask2 = 0;

            for (Integer channel : channels) {
                if (channel <= 8) {
                    mask1 |= (1 << channel - 1);
                } else {
                    mask2 |= (1 << channel - 9);
                }
            }

            ssp.setAvailableChannels(mask1, mask2);
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void setAvailableAllChannels() throws IOException {
        lock.lock();
        try {
            if (!initialize()) {
                return;
            }

            // With every bit set in both masks, channels 1 to 16 are all enabled.
            ssp.setAvailableChannels((byte) 0xFF, (byte) 0xFF);
        } catch (IOException e) {
            close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the port if it is open and forgets the SSP object and device name, so the next
     * initialize treats the configured device as new.
     */
    private void close() {
        if (bnvComm != null) {
            bnvComm.close();
        }

        ssp = null;
        bnvComm = null;

        bnvDeviceName = null;
    }

    /**
     * Brings the connection in line with the settings and reports whether one exists. A cleared
     * device name closes an open connection. A name that differs from the cached one closes the
     * old connection and opens a new one through BnvFactory. A missing SSP object is created and
     * init is run; if init fails, close nulls everything, so the method returns false.
     */
    private boolean initialize() {
        if (configService.settings.bnvDeviceName == null && bnvComm != null) {
            close();
        }

        if (configService.settings.bnvDeviceName != null && !configService.settings.bnvDeviceName.equals(bnvDeviceName)) {
            close();

            logger.info("Initializing BNV device {}", configService.settings.bnvDeviceName);

            bnvComm = BnvFactory.getInstance(context);
            bnvDeviceName = configService.settings.bnvDeviceName;
        }

        if (ssp == null) {
            ssp = new SSP(bnvComm);
            try {
                ssp.init();
            } catch (IOException e) {
                logger.error("Error initializing SSP protocol: {}", e.toString());
                close();
            }
        }

        return bnvComm != null;
    }

}
