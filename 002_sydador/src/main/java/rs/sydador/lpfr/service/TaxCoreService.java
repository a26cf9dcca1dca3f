/*
 * Connects a fiscal device's secure element to the TaxCore REST API and keeps a four-step
 * readiness state that other components watch through callbacks. When the secure element becomes
 * Ready it loads configuration and tax rates, trying online first and then the cached copy. When
 * it becomes Secured it builds a PKCS#11 TLS context, fetches a token, runs the initialization
 * commands and moves to ReadyAndOnline. A background thread then reports online status every
 * minute, runs returned commands, uploads stored audit packages, starts periodic audits and drives
 * the offline and certificate alerts. Invoices become AES-encrypted audit packages with an
 * RSA-wrapped key, persisted before upload, and all HTTP traffic goes through one synchronized
 * call method.
 */
package rs.sydador.lpfr.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;
import rs.sydador.lpfr.model.esdc.LastInvoice;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.model.taxcore.AuditData;
import rs.sydador.lpfr.model.taxcore.AuditPackage;
import rs.sydador.lpfr.model.taxcore.CategoryType;
import rs.sydador.lpfr.model.taxcore.CommandExecutionResult;
import rs.sydador.lpfr.model.taxcore.CommandResponse;
import rs.sydador.lpfr.model.taxcore.CommandsExecutionResults;
import rs.sydador.lpfr.model.taxcore.CommandsResponse;
import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.model.taxcore.ProofOfAuditRequest;
import rs.sydador.lpfr.model.taxcore.SubmitAuditPackageResponse;
import rs.sydador.lpfr.model.taxcore.TaxRates;
import rs.sydador.lpfr.model.taxcore.TaxRatesList;
import rs.sydador.lpfr.model.taxcore.TaxRatesResponse;
import rs.sydador.lpfr.model.taxcore.TokenResponse;
import rs.sydador.lpfr.security.provider.SslContextProvider;
import rs.sydador.lpfr.security.provider.SslContextProviderFactory;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Registered with the secure element service in start, so that service drives initialization
 * through secureElementStateChanged; the object monitor serializes HTTP calls, state changes and
 * package uploads, while the separate lock serializes audit operations on the secure element.
 */
public class TaxCoreService implements SecureElementService.Callback {

    private static final Logger logger = LoggerFactory.getLogger(TaxCoreService.class);

    /**
     * NotReady after clearState, Initializing once data is loaded but no PIN is given yet, Ready
     * once the secure element is Secured, and ReadyAndOnline after the first successful command
     * round; isReady accepts both of the last two.
     */
    public enum State {
        NotReady,
        Initializing,
        Ready,
        ReadyAndOnline
    }

    /**
     * Each constant holds a path relative to the TaxCore API base, the HTTP verb, whether the
     * request uses the client-certificate TLS context and locks the smart card, and whether it
     * needs the token header; GetToken is the one certificate endpoint, and the five sdc endpoints
     * after it need a token.
     */
    public enum Endpoint {
        Configuration ("/api/v3/configuration", "GET", false, false),
        TaxRates ("/api/v3/tax-rates", "GET", false, false),
        GetToken ("/api/v3/sdc/token", "GET", true, false),
        GetInitializationCommands ("/api/v3/sdc/commands", "GET", false, true),
        NotifyOnlineStatus ("/api/v3/sdc/status", "PUT", false, true),
        NotifyCommandProcessed ("/api/v3/sdc/commands", "PUT", false, true),
        SubmitAuditPackage ("/api/v3/sdc/audit", "POST", false, true),
        SubmitAuditRequestPayload ("/api/v3/sdc/audit-proof", "POST", false, true);

        private final String endpoint;
        private final String method;
        private final boolean clientCertificateAuth;
        private final boolean tokenAuth;

        Endpoint(String endpoint, String method, boolean clientCertificateAuth, boolean tokenAuth) {
            this.endpoint = endpoint;
            this.method = method;
            this.clientCertificateAuth = clientCertificateAuth;
            this.tokenAuth = tokenAuth;
        }
    }

    /**
     * Called on a fresh thread per handler each time setState actually changes the state, so a
     * handler may already see a later state by the time it runs.
     */
    public interface Callback {
        void taxCoreStateChanged();
    }

    /**
     * Flattened view of one tax rate together with its category, built by getTaxRatesInfo.
     */
    public static class TaxRateInfo {

        public BigDecimal rate;
        public int orderId;
        public String categoryName;
        public CategoryType categoryType;

        public TaxRateInfo(BigDecimal rate, int orderId, String categoryName, CategoryType categoryType) {
            this.rate = rate;
            this.orderId = orderId;
            this.categoryName = categoryName;
            this.categoryType = categoryType;
        }
    }

    /**
     * Changed only inside synchronized methods, except in stop, and iterated by setState under the
     * same monitor.
     */
    private final List<Callback> callbackHandlers = new LinkedList<>();

    private static final long DelayCheckReadyAndOnline = 60 * 1000;  // 1 min
    private static final long DelayError = 60 * 1000;  // 1 min
    private static final long NotifyOnlineStatusMinInterval = 60 * 1000;  // 1 min
    private static final long StartAuditProcessMinInterval = 10 * 60 * 1000;  // 10 min
    /**
     * Evaluated in int arithmetic: 5 * 24 * 3600 * 1000 = 432,000,000, which fits in int before
     * widening to long.
     */
    private static final long MaxOfflinePeriod = 5 * 24 * 3600 * 1000; // 5 days in ms
    /**
     * Throttle for both checkLastOnline and persistLastOnline, so the last-online record is read
     * or written at most once per hour.
     */
    private static final long OfflinePeriodCheckPersistInterval = 60 * 60 * 1000;  // 1 hour
    /**
     * cleanLastInvoices keeps at most this many per-request last-invoice files, removing the
     * oldest by modification time.
     */
    private static final int MaxLastInvoiceFiles = 100;

