/*
 * Deduplicates requests by id. The first caller with a given id gets null from request and is
 * expected to do the work and pass the result to response. Any later caller with the same id
 * blocks until that result is stored, then receives a new Response built from the same status and
 * entity. Entries live in a concurrent map keyed by id, and each is guarded by its own monitor. A
 * background thread started by start drops entries that have not been touched for an hour.
 */
package rs.sydador.esir.middleware.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class RequestsQueueService {
    private static final Logger logger = LoggerFactory.getLogger(RequestsQueueService.class);
    /**
     * Milliseconds a waiter sleeps before re-checking done; the loop keeps waiting after each
     * timeout, so this only bounds how often the flag is polled.
     */
    private static final int WAIT_TIMEOUT = 10 * 1000;
    private static final int CLEANUP_INTERVAL = 60 * 1000;
    /**
     * An entry expires one hour (3,600,000 ms) after its last touch by request or response; the
     * sweep runs every 60,000 ms, so removal can lag by up to a minute.
     */
    private static final int EXPIRE_TIMEOUT = 60 * 60 * 1000;

    /**
     * Per-id record; done, statusCode and response are written under the entry's own lock, which
     * is also the monitor that waiters block on.
     */
    private static class Entry {
        private String id;
        private int statusCode;
        private Object response;
        private boolean done;
        private long ts;
    }

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    private Thread cleanupThread;

    public RequestsQueueService(Context context) {

    }

    public RequestsQueueService start() {
        startCleanupThread();
        logger.info("Service started");
        return this;
    }

    public void stop() {
        cleanupThread.interrupt();
        logger.info("Service stopped");
    }

    /**
     * Returns null when this call registered the id, meaning the caller must produce the result
     * and pass it to response; otherwise blocks until done and returns a Response rebuilt from the
     * stored status and entity.
     */
    public Response request(String id) throws InterruptedException {
        Entry entry = entries.get(id);
        if (entry != null) {
            logger.debug("Request {} already exists", id);
            synchronized (entry) {
                // Refreshing ts on a repeat call keeps an entry that is still pending from
                // expiring while someone waits on it.
                entry.ts = System.currentTimeMillis();
                // wait for response
                while (!entry.done) {
                    logger.debug("Request {} waiting for response", id);
                    entry.wait(WAIT_TIMEOUT);
                }
                logger.debug("Request {} has response ready", id);
                return Response.status(entry.statusCode).entity(entry.response).build();
            }
        } else {
            logger.debug("Request {} started", id);
            entry = new Entry();
            entry.id = id;
            entry.ts = System.currentTimeMillis();
            // putIfAbsent registers atomically; a caller that loses the race waits like a repeat.
            if (entries.putIfAbsent(id, entry) != null) {
                return request(id);
            }
            return null;
        }
    }

    public void response(String id, Response response) {
        Entry entry = entries.get(id);
        if (entry == null) {
            logger.debug("Request {} not found, ignoring", id);
            return;
        }
        logger.debug("Request {} processed", id);
        // Taking the entry lock before setting done makes the stored status and entity visible to
        // waiters when notifyAll wakes them.
        synchronized (entry) {
            entry.ts = System.currentTimeMillis();
            entry.statusCode = response.getStatus();
            // A null entity is stored as is; done marks the response as ready.
            entry.response = response.getEntity();
            entry.done = true;
            // notify waiting threads
            entry.notifyAll();
        }
    }

    private void startCleanupThread() {
        cleanupThread = new Thread(() -> {
            try {
                while (true) {
                    // Iterating a ConcurrentHashMap entry set does not throw
                    // ConcurrentModificationException, so puts and removes can go on during a
                    // sweep.
                    for (Map.Entry<String, Entry> e : entries.entrySet()) {
                        Entry entry = e.getValue();
                        if (entry.ts + EXPIRE_TIMEOUT < System.currentTimeMillis()) {
                            logger.debug("Request {} expired", entry.id);
                            entries.remove(entry.id);
                        }
                    }
                    Thread.sleep(CLEANUP_INTERVAL);
                }
            } catch (InterruptedException e) {
                // stop interrupts this thread; the sleep then throws and the loop ends.
                logger.info("Interrupted");
            }
        });
        cleanupThread.start();
    }
}
