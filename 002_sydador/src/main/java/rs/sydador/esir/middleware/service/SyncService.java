/*
 * Moves fiscal invoices and article, category and client changes to the fiscal service through a
 * persistent queue, handled by a single worker thread. Public methods only append in-memory tasks
 * and notify the worker. The worker first turns the pending tasks into rows in the sync database,
 * then drains that table in batches of up to 1000. It removes rows only once they are sent or
 * found unusable. When the queue is empty the worker waits for a new task; after a failure it
 * retries with a delay that doubles from one minute up to ten.
 */
package rs.sydador.esir.middleware.service;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.database.SyncDb;
import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.Category;
import rs.sydador.esir.middleware.model.fis.Client;
import rs.sydador.esir.middleware.model.fis.DeleteArticleResponse;
import rs.sydador.esir.middleware.model.fis.DeleteCategoryResponse;
import rs.sydador.esir.middleware.model.fis.DeleteClientResponse;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.SyncEntry;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * A service for serial execution of jobs from SyncQueue.
 */
public class SyncService {
    private static final Logger logger = LoggerFactory.getLogger(SyncService.class);

    /**
     * Upper bound both on rows read from the queue per pass and on items per fiscal-service call
     * in the update helpers.
     */
    private static final int BATCH_SIZE = 1000;

    // wait until notified
    private static final long DELAY_INFINITE = 0;
    // lowest delay after failed job
    private static final long DELAY_INIT = 1 * 60 * 1000;
    // highest delay after failed job
    private static final long DELAY_MAX = 10 * 60 * 1000;

    private final ConfigService configService;
    private final StorageService storageService;
    private final FisService fisService;
    private final SyncDb syncDb;

    /**
     * In-memory request for the worker; type selects which field is filled, and for Article,
     * Category and Client an update object means upsert while a uuid means delete.
     */
    private static class Task {
        enum Type {Enable, Disable, Reset, FiscalInvoice, Article, Category, Client, Quit};

        Type type;
        List<String> filenames;
        Article articleToUpdate;
        String articleUuidToDelete;
        Category categoryToUpdate;
        String categoryUuidToDelete;
        Client clientToUpdate;
        String clientUuidToDelete;

        public Task(Type type) {
            this.type = type;
        }

        public Task(Type type, List<String> filenames) {
            this.type = type;
            this.filenames = filenames;
        }

        public Task(Type type, Article article) {
            this.type = type;
            this.articleToUpdate = article;
        }

        public Task(Type type, Category category) {
            this.type = type;
            this.categoryToUpdate = category;
        }

        public Task(Type type, Client client) {
            this.type = type;
            this.clientToUpdate = client;
        }

        /**
         * Routes the uuid by type; any other type is rejected with a RuntimeException, so delete
         * tasks exist only for these three kinds.
         */
        public Task(Type type, String uuidToDelete) {
            this.type = type;
            if (type == Type.Article)
                this.articleUuidToDelete = uuidToDelete;
            else if (type == Type.Category)
                this.categoryUuidToDelete = uuidToDelete;
            else if (type == Type.Client)
                this.clientUuidToDelete = uuidToDelete;
            else
                throw new RuntimeException("Invalid task type (must be Article, Category or Client)");
        }
    }

    /**
     * Producers and the worker access this list under its own lock, which is also the monitor the
     * worker waits on.
     */
    private final LinkedList<Task> tasks = new LinkedList<>();
    private Thread thread;

    public SyncService(Context context) {
        this.configService = context.configService;
        this.storageService = context.storageService;
        this.fisService = context.fisService;
        this.syncDb = context.syncDb;
    }

    public void start() {
        startThread();
        logger.info("Service started");
    }