    private final Context context;
    private final ConfigService configService;
    private final AlertService alertService;
    private final StorageService storageService;
    private final SecureElementService secureElementService;
    private final SmartCardService smartCardService;
    /**
     * Built once in the constructor; in this class it serves only as the source of the RSA cipher
     * in generateAuditPackage.
     */
    private final SslContextProvider sslContextProviderRsaCipher;

    private Thread recurringTasksThread;
    /**
     * Kept apart from the object monitor so callers outside this class can hold it across several
     * secure element steps through lock, tryLock and unlock.
     */
    private final Lock lock = new ReentrantLock();
    private State state;
    /**
     * Set to the PKCS#11 provider when the secure element is Secured and nulled by clearState;
     * call lazily falls back to a Default provider while it is null.
     */
    private SslContextProvider sslContextProvider;
    /**
     * Reused while valid; getToken replaces it when it is missing or expired, and a 401 on a token
     * endpoint clears it.
     */
    private TokenResponse token;
    /**
     * Null until start runs clearState, which puts an empty response with empty endpoints here so
     * getTaxCoreApi can fall back to the secure element URI.
     */
    private ConfigurationResponse configurationResponse;
    private TaxRatesList taxRatesList;
    /**
     * The group in force now, chosen by processTaxRatesList; allTaxRates also keeps future groups
     * for date lookups.
     */
    private TaxRates currentTaxRates;
    private List<TaxRates> allTaxRates;
    private String timeServerUrl;
    private String verificationUrl;
    /**
     * Not reset by clearState, so the resend of audit-scope packages happens on the first
     * successful online round of this object only.
     */
    private boolean firstRun;
    /**
     * Time of the last check that found a last-online record; null forces the next check.
     */
    private Long lastCheckOnLine;
    /**
     * Time of the last successful last-online write; null forces the next write.
     */
    private Long lastPersistOnLine;

    /**
     * In-memory copy of the last-invoice record, loaded lazily by getLastInvoice and dropped by
     * clearState.
     */
    private LastInvoice lastInvoice;

