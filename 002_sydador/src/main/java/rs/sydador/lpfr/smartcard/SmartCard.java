package rs.sydador.lpfr.smartcard;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import rs.sydador.lpfr.system.Context;

/**
 * One smart card reader slot. Implementations register with SmartCardFactory and need a public
 * constructor taking a Context.
 * <p>
 * The lock is re-entrant: a thread holding it (for example a TaxCore request using the card key
 * for TLS) may take it again in nested card operations. Every command exchange is done while
 * holding it, so sequences such as select/verify/sign from one thread are never interleaved with
 * another thread's commands.
 */
public abstract class SmartCard {

    protected final Context context;

    /**
     * Re-entrant with a hold count: each lock() needs its own unlock() before other threads can
     * take it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public SmartCard(Context context) {
        this.context = context;
    }

    /**
     * Finds the reader to use. Returns false when none is available yet; the caller closes and
     * retries.
     */
    public abstract boolean initialize();

    /**
     * Releases the card connection and the reader. Safe to call repeatedly.
     */
    public abstract void close();

    /**
     * Blocks until a card is present and connected. Ends with InterruptedException when the
     * calling thread is interrupted.
     */
    public abstract void waitForCardPresent() throws SmartCardException, InterruptedException;

    public abstract boolean isCardPresent() throws SmartCardException;

    /**
     * True for slots whose card cannot be removed by the user (an embedded secure element), where
     * a verified PIN may be remembered across a reported removal.
     */
    public abstract boolean isPermanentSlot();

    /**
     * Sends one command. The header is {@code CLA INS P1 P2 P3} (5 bytes) or the extended form
     * {@code CLA INS P1 P2 00 Lh Ll} (7 bytes). When data follows, P3 (or Lh Ll) is its length
     * (Lc); without data it is the expected response length (Le, 0 meaning the maximum).
     *
     * @param header 5 or 7 header bytes
     * @param data command data, or null
     */
    public abstract SmartCardResponse send(byte[] header, byte[] data) throws SmartCardException;

    public void lock() {
        lock.lock();
    }

    /**
     * Does nothing when this thread does not hold the lock: Invoices unlocks in a finally block
     * also after a tryLock that timed out.
     */
    public void unlock() {
        // Avoids IllegalMonitorStateException. In nested holds, one call releases only one level.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * False when the lock is not obtained within ms milliseconds. In that case no unlock is due.
     */
    public boolean tryLock(long ms) throws InterruptedException {
        return lock.tryLock(ms, TimeUnit.MILLISECONDS);
    }
}