    /**
     * Queues Quit so the worker exits from processTasks, and also interrupts it in case it is
     * waiting or busy; join then waits for it to end before pending tasks are discarded.
     */
    public void stop() {
        addTask(new Task(Task.Type.Quit));
        try {
            if (thread != null) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        thread = null;
        tasks.clear();
        logger.info("Service stopped");
    }

    /**
     * Order matters: Reset empties the database queue, Enable becomes its first job, and every
     * stored invoice filename is queued behind it.
     */
    public void enable() {
        addTask(new Task(Task.Type.Reset));
        addTask(new Task(Task.Type.Enable));
        addTask(new Task(Task.Type.FiscalInvoice, storageService.retrieveAllInvoicesFilenames()));
    }

    /**
     * Clears the database queue before queuing the disable job, so jobs that were pending are
     * dropped.
     */
    public void disable() {
        addTask(new Task(Task.Type.Reset));
        addTask(new Task(Task.Type.Disable));
    }

    /**
     * The setting is checked at call time; invoices passed in while it is off are not queued by
     * this method.
     */
    public void queueFiscalInvoices(List<String> filenames) {
        if (configService.settings.syncReceipts)
            addTask(new Task(Task.Type.FiscalInvoice, filenames));
    }

    public void queueFiscalInvoices(String filename) {
        queueFiscalInvoices(Collections.singletonList(filename));
    }

    public void queueArticleUpdate(Article article) {
        addTask(new Task(Task.Type.Article, article));
    }

    public void queueArticleDelete(String uuid) {
        addTask(new Task(Task.Type.Article, uuid));
    }

    public void queueCategoryUpdate(Category category) {
        addTask(new Task(Task.Type.Category, category));
    }

    public void queueCategoryDelete(String uuid) {
        addTask(new Task(Task.Type.Category, uuid));
    }

    public void queueClientUpdate(Client client) {
        addTask(new Task(Task.Type.Client, client));
    }

    public void queueClientDelete(String uuid) {
        addTask(new Task(Task.Type.Client, uuid));
    }

    /**
     * Consumes the given list: items are moved from its head into batches of BATCH_SIZE, so the
     * list must be mutable and is empty afterwards. For 2500 articles this makes calls with 1000,
     * 1000 and 500; a failed batch makes the result false, but later batches are still sent.
     */
    public boolean updateArticles(List<Article> articles) {
        List<Article> batch = new LinkedList<>();
        boolean hasErrors = false;
        while (!articles.isEmpty()) {
            batch.add(articles.remove(0));
            if (batch.size() >= BATCH_SIZE) {
                if (!fisService.updateArticles(batch))
                    hasErrors = true;
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            if (!fisService.updateArticles(batch))
                hasErrors = true;
        }
        return !hasErrors;
    }

    /**
     * Same batching and result rule as updateArticles, for categories.
     */
    public boolean updateCategories(List<Category> categories) {
        List<Category> batch = new LinkedList<>();
        boolean hasErrors = false;
        while (!categories.isEmpty()) {
            batch.add(categories.remove(0));
            if (batch.size() >= BATCH_SIZE) {
                if (!fisService.updateCategories(batch))
                    hasErrors = true;
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            if (!fisService.updateCategories(batch))
                hasErrors = true;
        }
        return !hasErrors;
    }

    /**
     * Same batching and result rule as updateArticles, for clients.
     */
    public boolean updateClients(List<Client> clients) {
        List<Client> batch = new LinkedList<>();
        boolean hasErrors = false;
        while (!clients.isEmpty()) {
            batch.add(clients.remove(0));
            if (batch.size() >= BATCH_SIZE) {
                if (!fisService.updateClients(batch))
                    hasErrors = true;
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            if (!fisService.updateClients(batch))
                hasErrors = true;
        }
        return !hasErrors;
    }

    /**
     * Returns early while a live worker exists, so a second call does not create a second
     * consumer.
     */
    public void startThread() {
        if (thread != null && thread.isAlive()) {
            logger.warn("Thread is already running");
            return;
        }
        // worker thread
        thread = new Thread(() -> {
            try {
                long delay = DELAY_INFINITE;
                while (true) {
                    // process tasks
                    processTasks();
                    // process queue
                    boolean ok = processQueue();
                    // The delay grows only across consecutive failures: from 0 it becomes
                    // max(min(0, 600000), 60000) = 60000, then 120000, 240000, 480000, and then
                    // stays at 600000. One successful pass resets it to 0, which makes wait block
                    // until addTask notifies.
                    if (ok) {
                        // no more jobs, wait for tasks
                        delay = DELAY_INFINITE;
                    } else {
                        // error processing job, retry after a growing delay
                        delay = Math.max(Math.min(delay * 2, DELAY_MAX), DELAY_INIT);
                    }
                    // wait for the next run
                    synchronized (tasks) {
                        // Checking for an empty list under the same lock addTask uses means a task
                        // added after processTasks returned is not missed; a new task also cuts a
                        // retry delay short.
                        if (tasks.isEmpty()) {
                            logger.debug("Waiting for tasks");
                            tasks.wait(delay);
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.info("Interrupted");
            }
        });
        // start worker thread
        thread.start();
    }

    /**
     * Drains the task list one item at a time, holding the lock only while removing, so callers
     * can add tasks while database work runs. A SQLException is logged and that task is lost; Quit
     * throws InterruptedException to end the worker loop.
     */
    private void processTasks() throws InterruptedException {
        logger.debug("Processing tasks");
        while (true) {
            Task task;
            synchronized (tasks) {
                if (tasks.isEmpty()) {
                    return;
                }
                task = tasks.removeFirst();
            }
            try {
                logger.debug("Processing task: {}", task.type);
                switch (task.type) {
                    case Enable:
                        // Job types 2 and 3 are the ones processQueue handles as enable and
                        // disable sync.
                        syncDb.addToSyncQueue(2);
                        break;
                    case Disable:
                        syncDb.addToSyncQueue(3);
                        break;
                    case Reset:
                        // Empties the database queue, so jobs queued before a Reset are never
                        // sent.
                        syncDb.clearSyncQueue();
                        break;
                    case FiscalInvoice:
                        syncDb.addToSyncQueue(task.filenames);
                        break;
                    // Deletes are queued with code 5 here, and with 9 and 7 below, matching the
                    // delete cases in processQueue.
                    case Article:
                        if (task.articleToUpdate != null)
                            syncDb.addToSyncQueue(task.articleToUpdate);
                        else if (task.articleUuidToDelete != null)
                            syncDb.addToSyncQueue(5, task.articleUuidToDelete);
                        break;
                    case Category:
                        if (task.categoryToUpdate != null)
                            syncDb.addToSyncQueue(task.categoryToUpdate);
                        else if (task.categoryUuidToDelete != null)
                            syncDb.addToSyncQueue(9, task.categoryUuidToDelete);
                        break;
                    case Client:
                        if (task.clientToUpdate != null)
                            syncDb.addToSyncQueue(task.clientToUpdate);
                        else if (task.clientUuidToDelete != null)
                            syncDb.addToSyncQueue(7, task.clientUuidToDelete);
                        break;
                    case Quit:
                        // Not a SQLException, so it escapes the catch below and ends the worker
                        // thread through the handler in its run loop.
                        throw new InterruptedException();
                }
            } catch (SQLException e) {
                logger.error("Exception", e);
            }
        }
    }

    /**
     * Returns true when the queue is drained, and false when the pass must be retried because a
     * send failed, a delete threw or the database failed. Each pass reads up to 1000 rows.
     * Invoices and updates are collected and sent after the pass, while enable, disable and delete
     * jobs are sent as they are met.
     */
    private boolean processQueue() {
        logger.debug("Processing queue");
        try {
            while (true) {
                List<SyncEntry> syncEntries = syncDb.getFromSyncQueue(BATCH_SIZE);
                boolean hasErrors = false;
                if (syncEntries.isEmpty()) {
                    // no more jobs
                    return true;
                }
                logger.debug("Processing {} entries", syncEntries.size());
                List<InvoicePrintRequest> invoicePrintRequests = new LinkedList<>();
                List<Article> articleUpdates = new LinkedList<>();
                List<Category> categoryUpdates = new LinkedList<>();
                List<Client> clientUpdates = new LinkedList<>();
                List<SyncEntry> invoiceSyncEntries = new LinkedList<>();
                List<SyncEntry> articleSyncEntries = new LinkedList<>();
                List<SyncEntry> categorySyncEntries = new LinkedList<>();
                List<SyncEntry> clientSyncEntries = new LinkedList<>();
                for (SyncEntry syncEntry : syncEntries) {
                    switch (syncEntry.type) {
                        case 1: // fiscal invoice
                            // get a fiscal invoice from an ordinary file
                            try {
                                // An invoice file that cannot be read is removed from the queue
                                // rather than retried, so one bad file cannot hold up the rest.
                                InvoicePrintRequest invoicePrintRequest = storageService.retrieve(syncEntry.name, InvoicePrintRequest.class);
                                invoicePrintRequests.add(invoicePrintRequest);
                                // save job reference
                                invoiceSyncEntries.add(syncEntry);
                            } catch (IOException e) {
                                logger.error("Exception", e);
                                // remove corrupted job from queue
                                logger.error("Removing failed job from queue");
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            }
                            break;
                        case 2: // enable sync
                        case 3: // disable sync
                            // On failure the row stays queued and the pass ends at once; invoices
                            // and updates collected earlier in it are not sent, and their rows
                            // stay queued too.
                            if (!fisService.enableSync(syncEntry.type == 2)) {
                                // error is considered serious enough to stop processing queue
                                logger.warn("Stop processing queue due to failed job");
                                return false;
                            }
                            // remove job from queue
                            syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            break;
                        case 4: // article update
                            // The row's name holds the article as JSON; a row that does not parse
                            // is removed instead of retried.
                            Article article = Utils.fromJson(syncEntry.name, Article.class);
                            if (article != null) {
                                articleUpdates.add(article);
                                // save job reference
                                articleSyncEntries.add(syncEntry);
                            } else {
                                logger.error("Invalid article json: " + syncEntry.name);
                                // remove corrupted job from queue
                                logger.error("Removing failed job from queue");
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            }
                            break;
                        case 5: // article delete
                            // send updates collected so far first, so they cannot follow the delete
                            if (!articleUpdates.isEmpty()) {
                                if (!fisService.updateArticles(articleUpdates)) {
                                    logger.warn("Stop processing queue due to failed updateArticles");
                                    return false;
                                }
                                syncDb.removeFromSyncQueue(articleSyncEntries);
                                articleUpdates.clear();
                                articleSyncEntries.clear();
                            }
                            // The delete row is removed even when the answer is null or has status
                            // 300 or above; only an exception keeps it queued, and the pass then
                            // goes on and reports failure at the end.
                            try {
                                DeleteArticleResponse syncArticleResponse = fisService.deleteArticle(syncEntry.name);
                                if (syncArticleResponse == null || syncArticleResponse.status >= 300) {
                                    logger.warn("Error deleting article: response={}, article={}", Utils.toJson(syncArticleResponse), syncEntry.name);
                                    // remove bad request from queue
                                    logger.error("Removing failed job from queue");
                                }
                                // remove job from queue
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            } catch (Exception e) {
                                hasErrors = true;
                                logger.warn("Exception", e);
                            }
                            break;
                        case 6: // client update
                            // Client rows follow the same rule as article rows: parsed ones are
                            // collected, unparsable ones removed.
                            Client client = Utils.fromJson(syncEntry.name, Client.class);
                            if (client != null) {
                                clientUpdates.add(client);
                                // save job reference
                                clientSyncEntries.add(syncEntry);
                            } else {
                                logger.error("Invalid client json: " + syncEntry.name);
                                // remove corrupted job from queue
                                logger.error("Removing failed job from queue");
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            }
                            break;
                        case 7: // client delete
                            // send updates collected so far first, so they cannot follow the delete
                            if (!clientUpdates.isEmpty()) {
                                if (!fisService.updateClients(clientUpdates)) {
                                    logger.warn("Stop processing queue due to failed updateClients");
                                    return false;
                                }
                                syncDb.removeFromSyncQueue(clientSyncEntries);
                                clientUpdates.clear();
                                clientSyncEntries.clear();
                            }
                            try {
                                // A failed status is only logged here; the row is removed just as
                                // in the article and category cases.
                                DeleteClientResponse response = fisService.deleteClient(syncEntry.name);
                                if (response == null || response.status >= 300)
                                    logger.warn("Error deleting client: response={}, client={}", Utils.toJson(response), syncEntry.name);
                                // remove job from queue
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            } catch (Exception e) {
                                hasErrors = true;
                                logger.warn("Exception", e);
                            }
                            break;
                        case 8: // category update
                            // Category rows follow the same rule as article rows: parsed ones are
                            // collected, unparsable ones removed.
                            Category category = Utils.fromJson(syncEntry.name, Category.class);
                            if (category != null) {
                                categoryUpdates.add(category);
                                // save job reference
                                categorySyncEntries.add(syncEntry);
                            } else {
                                logger.error("Invalid category json: " + syncEntry.name);
                                // remove corrupted job from queue
                                logger.error("Removing failed job from queue");
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            }
                            break;
                        case 9: // category delete
                            // send updates collected so far first, so they cannot follow the delete
                            if (!categoryUpdates.isEmpty()) {
                                if (!fisService.updateCategories(categoryUpdates)) {
                                    logger.warn("Stop processing queue due to failed updateCategories");
                                    return false;
                                }
                                syncDb.removeFromSyncQueue(categorySyncEntries);
                                categoryUpdates.clear();
                                categorySyncEntries.clear();
                            }
                            try {
                                // Same removal rule as article deletes: only an exception keeps
                                // the row queued.
                                DeleteCategoryResponse syncCategoryResponse = fisService.deleteCategory(syncEntry.name);
                                if (syncCategoryResponse == null || syncCategoryResponse.status >= 300) {
                                    logger.warn("Error deleting category: response={}, category={}", Utils.toJson(syncCategoryResponse), syncEntry.name);
                                    // remove bad request from queue
                                    logger.error("Removing failed job from queue");
                                }
                                // remove job from queue
                                syncDb.removeFromSyncQueue(Collections.singletonList(syncEntry));
                            } catch (Exception e) {
                                hasErrors = true;
                                logger.warn("Exception", e);
                            }
                            break;
                        default:
                            logger.warn("Unknown queue job type {}", syncEntry.type);
                    }
                }
                // post one batch of fiscal invoices
                if (!invoicePrintRequests.isEmpty()) {
                    // All invoices of the pass go in one call, and their rows are removed together
                    // only after it succeeds, so after a failure the whole batch stays queued.
                    if (!fisService.syncReceipts(invoicePrintRequests)) {
                        // error is considered serious enough to stop processing queue
                        logger.warn("Stop processing queue due to failed syncReceipts");
                        return false;
                    }
                    // remove job batch from queue
                    logger.debug("Removing invoice jobs from queue");
                    syncDb.removeFromSyncQueue(invoiceSyncEntries);
                }
                // update one batch of articles
                if (!articleUpdates.isEmpty()) {
                    if (!fisService.updateArticles(articleUpdates)) {
                        // error is considered serious enough to stop processing queue
                        logger.warn("Stop processing queue due to failed updateArticles");
                        return false;
                    }
                    // remove job batch from queue
                    logger.debug("Removing update article jobs from queue");
                    syncDb.removeFromSyncQueue(articleSyncEntries);
                }
                // update one batch of categories
                if (!categoryUpdates.isEmpty()) {
                    if (!fisService.updateCategories(categoryUpdates)) {
                        // error is considered serious enough to stop processing queue
                        logger.warn("Stop processing queue due to failed updateCategories");
                        return false;
                    }
                    // remove job batch from queue
                    logger.debug("Removing update category jobs from queue");
                    syncDb.removeFromSyncQueue(categorySyncEntries);
                }
                // update one batch of clients
                if (!clientUpdates.isEmpty()) {
                    if (!fisService.updateClients(clientUpdates)) {
                        // error is considered serious enough to stop processing queue
                        logger.warn("Stop processing queue due to failed updateClients");
                        return false;
                    }
                    // remove job batch from queue
                    logger.debug("Removing update client jobs from queue");
                    syncDb.removeFromSyncQueue(clientSyncEntries);
                }
                // A delete that threw is reported only now, after the collected batches were sent.
                if (hasErrors) {
                    return false;
                }
                // the number of retrieved jobs was less than maximum, queue empty
                if (syncEntries.size() < BATCH_SIZE)
                    return true;
            }
        } catch (SQLException e) {
            // A database error ends the pass as failed, so the worker retries after the backoff
            // delay.
            logger.error("Exception", e);
        }
        return false;
    }

    /**
     * notify wakes the worker if it is waiting on the list.
     */
    private void addTask(Task task) {
        synchronized (tasks) {
            tasks.add(task);
            tasks.notify();
        }
    }
}