    /**
     * Takes every collaborating service from the context; failure to build the Default provider is
     * rethrown unchecked, so the object cannot exist without its RSA cipher source.
     */
    public TaxCoreService(Context context) {
        this.context = context;
        this.configService = context.configService;
        this.alertService = context.alertService;
        this.storageService = context.storageService;
        this.secureElementService = context.secureElementService;
        this.smartCardService = context.smartCardService;
        this.firstRun = true;

        try {
            this.sslContextProviderRsaCipher = SslContextProviderFactory.getInstance("Default", context);
        }
        catch (GeneralSecurityException e) {
            logger.error("Exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers with the secure element first so no state change is missed, then clearState moves
     * the null initial state to NotReady, which notifies listeners; returns this for chaining.
     */
    public TaxCoreService start() {
        secureElementService.registerCallback(this);
        clearState();
        startRecurringTasksThread();
        logger.info("Service started");
        return this;
    }

    /**
     * Interrupting makes the background loop leave on its next sleep or blocking wait, and join
     * waits for it; if the join itself is interrupted, cleanup still runs.
     */
    public void stop() {
        secureElementService.unregisterCallback(this);
        try {
            if (recurringTasksThread != null) {
                recurringTasksThread.interrupt();
                recurringTasksThread.join();
            }
        }
        catch (InterruptedException e) {
            logger.error("Interrupted");
        }
        clearState();
        callbackHandlers.clear();
        recurringTasksThread = null;
        logger.info("Service stopped");
    }
 
    public void lock() {
        lock.lock();
    }

    /**
     * Returns false if the lock could not be taken within ms milliseconds; the caller must unlock
     * only after a true result.
     */
    public boolean tryLock(long ms) throws InterruptedException {
        return lock.tryLock(ms, TimeUnit.MILLISECONDS);
    }

    public void unlock() {
        lock.unlock();
    }

    public synchronized void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
        logger.debug("Registered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    public synchronized void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
        logger.debug("Unregistered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
    }

    /**
     * Runs on the thread the secure element service calls it from; the Secured branch can block
     * that thread for minutes while it retries going online.
     */
    @Override
    public void secureElementStateChanged() {
        switch (secureElementService.getState()) {
            case Ready:
                try {
                    logger.info("Fetching online configuration data");
                    getConfiguration();
                }
                catch (Exception e) {
                    logger.error("Exception", e);
                    // Fall back to the tax core api endpoint from the secure element, then to the cached configuration
                    configurationResponse = new ConfigurationResponse();
                    configurationResponse.endpoints = new ConfigurationResponse.Endpoints();
                    configurationResponse.endpoints.taxCoreApi = secureElementService.getTaxCoreApiBaseUri();

                    logger.info("Fetching cached configuration data");
                    configurationResponse = storageService.retrieve("configuration", secureElementService.getSerialNumber(),
                            "init", ConfigurationResponse.class, configurationResponse);
                }

                try {
                    logger.info("Fetching online tax-rates data");
                    getTaxRates();
                }
                catch (Exception e) {
                    logger.error("Exception", e);
                    // A failed cached load, including an empty list with no current group, is only
                    // logged, which leaves currentTaxRates null.
                    try {
                        logger.info("Fetching cached tax-rates data");
                        taxRatesList = storageService.retrieve("tax-rates", secureElementService.getSerialNumber(),
                                "init", TaxRatesList.class, new TaxRatesList());
                        processTaxRatesList();
                    } catch (Exception e1) {
                        logger.error("Exception: {}", e1.toString());
                    }
                }

                logger.info("Waiting for pin to be provided");
                // A PIN given (or the automatic one) while the data above was fetched has already
                // moved TaxCore on; Initializing must not undo that.
                synchronized (this) {
                    if (secureElementService.getState() == SecureElementService.State.Ready) {
                        setState(State.Initializing);
                    }
                }
                break;

            case Secured:
                // The PKCS#11 provider supplies the client-certificate TLS context that GetToken
                // needs; a failure here propagates unchecked to the secure element service.
                try {
                    sslContextProvider = SslContextProviderFactory.getInstancePkcs11(context);
                }
                catch (GeneralSecurityException e) {
                    throw new RuntimeException(e);
                }
                setState(State.Ready);
                logger.info("Ready");
                // Retries a full token-and-commands round every DelayError (one minute) until it
                // succeeds, or until the secure element is no longer ready or the sleep is
                // interrupted, in which case the state stays Ready.
                while (true) {
                    if (!secureElementService.isReady()) {
                        break;
                    }
                    try {
                        logger.info("Fetching cached verification url");
                        // A verification URL received in an earlier SetVerificationUrl command is
                        // restored before any new command may replace it.
                        verificationUrl = storageService.retrieve("verification-url",
                                secureElementService.getSerialNumber(), "init", String.class, null);

                        logger.info("Fetching commands from TaxCore API");
                        // Results are reported only after every command has run, so the server
                        // receives one PUT per command id.
                        getToken();
                        CommandsResponse commands = getCommands();
                        CommandsExecutionResults results = processCommands(commands);
                        notifyCommandsExecutionResults(results);

                        // On the first run, resend all audit packages from the audit scope
                        if (firstRun) {
                            // The resend catches its own exceptions, so a failed resend does not
                            // keep the state from going online, but firstRun is cleared anyway.
                            resendAuditPackages();
                            firstRun = false;
                        }

                    }
                    catch (Exception e) {
                        logger.warn("Exception", e);
                        try {
                            Thread.sleep(DelayError);
                        } catch (InterruptedException ex) {
                            break;
                        }
                        continue;
                    }
                    // Reaching ReadyAndOnline ends the background thread's wait loop.
                    setState(State.ReadyAndOnline);
                    logger.info("Ready and online");
                    break;
                }
                break;

            case NotPresent:
                logger.info("Smart card removed");
                // Drops the token, TLS provider, rates and configuration; the background thread
                // then goes back to waiting for ReadyAndOnline.
                clearState();
                break;

            default:
                break;
        }
    }

    @Override
    public void secureElementSumChanged() {
    }

    /**
     * Refuses to start a second background thread while one is alive.
     */
    private void startRecurringTasksThread() {
        if (recurringTasksThread != null && recurringTasksThread.isAlive()) {
            logger.error("Recurring tasks thread already running");
            return;
        }

        recurringTasksThread = new Thread(() -> {
            logger.debug("Recurring tasks thread started");
            // Starting at zero makes the first online pass start an audit at once, because the
            // current time minus zero exceeds ten minutes.
            long lastAuditTs = 0;
            while (true) {
                try {
                    // Wait for ready and online state

                    while (!isReadyAndOnline()) {
                        checkLastOnline();
                        Thread.sleep(DelayCheckReadyAndOnline);
                    }

                    // When ready and online:
                    // - notify tax core that smart card is online
                    // - process commands from tax core
                    // - send outgoing audit packages
                    // - every 10 minutes start new audit

                    CommandsResponse commands = notifyOnlineStatus();
                    CommandsExecutionResults results = processCommands(commands);
                    notifyCommandsExecutionResults(results);
                    sendOutgoingAuditPackages();

                    // With a one-minute sleep plus the time each pass takes, a new audit starts
                    // roughly on every tenth or eleventh pass.
                    if (System.currentTimeMillis() - lastAuditTs > StartAuditProcessMinInterval) {
                        lastAuditTs = System.currentTimeMillis();
                        startAudit();
                    }

                    // The same alert type is kept at two severities: Critical while the
                    // certificate is invalid and Warning while it expires soon; the boolean
                    // argument switches each one on or off.
                    alertService.setAlert(new Alert(Alert.Type.CertificateExpired, Alert.Severity.Critical),
                            !secureElementService.isCertificateValid());
                    alertService.setAlert(new Alert(Alert.Type.CertificateExpired, Alert.Severity.Warning),
                            secureElementService.doesCertificateExpiresSoon());

                    // Writes the last-online time at most once per hour, then prunes the
                    // per-request invoice copies.
                    persistLastOnline();
                    cleanLastInvoices();
                    Thread.sleep(NotifyOnlineStatusMinInterval);

                }
                catch (InterruptedException e) {
                    logger.warn("Interrupted");
                    break;
                }
                catch (Exception e) {
                    logger.error("Exception", e);
                    checkLastOnline();
                    try {
                        Thread.sleep(DelayError);
                    }
                    catch (InterruptedException ex) {
                        logger.warn("Interrupted");
                        break;
                    }
                }
            }
            logger.info("Recurring tasks thread stopped");
        });
        recurringTasksThread.start();
    }

    /**
     * Stores the plain, unencrypted audit data in the failed scope; for serial S and totalCounter
     * 42 the name is "S-S-0000000042". A storage error is only logged.
     */
    public void createFailedAuditPackage(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
        logger.warn("Persisting failed audit package");

        AuditData auditData = new AuditData(invoiceRequest, invoiceResponse);
        String auditPackageName = String.format("%s-%s-%010d",
                secureElementService.getSerialNumber(), secureElementService.getSerialNumber(),
                invoiceResponse.totalCounter);

        try {
            storageService.persist(auditPackageName, secureElementService.getSerialNumber(), "failed", auditData);
        }
        catch (IOException e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Encrypts and persists the package before recording the last invoice, so a persist failure
     * throws and leaves the last invoice unchanged; any exception reaches the caller.
     */
    public void createAuditPackage(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse, String requestId,
                                   PublicKey publicKey) throws Exception {

        AuditData auditData = new AuditData(invoiceRequest, invoiceResponse);
        AuditPackage auditPackage = generateAuditPackage(auditData, publicKey);

        // The counter is zero-padded to ten digits so that sorting names matches counter order,
        // for example "-0000000007" before "-0000000012".
        String auditPackageName = String.format("%s-%s-%010d",
                invoiceResponse.requestedBy, invoiceResponse.signedBy, invoiceResponse.totalCounter);

        storageService.persist(auditPackageName, invoiceResponse.requestedBy, "outgoing", auditPackage);
        saveLastInvoice(requestId, invoiceRequest, invoiceResponse);

        // Uploads in the background after a 500 ms pause and a TCP reachability check; if offline,
        // the package waits in outgoing for the background loop.
        if (isReadyAndOnline()) {
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    if (isTaxCoreAvailable()) {
                        sendOutgoingAuditPackages();
                    }
                }
                catch (Exception e) {
                    logger.error("Exception", e);
                }
            }).start();
        }
    }

    /**
     * Holds both the object monitor and the lock; the sum and limit are read before beginAudit,
     * and the matching endAudit happens when a ForwardProofOfAudit command is processed.
     */
    public synchronized void startAudit() throws Exception {
        lock.lock();
        try {
            logger.info("Audit started");
            long amountSum = secureElementService.getAmountSum();
            long amountLimit = secureElementService.getAmountLimit();
            byte[] auditRequestPayload = secureElementService.beginAudit();
            submitAuditRequestPayload(auditRequestPayload, amountSum, amountLimit);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Begins the same audit but returns the request to the caller instead of sending it to the
     * API; only the lock is held here.
     */
    public ProofOfAuditRequest startAuditFileCommunication() throws Exception {
        lock.lock();
        try {
            logger.info("Audit started");
            ProofOfAuditRequest proofOfAuditRequest = new ProofOfAuditRequest();
            proofOfAuditRequest.auditRequestPayload = Utils.base64encode(secureElementService.beginAudit());
            proofOfAuditRequest.sum = secureElementService.getAmountSum();
            proofOfAuditRequest.limit = secureElementService.getAmountLimit();
            return proofOfAuditRequest;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * An endAudit failure is logged and swallowed, so the ForwardProofOfAudit command that called
     * this is still reported as successful.
     */
    private void processProofOfAudit(byte[] data) {
        lock.lock();
        try {
            logger.info("Processing proof of audit");
            try {
                secureElementService.endAudit(data);
                logger.info("Audit finished successfully");
            }
            catch (Exception e) {
                logger.error("Exception", e);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Uploads the packages of each uid that storage lists for the current environment.
     */
    private synchronized void sendOutgoingAuditPackages() {
        List<String> uids = storageService.getUids(getEnvironment());
        for (String uid : uids) {
            sendOutgoingAuditPackagesForUid(uid);
        }
    }

    private synchronized void sendOutgoingAuditPackagesForUid(String uid) {
        try {
            logger.debug("Sending outgoing audit packages for uid {}", uid);
            // Matches only names whose first two parts both equal the uid, for example
            // "X-X-0000000042.json" for uid X; the sort then sends them in counter order.
            String auditPackagesMatch = String.format("%s-%s-.*\\.json", uid, uid);
            List<String> auditPackageNames = storageService.list(auditPackagesMatch, uid, "outgoing");
            Collections.sort(auditPackageNames);
            if (auditPackageNames.isEmpty()) {
                logger.debug("No outgoing audit package");
                return;
            }

            // A failure is logged per package, so later packages are still tried and the failed
            // one stays in outgoing for the next pass.
            for (String auditPackageName : auditPackageNames) {
                logger.info("Sending outgoing audit package {}", auditPackageName);
                try {
                    submitAuditPackageFromScope(uid, auditPackageName, "outgoing");
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
            logger.info("Sending outgoing audit packages finished");
        }
        catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Same walk over the audit scope; it is called once, on the first successful online round.
     */
    private synchronized void resendAuditPackages() {
        List<String> uids = storageService.getUids(getEnvironment());
        for (String uid : uids) {
            resendAuditPackagesForUid(uid);
        }
    }

    private synchronized void resendAuditPackagesForUid(String uid) {
        try {
            logger.debug("Resending audit packages for uid {}", uid);
            String auditPackagesMatch = String.format("%s-%s-.*\\.json", uid, uid);
            List<String> auditPackageNames = storageService.list(auditPackagesMatch, uid, "audit");
            Collections.sort(auditPackageNames);
            if (auditPackageNames.isEmpty()) {
                logger.debug("No audit package");
                return;
            }

            for (String auditPackageName : auditPackageNames) {
                logger.info("Resending audit package {}", auditPackageName);
                try {
                    submitAuditPackageFromScope(uid, auditPackageName, "audit");
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
            logger.info("Resending audit packages finished");
        }
        catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * An unreadable file is moved to failed and skipped; if the API call throws, the exception
     * reaches the caller and the file stays in its scope.
     */
    private void submitAuditPackageFromScope(String uid, String auditPackageName, String scope) throws Exception {
        logger.info("Submitting audit package {} from {} scope", auditPackageName, scope);
        AuditPackage auditPackage;
        try {
            auditPackage = storageService.retrieve(auditPackageName, uid, scope, AuditPackage.class);
        }
        catch (IOException e) {
            logger.error("Failed to read audit package: {}", e.toString());
            storageService.move(auditPackageName, uid, scope, "failed");
            return;
        }
        SubmitAuditPackageResponse submitAuditPackageResponse = call(
                Endpoint.SubmitAuditPackage, "", auditPackage, SubmitAuditPackageResponse.class);

        // Status 4 counts as accepted and the file is archived or deleted according to settings;
        // status 1 leaves it in place for a retry; any other status moves it to failed.
        if (submitAuditPackageResponse.status == 4) {
            logger.info("Audit package submitted successfully");
            if (configService.settings.archiveAuditPackages) {
                storageService.archive(auditPackageName, uid, scope);
            }
            else {
                storageService.delete(auditPackageName, uid, scope);
            }
        }
        else if (submitAuditPackageResponse.status == 1) {
            logger.error("Audit package submission failed with status {} (will retry)", submitAuditPackageResponse.status);
        }
        else {
            logger.error("Audit package submission failed with status {}", submitAuditPackageResponse.status);
            storageService.move(auditPackageName, uid, scope, "failed");
        }
        // Commands returned with the submission response are run and reported like those from the
        // online-status call.
        CommandsExecutionResults results = processCommands(submitAuditPackageResponse.commands);
        notifyCommandsExecutionResults(results);
    }

    /**
     * Hybrid encryption: the JSON is encrypted with a fresh AES-256 key and a random 16-byte IV in
     * CBC mode, then the 32-byte key and the IV are each RSA-encrypted with publicKey. With PKCS5
     * padding a 100-byte JSON gives 112 bytes of ciphertext.
     */
    private AuditPackage generateAuditPackage(AuditData auditData, PublicKey publicKey) throws Exception {
        ObjectWriter ow = new ObjectMapper().writer();
        String auditDataJson = ow.writeValueAsString(auditData);

        KeyGenerator aesKeyGenerator = KeyGenerator.getInstance("AES");
        aesKeyGenerator.init(256);
        SecretKey secretKey = aesKeyGenerator.generateKey();

        byte[] iv = new byte[16];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAES.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        byte[] auditDataEncrypted = cipherAES.doFinal(auditDataJson.getBytes(StandardCharsets.UTF_8));
        String auditDataEncryptedBase64 = Utils.base64encode(auditDataEncrypted);

        // doFinal leaves the cipher ready for another operation in the same mode, so one init
        // serves both the key and the IV.
        Cipher cipherRSA = sslContextProviderRsaCipher.getRsaCipher();
        cipherRSA.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] secretKeyEncrypted = cipherRSA.doFinal(secretKey.getEncoded());
        String secretKeyEncryptedBase64 = Utils.base64encode(secretKeyEncrypted);
        byte[] ivEncrypted = cipherRSA.doFinal(ivSpec.getIV());
        String ivEncryptedBase64 = Utils.base64encode(ivEncrypted);

        AuditPackage auditPackage = new AuditPackage();
        auditPackage.key = secretKeyEncryptedBase64;
        auditPackage.iv = ivEncryptedBase64;
        auditPackage.payload = auditDataEncryptedBase64;
        auditPackage.invoiceNumber = auditData.result.invoiceNumber;

        return auditPackage;
    }

    public State getState() {
        return state;
    }

    public boolean isNotReady() {
        return state == State.NotReady;
    }

    public boolean isReady() {
        return state == State.Ready || state == State.ReadyAndOnline;
    }

    public boolean isReadyAndOnline() {
        return state == State.ReadyAndOnline;
    }

    /**
     * Prefers the configured endpoint and falls back to the secure element URI; it needs
     * configurationResponse and its endpoints to be non-null, which clearState provides.
     */
    public String getTaxCoreApi() {
        return configurationResponse.endpoints.taxCoreApi != null ?
                configurationResponse.endpoints.taxCoreApi : secureElementService.getTaxCoreApiBaseUri();
    }

    public TaxRates getCurrentTaxRates() {
        return currentTaxRates;
    }

    public List<TaxRates> getAllTaxRates() {
        return allTaxRates;
    }

    /**
     * Keys are upper-cased labels, so a label repeated across categories keeps the last entry;
     * categoryType is used as an ordinal into CategoryType, so an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public Map<String, TaxRateInfo> getTaxRatesInfo(TaxRates taxRateGroup) {
        Map<String, TaxRateInfo> taxRatesInfo = new HashMap<>();
        for (TaxRates.TaxCategory taxCategory : taxRateGroup.taxCategories) {
            for (TaxRates.TaxRate taxRate : taxCategory.taxRates) {
                taxRatesInfo.put(taxRate.label.toUpperCase(), new TaxRateInfo(
                        taxRate.rate, taxCategory.orderId, taxCategory.name,
                        CategoryType.values()[taxCategory.categoryType]));
            }
        }
        return taxRatesInfo;
    }

    /**
     * Picks the group with the latest validFrom not after date, keeping the first seen on equal
     * validFrom; with groups valid from T1 < T2 and a date between them, the T1 group wins.
     * Returns null if no group started yet.
     */
    public TaxRates getApplicableTaxRateGroup(Date date) {
        TaxRates applicableTaxRateGroup = null;
        for (TaxRates tr : allTaxRates) {
            if (tr.validFrom.compareTo(date) <= 0 &&
                    (applicableTaxRateGroup == null || applicableTaxRateGroup.validFrom.compareTo(tr.validFrom) < 0)) {
                applicableTaxRateGroup = tr;
            }
        }
        return applicableTaxRateGroup;
    }

    public ConfigurationResponse getConfigurationResponse() {
        return configurationResponse;
    }

    /**
     * Null before start; it selects which uids storage returns for the upload and resend walks.
     */
    public String getEnvironment() {
        return configurationResponse != null ? configurationResponse.environmentName : null;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    /**
     * Writes a general copy and, when requestId is given, a per-request copy that
     * cleanLastInvoices later prunes; the cache changes first, so it holds the new invoice even if
     * a write fails.
     */
    public void saveLastInvoice(String requestId, InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse)
            throws IOException {
        lastInvoice = new LastInvoice(requestId, invoiceRequest, invoiceResponse);
        storageService.persist("last-invoice", invoiceResponse.requestedBy, "invoice", lastInvoice);
        if (requestId != null) {
            storageService.persist("last-invoice-" + requestId, invoiceResponse.requestedBy, "invoice", lastInvoice);
        }
    }

    /**
     * Loads lazily from storage under the current serial number; null when nothing is stored.
     */
    public LastInvoice getLastInvoice() {
        if (lastInvoice == null) {
            lastInvoice = storageService.retrieve("last-invoice", secureElementService.getSerialNumber(),
                    "invoice", LastInvoice.class, null);
        }
        return lastInvoice;
    }

    /**
     * The cache is cleared only after a successful delete; per-request copies are left untouched
     * and an IOException is ignored.
     */
    public void deleteLastInvoice() {
        try {
            context.storageService.delete("last-invoice",
                    context.secureElementService.getSerialNumber(), "invoice");
            lastInvoice = null;
        }
        catch (IOException ignored) {}
    }

    /**
     * Always read from storage, with no caching; null when no copy exists for that id.
     */
    public LastInvoice getInvoiceByRequestId(String requestId) {
        return storageService.retrieve("last-invoice-" + requestId, secureElementService.getSerialNumber(),
                "invoice", LastInvoice.class, null);
    }

    /**
     * Returns an empty string rather than null when no last invoice exists.
     */
    public String getLastInvoiceNumber() {
        LastInvoice lastInvoice = getLastInvoice();
        return lastInvoice != null ? lastInvoice.invoiceResponse.invoiceNumber : "";
    }

    /**
     * Beyond the state check, only a plain TCP connect with a 2-second timeout to the API host and
     * port is tried; no HTTP request is sent.
     */
    public boolean isTaxCoreAvailable() {
        if (!isReadyAndOnline()) {
            logger.debug("TaxCore is not available: secure element is not ready and online");
            return false;
        }
        String taxCoreApi = getTaxCoreApi();
        if (taxCoreApi == null) {
            logger.debug("TaxCore is not available: tax core api endpoint not available");
            return false;
        }
        try {
            URL url = new URL(taxCoreApi);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(url.getHost(), url.getPort());
            Socket socket = new Socket();
            socket.connect(inetSocketAddress, 2000);
            socket.close();
            logger.debug("TaxCore is available");
            return true;
        }
        catch (Exception e) {
            logger.debug("TaxCore is not available: {}", e.toString());
            return false;
        }
    }

    /**
     * Connects by literal address on port 443 with a 2-second timeout, so no DNS lookup is
     * involved.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress addr = InetAddress.getByAddress(new byte[]{(byte) 195, (byte) 178, 50, (byte) 150});
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(addr, 443);
            socket.connect(socketAddress, 2000);
            socket.close();
            return true;
        }
        catch (IOException e) {
            logger.warn("Exception (isInternetAvailable): {}", e.toString());
            return false;
        }
    }

    /**
     * GetToken uses the client-certificate TLS context, so a fresh token needs the smart card; a
     * still-valid token is reused without a request.
     */
    public void getToken() throws Exception {
        if (token == null || !token.isValid()) {
            logger.info("Get token");
            token = call(Endpoint.GetToken, "", null, TokenResponse.class);
            logger.info("  Token expires at {}", token.expiresAt);
        }
    }

    public void clearToken() {
        if (token != null) {
            logger.info("Clearing token");
            token = null;
        }
    }

    /**
     * The response is persisted so that the fallback in secureElementStateChanged can use it when
     * the API cannot be reached.
     */
    public void getConfiguration() throws Exception {
        configurationResponse = call(Endpoint.Configuration, "", null, ConfigurationResponse.class);
        storageService.persist("configuration", secureElementService.getSerialNumber(), "init", configurationResponse);
    }

    /**
     * The list is persisted before processing, so a list with no group valid now is still cached
     * and then throws from processTaxRatesList.
     */
    public TaxRatesResponse getTaxRates() throws Exception {
        TaxRatesResponse taxRatesResponse = call(Endpoint.TaxRates, "", null, TaxRatesResponse.class);
        taxRatesList = taxRatesResponse.allTaxRates;
        storageService.persist("tax-rates", secureElementService.getSerialNumber(), "init", taxRatesList);
        processTaxRatesList();
        return taxRatesResponse;
    }

    public CommandsResponse getCommands() throws Exception {
        getToken();
        return call(Endpoint.GetInitializationCommands, "", null, CommandsResponse.class);
    }

    public CommandsResponse notifyOnlineStatus() throws Exception {
        getToken();
        // The Boolean true is serialized as the JSON body "true".
        return call(Endpoint.NotifyOnlineStatus, "", true, CommandsResponse.class);
    }

    public void notifyCommandProcessed(CommandExecutionResult result) throws Exception {
        // The command id is appended to the path and the success flag is sent as a JSON boolean;
        // the response body is not parsed.
        call(Endpoint.NotifyCommandProcessed, "/" + result.commandId, result.success, null);
    }

    public void submitAuditRequestPayload(byte[] auditRequestPayload, long sum, long limit) throws Exception {
        logger.info("Submitting audit request payload");
        ProofOfAuditRequest proofOfAuditRequest = new ProofOfAuditRequest();
        // The payload travels as Base64 together with the secure element's current sum and limit.
        proofOfAuditRequest.auditRequestPayload = Utils.base64encode(auditRequestPayload);
        proofOfAuditRequest.sum = sum;
        proofOfAuditRequest.limit = limit;
        call(TaxCoreService.Endpoint.SubmitAuditRequestPayload, "", proofOfAuditRequest, null);
    }

    /**
     * Each command yields one result with its id, success flag and timestamp, in input order; a
     * null or empty input gives empty results, so nothing is reported.
     */
    public CommandsExecutionResults processCommands(CommandsResponse commands) {
        CommandsExecutionResults results = new CommandsExecutionResults();

        if (commands == null || commands.isEmpty()) {
            logger.debug("No commands to process");
            return results;
        }

        logger.info("Processing {} commands", commands.size());
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra server fields do not fail a command.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        for (CommandResponse command : commands) {
            boolean result = true;
            try {
                switch (command.type) {
                    case SetTaxRates:
                        taxRatesList = objectMapper.readValue(command.payload, TaxRatesList.class);
                        storageService.persist("tax-rates", secureElementService.getSerialNumber(), "init", taxRatesList);
                        processTaxRatesList();
                        logger.info("Set tax rates information");
                        break;

                    case SetTimeServerUrl:
                        timeServerUrl = command.payload;
                        logger.info("Set time server url: {}", timeServerUrl);
                        break;

                    case SetVerificationUrl:
                        verificationUrl = command.payload;
                        storageService.persist("verification-url", secureElementService.getSerialNumber(), "init", verificationUrl);
                        logger.info("Set verification url: {}", verificationUrl);
                        break;

                    case ForwardProofOfAudit:
                        logger.info("Forward proof of audit: {}", command.payload);
                        // Both forwarding commands need the PIN; without it the command is
                        // reported as failed instead of throwing.
                        if (secureElementService.isPinProvided()) {
                            processProofOfAudit(Utils.base64decode(command.payload));
                        }
                        else {
                            logger.warn("PIN is not provided, cannot forward secure element directive");
                            result = false;
                        }
                        break;

                    case SetTaxCoreConfiguration:
                        // Replacing the configuration changes the base URL that every later call
                        // uses through getTaxCoreApi.
                        configurationResponse = objectMapper.readValue(command.payload, ConfigurationResponse.class);
                        storageService.persist("configuration", secureElementService.getSerialNumber(), "init", configurationResponse);
                        logger.info("Set tax core configuration");
                        logger.info("  TaxCore API: {}", configurationResponse.endpoints.taxCoreApi);
                        break;

                    case ForwardSecureElementDirective:
                        logger.info("Forward secure element directive: {}", command.payload);
                        if (secureElementService.isPinProvided()) {
                            secureElementService.forwardSecureElementDirective(Utils.base64decode(command.payload));
                        }
                        else {
                            logger.warn("PIN is not provided, cannot forward secure element directive");
                            result = false;
                        }
                        break;

                    // An unsupported command type is only logged, and its result stays true.
                    default:
                        logger.error("Unsupported command {}", command.type);
                        break;
                }
            }
            catch (Exception e) {
                logger.error("Exception", e);
                logger.error("  Command: {}", command.type);
                logger.error("  Payload: {}", command.payload);
                result = false;
            }
            results.add(new CommandExecutionResult(command.commandId, result, new Date()));
        }

        return results;
    }

    /**
     * Stops at the first failed report, leaving the remaining results unsent.
     */
    public void notifyCommandsExecutionResults(CommandsExecutionResults results) throws Exception {
        for (CommandExecutionResult result : results) {
            notifyCommandProcessed(result);
        }
    }

    /**
     * The current group is the one with the latest validFrom not after now, with ties going to the
     * higher groupId; all groups are kept, and rates are scaled to 4 decimals, for example
     * 0.123456 to 0.1235 and 20 to 20.0000.
     */
    private void processTaxRatesList() throws Exception {
        currentTaxRates = null;
        allTaxRates = new LinkedList<>();
        for (TaxRates taxRates : taxRatesList) {
            if (taxRates.validFrom.compareTo(new Date()) <= 0 &&
                    (currentTaxRates == null
                            || currentTaxRates.validFrom.compareTo(taxRates.validFrom) < 0
                            || (currentTaxRates.validFrom.compareTo(taxRates.validFrom) == 0
                            && currentTaxRates.groupId < taxRates.groupId))) {
                currentTaxRates = taxRates;
            }
            for (TaxRates.TaxCategory taxCategory : taxRates.taxCategories) {
                for (TaxRates.TaxRate taxRate : taxCategory.taxRates) {
                    taxRate.rate = taxRate.rate.setScale(4, RoundingMode.HALF_UP);
                }
            }
            allTaxRates.add(taxRates);
        }
        // Throws when no group has started yet, which leaves currentTaxRates null.
        if (currentTaxRates == null) {
            throw new Exception("Unable to find current tax rates");
        }
    }

    /**
     * Returns null when the record cannot be read.
     */
    public Date getLastOnLine() {
        try {
            long ts = storageService.retrieve("last-online", secureElementService.getSerialNumber(), "init", Long.class)
                    .longValue();
            return new Date(ts);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Skipped within an hour of the last write or without a serial number; lastPersistOnLine is
     * set only after a successful write, so a failed write is retried on the next pass.
     */
    private void persistLastOnline() {
        if (lastPersistOnLine != null && System.currentTimeMillis() - lastPersistOnLine <
                OfflinePeriodCheckPersistInterval) {
            return;
        }
        if (secureElementService.getSerialNumber() == null) {
            return;
        }
        try {
            Long ts = System.currentTimeMillis();
            storageService.persist("last-online", secureElementService.getSerialNumber(), "init", ts);
            alertService.removeAlert(new Alert(Alert.Type.TooLongOffline, Alert.Severity.Warning));
            lastPersistOnLine = System.currentTimeMillis();
        } catch (IOException e) {
            logger.error("Exception", e);
        }

    }

    /**
     * The alert is switched on when the stored time is more than 5 days old, for example 6 days =
     * 518,400,000 ms > 432,000,000; with no record it is removed and lastCheckOnLine stays unset,
     * so the check repeats on the next call.
     */
    private void checkLastOnline() {
        if (lastCheckOnLine != null && System.currentTimeMillis() - lastCheckOnLine <
                OfflinePeriodCheckPersistInterval) {
            return;
        }
        if (secureElementService.getSerialNumber() == null ||
                !storageService.exists("last-online", secureElementService.getSerialNumber(), "init")) {
            alertService.removeAlert(new Alert(Alert.Type.TooLongOffline, Alert.Severity.Warning));
        }
        else {
            long ts = storageService.retrieve("last-online", secureElementService.getSerialNumber(), "init",
                    Long.class, System.currentTimeMillis());
            alertService.setAlert(new Alert(Alert.Type.TooLongOffline, Alert.Severity.Warning),
                    System.currentTimeMillis() - ts > MaxOfflinePeriod);
            lastCheckOnLine = System.currentTimeMillis();
        }
    }

    /**
     * With 103 matching files, the 3 with the oldest modification times are deleted.
     */
    private void cleanLastInvoices() {
        List<File> files = storageService.listFiles("last-invoice-.*",
                secureElementService.getSerialNumber(), "invoice");
        if(files.size() <= MaxLastInvoiceFiles) {
            return;
        }
        files.sort(Comparator.comparingLong(File::lastModified));
        while(files.size() > MaxLastInvoiceFiles) {
            File file = files.remove(0);
            logger.debug("Removing file {}", file.getName());
            if(!file.delete()) {
                logger.warn("Error deleting file {}", file.getAbsolutePath());
            }
        }
    }

    /**
     * Resolves the base URL and fails at once if neither the configuration nor the secure element
     * provides one.
     */
    private synchronized <T> T call(Endpoint endpoint, String endpointSuffix, Object request, Class<T> responseType) throws Exception {
        String taxCoreApi = getTaxCoreApi();
        if (taxCoreApi == null) {
            throw new Exception("TaxCore API not set");
        }
        return call(endpoint, endpointSuffix, request, responseType, taxCoreApi);
    }

    /**
     * Synchronized with the other HTTP and state methods, so requests run one at a time; a token
     * endpoint fetches a token first, and the nested GetToken call needs no token itself, so this
     * does not recurse.
     */
    private synchronized <T> T call(Endpoint endpoint, String endpointSuffix, Object request, Class<T> responseType, String apiEndpoint) throws Exception {
        if (endpoint.tokenAuth && (token == null || !token.isValid())) {
            logger.warn("Token is not valid, fetching new token");
            getToken();
        }

        // The smart card stays locked for the whole client-certificate request and is unlocked in
        // the finally block even when the request fails.
        if (endpoint.clientCertificateAuth) {
            smartCardService.getSmartCard().lock();
        }

        try {
            if (endpoint.clientCertificateAuth && SslContextProviderFactory.isSunPkcs11()) {
                secureElementService.selectGidsApplet();
            }

            logger.debug("Request: {} {}", endpoint.method, endpoint.endpoint + endpointSuffix);

            if (sslContextProvider == null) {
                try {
                    sslContextProvider = SslContextProviderFactory.getInstance("Default", context);
                } catch (GeneralSecurityException e) {
                    logger.error("Exception", e);
                    throw new RuntimeException(e);
                }
            }

            URL url = new URL(apiEndpoint + endpoint.endpoint + endpointSuffix);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a redirect status is treated as a failure below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(endpoint.method);
            conn.setSSLSocketFactory(endpoint.clientCertificateAuth ?
                    sslContextProvider.getSslContextClientCertificateAuth().getSocketFactory() :
                    sslContextProvider.getSslContext().getSocketFactory());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            if (endpoint.tokenAuth) {
                if (token == null) {
                    throw new Exception(endpoint.method + " " + endpoint + " failed because token is missing");
                }
                // The token travels in a custom header, not in Authorization.
                conn.setRequestProperty("TaxCoreAuthenticationToken", token.token);
            }

            String jsonRequest = null;
            if (request != null) {
                ObjectWriter ow = new ObjectMapper().writer();
                jsonRequest = ow.writeValueAsString(request);
                byte[] body = jsonRequest.getBytes(StandardCharsets.UTF_8);
                logger.debug("Request body: {}", jsonRequest);
                conn.setRequestProperty("Content-Length", Integer.toString(body.length));
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.flush();
            }
            else if (endpoint.method.equals("POST") || endpoint.method.equals("PUT")){
                conn.setRequestProperty("Content-Length", "0");
            }

            try (BufferedInputStream bis = new BufferedInputStream(
                    conn.getResponseCode() < 400 ? conn.getInputStream() : (conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0])))) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = bis.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    String response = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    logger.debug("Response ({}): {}", conn.getResponseCode(), response);
                    // Any status other than 200, including other 2xx codes, throws with the
                    // response body.
                    if (conn.getResponseCode() != 200) {
                        logger.error("Request {} {} ({}) failed with status code {} ({})",
                                endpoint.method, endpoint, jsonRequest, conn.getResponseCode(), response);
                        // A 401 on a token endpoint clears the token so the next call fetches a
                        // new one.
                        if (conn.getResponseCode() == 401 && endpoint.tokenAuth) {
                            clearToken();
                        }
                        throw new Exception(String.format("Request %s %s failed with status code %s (%s)",
                                endpoint.method, endpoint, conn.getResponseCode(), response));
                    }
                    // Without a response type the body is discarded and null is returned.
                    if (responseType != null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        return objectMapper.readValue(response, responseType);
                    }
                    return null;
                }
            }
        }
        finally {
            if (endpoint.clientCertificateAuth) {
                smartCardService.getSmartCard().unlock();
            }
        }
    }

    private synchronized void setState(State state) {
        // Setting the same state again notifies nobody.
        if (state == this.state) {
            return;
        }
        this.state = state;
        for (Callback callback : callbackHandlers) {
            new Thread(callback::taxCoreStateChanged).start();
        }
    }

    /**
     * Listeners are notified before the fields are reset and run on their own threads; the
     * configuration becomes empty rather than null, and firstRun keeps its value.
     */
    private void clearState() {
        setState(State.NotReady);
        sslContextProvider = null;
        token = null;
        taxRatesList = null;
        currentTaxRates = null;
        allTaxRates = null;
        timeServerUrl = null;
        verificationUrl = null;
        configurationResponse = new ConfigurationResponse();
        configurationResponse.endpoints = new ConfigurationResponse.Endpoints();
        lastCheckOnLine = null;
        lastPersistOnLine = null;
        lastInvoice = null;
    }
}
