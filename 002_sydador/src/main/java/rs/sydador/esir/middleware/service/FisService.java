package rs.sydador.esir.middleware.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.financial.Report;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.Category;
import rs.sydador.esir.middleware.model.fis.Client;
import rs.sydador.esir.middleware.model.fis.ConfirmSyncRequest;
import rs.sydador.esir.middleware.model.fis.ConfirmSyncResponse;
import rs.sydador.esir.middleware.model.fis.DeleteArticleResponse;
import rs.sydador.esir.middleware.model.fis.DeleteCategoryResponse;
import rs.sydador.esir.middleware.model.fis.DeleteClientResponse;
import rs.sydador.esir.middleware.model.fis.DeviceDataResponse;
import rs.sydador.esir.middleware.model.fis.DeviceTokenResponse;
import rs.sydador.esir.middleware.model.fis.EmailInvoiceRequest;
import rs.sydador.esir.middleware.model.fis.EmailInvoiceResponse;
import rs.sydador.esir.middleware.model.fis.EmailRequest;
import rs.sydador.esir.middleware.model.fis.EmailResponse;
import rs.sydador.esir.middleware.model.fis.GetArticlesResponse;
import rs.sydador.esir.middleware.model.fis.GetBackupCredentialsResponse;
import rs.sydador.esir.middleware.model.fis.GetCategoriesResponse;
import rs.sydador.esir.middleware.model.fis.GetClientsResponse;
import rs.sydador.esir.middleware.model.fis.Licence;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountResult;
import rs.sydador.esir.middleware.model.fis.NbsCompanyFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyResult;
import rs.sydador.esir.middleware.model.fis.SettingChangeRequest;
import rs.sydador.esir.middleware.model.fis.SettingChangeResponse;
import rs.sydador.esir.middleware.model.fis.SyncReceiptsResponse;
import rs.sydador.esir.middleware.model.fis.UpdateArticlesResponse;
import rs.sydador.esir.middleware.model.fis.UpdateCategoriesResponse;
import rs.sydador.esir.middleware.model.fis.UpdateClientsResponse;
import rs.sydador.esir.middleware.model.fis.UpdateDeviceDataRequest;
import rs.sydador.esir.middleware.model.fis.UpdateDeviceDataResponse;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.model.pos.ImageFormat;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Client of the vendor backend: device token and licences, device data and backup credentials,
 * catalogue sync (articles, categories, clients), receipt sync, e-mail and NBS lookups.
 * <p>
 * The backend is reached at setting {@code fisUrl}; with no URL set there is no backend, every
 * call fails and no licence or feature is granted. The device asks for its token with its serial
 * number (POST /device/token, sending the token it already holds); every other call carries that
 * JWT as a bearer token. The token answer also carries the licences and the active licence; it is
 * kept encrypted in device storage so a granted licence survives a backend outage until it
 * expires. A background thread renews it hourly.
 * <p>
 * The backend answers JSON bodies of the model.fis types; their {@code status} is always set to
 * the HTTP status code of the answer.
 */
public class FisService {
    private static final Logger logger = LoggerFactory.getLogger(FisService.class);

    /**
     * What the backend said about this device and its licence. Unknown: no answer yet (no backend,
     * or it could not be reached and nothing is cached).
     */
    public enum LicenceStatus {
        Valid,
        NotValid,
        DeviceNotRegistered,
        DeviceTokenAlreadyIssued,
        AuthorizationFailed,
        Unknown
    }

    // Feature names as the backend lists them in Licence.features (compared ignoring case)
    public static final String FEATURE_EXTRA = "Extra";
    public static final String FEATURE_EFAKTURA = "EFaktura";
    public static final String FEATURE_PAYMENT_TERMINAL = "PaymentTerminal";
    public static final String FEATURE_HORECA = "Horeca";

    // Backend routes, relative to setting fisUrl
    private static final String ROUTE_DEVICE_TOKEN = "/device/token";
    private static final String ROUTE_DEVICE_DATA = "/device/data";
    private static final String ROUTE_DEVICE_BACKUP_CREDENTIALS = "/device/backup-credentials";
    private static final String ROUTE_DEVICE_SETTING_RECEIPTS_SYNC = "/device/settings/receipts_sync";
    private static final String ROUTE_ARTICLES = "/articles";
    private static final String ROUTE_CATEGORIES = "/categories";
    private static final String ROUTE_CLIENTS = "/clients";
    private static final String ROUTE_SYNC_CONFIRM = "/sync/confirm";
    private static final String ROUTE_RECEIPTS = "/receipts";
    private static final String ROUTE_EMAIL = "/email";
    private static final String ROUTE_EMAIL_INVOICE = "/email/invoice";
    private static final String ROUTE_NBS_COMPANIES = "/nbs/companies";
    private static final String ROUTE_NBS_ACCOUNTS = "/nbs/accounts";

    private static final int CONNECT_TIMEOUT = 10000;                       // milliseconds
    private static final int READ_TIMEOUT = 60000;
    private static final long REFRESH_INTERVAL = 60 * 60 * 1000;
    private static final long REFRESH_ERROR_INTERVAL = 5 * 60 * 1000;

    private final ConfigService configService;
    private final DeviceService deviceService;
    private final StorageService storageService;
    private final AlertService alertService;
    /**
     * Configured once in the constructor and then shared by all threads.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Serializes token requests, so concurrent callers needing a token wait for one answer.
     */
    private final Object tokenLock = new Object();
    private Thread refreshThread;
    /**
     * Read without a lock by persistToken and loadCachedToken, which each take a local copy first.
     */
    private volatile SecretKey secretKey;

    // Guarded by this
    private DeviceTokenResponse deviceTokenResponse;
    private String jwtToken;
    /**
     * Always replaced with a new list, never changed in place; getLicences hands out copies.
     */
    private List<Licence> licences = new LinkedList<>();
    private Licence activeLicence;
    private LicenceStatus licenceStatus = LicenceStatus.Unknown;
    private List<String> forcedFeatures;
    private String articlesLastSync;
    private String categoriesLastSync;
    private String clientsLastSync;

    public FisService(Context context) {
        this.configService = context.configService;
        this.deviceService = context.deviceService;
        this.storageService = context.storageService;
        this.alertService = context.alertService;

        // Unknown fields in answers are ignored, so new backend fields do not break parsing. Null
        // fields are left out of request bodies.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public FisService start() {
        if (!isConfigured()) {
            logger.warn("No vendor backend configured (setting fisUrl): nothing is licensed");
        } else {
            // The key must exist before the cache is read. The cache is read before the refresh
            // thread starts, so the first request already sends the cached token.
            generateSecretKey();
            loadCachedToken();
            startRefreshThread();
        }
        logger.info("Service started");
        return this;
    }

    public void stop() {
        try {
            if (refreshThread != null) {
                // A request in flight is not cut short by the interrupt, so join can wait up to
                // the connect and read timeouts. The interrupt flag stays set, and the following
                // sleep then ends the loop.
                refreshThread.interrupt();
                refreshThread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        refreshThread = null;
        logger.info("Service stopped");
    }

    private void startRefreshThread() {
        // Guards against a second start running two refresh loops.
        if (refreshThread != null && refreshThread.isAlive()) {
            logger.error("Refresh thread already running");
            return;
        }
        refreshThread = new Thread(() -> {
            logger.debug("Refresh thread started");
            try {
                //noinspection InfiniteLoopStatement
                while (true) {
                    // True also for 401, 404 and 409 answers, which are retried only after the
                    // full hour.
                    boolean answered = refreshToken();
                    Thread.sleep(answered ? REFRESH_INTERVAL : REFRESH_ERROR_INTERVAL);
                }
            } catch (InterruptedException e) {
                logger.info("Interrupted");
            }
        });
        refreshThread.start();
    }

    /**
     * Derives the key that encrypts the cached token from the device serial number, so a cache
     * copied to another device cannot be read there. Without a serial number nothing is cached.
     */
    public void generateSecretKey() {
        String serialNumber = deviceService.getSerialNumber();
        if (Utils.isNullOrEmpty(serialNumber)) {
            logger.warn("No serial number, the token is not cached");
            secretKey = null;
            return;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, an AES-256 key. The "FisService/" prefix keeps this key
            // apart from other values derived from the same serial.
            byte[] digest = messageDigest.digest(("FisService/" + serialNumber).getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            logger.error("Exception", e);
            secretKey = null;
        }
    }

    // Licence and features ------------------------------------------------------------------------------------------

    public synchronized LicenceStatus getLicenceStatus() {
        // A licence that ran out since the backend granted it (e.g. while offline) is no longer
        // valid.
        if (licenceStatus == LicenceStatus.Valid && !isActiveLicenceCurrent()) {
            // Dates are rechecked on every read, so a licence that expires between refreshes turns
            // NotValid without contacting the backend.
            return LicenceStatus.NotValid;
        }
        return licenceStatus;
    }

    public boolean isLicensed() {
        return getLicenceStatus() == LicenceStatus.Valid;
    }

    public boolean hasFeatureExtra() {
        return hasFeature(FEATURE_EXTRA);
    }

    public boolean hasFeatureEFaktura() {
        return hasFeature(FEATURE_EFAKTURA);
    }

    public boolean hasFeaturePaymentTerminal() {
        return hasFeature(FEATURE_PAYMENT_TERMINAL);
    }

    public boolean hasFeatureHoreca() {
        return hasFeature(FEATURE_HORECA);
    }

    /**
     * A feature is on only when the backend granted it in the active licence and, if features are
     * forced, it is among them. Forcing can therefore only switch granted features off.
     */
    private synchronized boolean hasFeature(String feature) {
        // isLicensed guarantees activeLicence is not null here, since Valid is only reported while
        // the active licence is current.
        if (!isLicensed() || activeLicence.features == null || !containsIgnoreCase(activeLicence.features, feature)) {
            return false;
        }
        return forcedFeatures == null || containsIgnoreCase(forcedFeatures, feature);
    }

    /**
     * Selects which of the granted features are used (debugging); null restores all granted
     * features. Features the backend did not grant stay off.
     */
    public synchronized void setForcedFeatures(List<String> features) {
        // Copied so later changes to the caller's list have no effect.
        forcedFeatures = features != null ? new LinkedList<>(features) : null;
        logger.info("Forced features: {}", forcedFeatures);
    }

    public synchronized List<Licence> getLicences() {
        return new LinkedList<>(licences);
    }

    public synchronized Licence getActiveLicence() {
        return activeLicence;
    }

    public synchronized String getJwtToken() {
        return jwtToken;
    }

    /**
     * A copy of the last token answer, so a caller may change it freely; null if none.
     */
    public synchronized DeviceTokenResponse getDeviceTokenResponse() {
        // A Jackson round trip yields a deep copy.
        return deviceTokenResponse != null ? objectMapper.convertValue(deviceTokenResponse, DeviceTokenResponse.class) : null;
    }

    /**
     * Asks the backend for the token, the profile and the licences now.
     */
    public void getAllDataFromServer() {
        refreshToken();
    }

    /**
     * The active licence holds from validFrom to validTo; a missing bound does not limit it.
     */
    private boolean isActiveLicenceCurrent() {
        Date now = new Date();
        // validFrom is inclusive and validTo exclusive: at exactly validTo the licence no longer
        // holds.
        return activeLicence != null
                && (activeLicence.validFrom == null || !activeLicence.validFrom.after(now))
                && (activeLicence.validTo == null || activeLicence.validTo.after(now));
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) {
            // Called on value, so null entries in the list are tolerated.
            if (value.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the token with the serial number, sending the token held so far. Returns false only
     * when the backend gave no usable answer; the state known so far is then kept.
     */
    private boolean refreshToken() {
        // Held across the HTTP request. The monitor of this is only ever taken inside tokenLock,
        // never the other way round, so licence readers are not blocked while a request runs.
        synchronized (tokenLock) {
            if (!isConfigured()) {
                return false;
            }
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("serialNumber", deviceService.getSerialNumber());
            request.put("posId", deviceService.getPosId());

            DeviceTokenResponse response;
            try {
                logger.debug("Requesting device token");
                // Sends the token held so far, if any, as the bearer token.
                response = toResponse(send("POST", ROUTE_DEVICE_TOKEN, request, getJwtToken()), DeviceTokenResponse.class);
            } catch (IOException e) {
                logger.warn("Unable to get device token: {}", e.toString());
                return false;
            }
            logger.info("Device token answer: {} {}", response.status, response.message);

            switch (response.status) {
                case 200:
                    // A 200 answer without a token counts as no answer: the state is kept and the
                    // refresh is retried after 5 minutes.
                    if (response.data == null || Utils.isNullOrEmpty(response.data.jwt)) {
                        logger.warn("Device token answer without a token");
                        return false;
                    }
                    setToken(response, response.data.activeLicence != null ? LicenceStatus.Valid : LicenceStatus.NotValid);
                    break;
                case 402:
                    // Registered, but without a valid licence; the token (if given) is kept.
                    if (response.data != null) {
                        // Dropping the licence means this answer, once cached, can never read as
                        // licensed.
                        response.data.activeLicence = null;
                    }
                    setToken(response, LicenceStatus.NotValid);
                    break;
                case 401:
                    clearToken(LicenceStatus.AuthorizationFailed);
                    break;
                case 404:
                    clearToken(LicenceStatus.DeviceNotRegistered);
                    break;
                case 409:
                    clearToken(LicenceStatus.DeviceTokenAlreadyIssued);
                    break;
                // Any other status, for example 5xx, is treated as no answer, and the state known
                // so far stays.
                default:
                    return false;
            }
            updateAlerts();
            return true;
        }
    }

    private void setToken(DeviceTokenResponse response, LicenceStatus status) {
        synchronized (this) {
            // The whole answer is kept with its status, which loadCachedToken uses after a
            // restart.
            deviceTokenResponse = response;
            if (response.data != null) {
                // A 402 answer without a token keeps the token already held.
                if (!Utils.isNullOrEmpty(response.data.jwt)) {
                    jwtToken = response.data.jwt;
                }
                licences = response.data.licences != null ? new LinkedList<>(response.data.licences) : new LinkedList<>();
                activeLicence = response.data.activeLicence;
            } else {
                licences = new LinkedList<>();
                activeLicence = null;
            }
            licenceStatus = status;
        }
        // Written outside the monitor but still under tokenLock, so cache writes happen in answer
        // order.
        persistToken(response);
    }

    private void clearToken(LicenceStatus status) {
        synchronized (this) {
            deviceTokenResponse = null;
            jwtToken = null;
            licences = new LinkedList<>();
            activeLicence = null;
            licenceStatus = status;
        }
        try {
            // Deleting the cache stops a restart from restoring the cleared state.
            if (storageService.exists(StorageService.TokenObject, StorageService.DeviceScope)) {
                storageService.delete(StorageService.TokenObject, StorageService.DeviceScope);
            }
        } catch (IOException e) {
            logger.warn("Unable to delete cached token: {}", e.toString());
        }
    }

    private void persistToken(DeviceTokenResponse response) {
        SecretKey key = secretKey;
        if (key == null) {
            return;
        }
        try {
            storageService.persistEncrypted(StorageService.TokenObject, StorageService.DeviceScope, response, key);
        } catch (Exception e) {
            logger.warn("Unable to cache token: {}", e.toString());
        }
    }

    /**
     * The cached answer counts as the backend's last word until a new one arrives; its licence
     * still has to be current to be valid.
     */
    private void loadCachedToken() {
        SecretKey key = secretKey;
        if (key == null || !storageService.exists(StorageService.TokenObject, StorageService.DeviceScope)) {
            return;
        }
        try {
            DeviceTokenResponse response = storageService.retrieveEncrypted(StorageService.TokenObject, StorageService.DeviceScope, DeviceTokenResponse.class, key);
            // A cached answer without data leaves the status Unknown.
            if (response == null || response.data == null) {
                return;
            }
            synchronized (this) {
                deviceTokenResponse = response;
                jwtToken = response.data.jwt;
                licences = response.data.licences != null ? new LinkedList<>(response.data.licences) : new LinkedList<>();
                activeLicence = response.data.activeLicence;
                // Valid only for a cached 200 answer with an active licence. Dates are still
                // checked by getLicenceStatus.
                licenceStatus = response.status == 200 && activeLicence != null ? LicenceStatus.Valid : LicenceStatus.NotValid;
            }
            logger.info("Loaded cached device token");
            updateAlerts();
        } catch (Exception e) {
            logger.warn("Unable to read cached token: {}", e.toString());
        }
    }

    private void updateAlerts() {
        LicenceStatus status = getLicenceStatus();
        // Both alerts are set or cleared on every update, so a stale alert goes away when the
        // status changes.
        alertService.setAlert(new Alert(Alert.Type.LicenceExpired, Alert.Severity.Critical), status == LicenceStatus.NotValid);
        alertService.setAlert(new Alert(Alert.Type.LicenceAuthorizationFailed, Alert.Severity.Critical), status == LicenceStatus.AuthorizationFailed);
    }

    // Device data ------------------------------------------------------------------------------------------------------

    public DeviceDataResponse getDeviceData() throws IOException {
        return call("GET", ROUTE_DEVICE_DATA, null, DeviceDataResponse.class);
    }

    public UpdateDeviceDataResponse updateDeviceData(UpdateDeviceDataRequest request) throws IOException {
        return call("PUT", ROUTE_DEVICE_DATA, request, UpdateDeviceDataResponse.class);
    }

    /**
     * Throws unless the backend gave credentials, so callers may use data directly.
     */
    public GetBackupCredentialsResponse getBackupCredentials() throws IOException {
        GetBackupCredentialsResponse response = call("GET", ROUTE_DEVICE_BACKUP_CREDENTIALS, null, GetBackupCredentialsResponse.class);
        // A 2xx answer without data is also a failure.
        if (!isSuccess(response.status) || response.data == null) {
            throw new IOException("No backup credentials: " + response.status + " " + response.message);
        }
        return response;
    }

    /**
     * Tells the backend whether this device sends its receipts (receipts_sync device setting).
     */
    public boolean enableSync(boolean enable) {
        SettingChangeRequest request = new SettingChangeRequest();
        request.data = enable;
        try {
            SettingChangeResponse response = call("PUT", ROUTE_DEVICE_SETTING_RECEIPTS_SYNC, request, SettingChangeResponse.class);
            if (isSuccess(response.status)) {
                return true;
            }
            logger.warn("Unable to set receipts sync: {} {}", response.status, response.message);
        } catch (IOException e) {
            logger.warn("Unable to set receipts sync: {}", e.toString());
        }
        return false;
    }

    // Catalogue sync ---------------------------------------------------------------------------------------------------

    /**
     * With sync set, the backend answers only what changed since the last confirmed sync;
     * otherwise everything. The answer's timestamp is what confirmSyncArticles() confirms. A
     * backend that cannot be reached gives status 503.
     */
    public GetArticlesResponse getArticles(boolean sync) {
        GetArticlesResponse response = callOrFail("GET", ROUTE_ARTICLES + "?sync=" + sync, GetArticlesResponse.class);
        if (response.status == 200) {
            synchronized (this) {
                // Only a 200 answer moves the timestamp. The synthetic 503 answer never overwrites
                // it.
                articlesLastSync = response.timestamp;
            }
        }
        return response;
    }

    public GetCategoriesResponse getCategories(boolean sync) {
        GetCategoriesResponse response = callOrFail("GET", ROUTE_CATEGORIES + "?sync=" + sync, GetCategoriesResponse.class);
        if (response.status == 200) {
            synchronized (this) {
                categoriesLastSync = response.timestamp;
            }
        }
        return response;
    }

    public GetClientsResponse getClients(boolean sync) {
        GetClientsResponse response = callOrFail("GET", ROUTE_CLIENTS + "?sync=" + sync, GetClientsResponse.class);
        if (response.status == 200) {
            synchronized (this) {
                clientsLastSync = response.timestamp;
            }
        }
        return response;
    }

    public boolean confirmSyncArticles() {
        ConfirmSyncRequest request = new ConfirmSyncRequest();
        synchronized (this) {
            request.articlesLastSync = articlesLastSync;
        }
        // Only this field is set. The other timestamps stay null and are left out of the body.
        return confirmSync(request, request.articlesLastSync);
    }

    public boolean confirmSyncCategories() {
        ConfirmSyncRequest request = new ConfirmSyncRequest();
        synchronized (this) {
            request.categoriesLastSync = categoriesLastSync;
        }
        return confirmSync(request, request.categoriesLastSync);
    }

    public boolean confirmSyncClients() {
        ConfirmSyncRequest request = new ConfirmSyncRequest();
        synchronized (this) {
            request.clientsLastSync = clientsLastSync;
        }
        return confirmSync(request, request.clientsLastSync);
    }

    /**
     * Failures are only logged: the local data is already replaced, and the next sync fetch
     * simply returns the same changes again.
     */
    private boolean confirmSync(ConfirmSyncRequest request, String lastSync) {
        // Null until a fetch with status 200 has returned a timestamp.
        if (lastSync == null) {
            logger.warn("Nothing to confirm (no sync timestamp from the backend)");
            return false;
        }
        try {
            ConfirmSyncResponse response = call("POST", ROUTE_SYNC_CONFIRM, request, ConfirmSyncResponse.class);
            if (isSuccess(response.status)) {
                return true;
            }
            logger.warn("Sync not confirmed: {} {}", response.status, response.message);
        } catch (IOException e) {
            logger.warn("Sync not confirmed: {}", e.toString());
        }
        return false;
    }

    /**
     * True when the backend took the batch. Items it refused one by one are logged; resending
     * them would not change the answer.
     */
    public boolean updateArticles(List<Article> articles) {
        try {
            UpdateArticlesResponse response = call("PUT", ROUTE_ARTICLES, articles, UpdateArticlesResponse.class);
            if (!isSuccess(response.status)) {
                logger.warn("Articles not updated: {} {}", response.status, response.message);
                return false;
            }
            if (response.data != null) {
                // Per-item statuses, keyed as the backend sends them. A 2xx batch with refused
                // items still counts as taken.
                for (Map.Entry<String, UpdateArticlesResponse.Status> entry : response.data.entrySet()) {
                    if (entry.getValue() != null && !isSuccess(entry.getValue().status)) {
                        logger.warn("Article {} refused: {} {}", entry.getKey(), entry.getValue().message, Utils.toJson(entry.getValue().errors));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            logger.warn("Articles not updated: {}", e.toString());
            return false;
        }
    }

    public boolean updateCategories(List<Category> categories) {
        try {
            UpdateCategoriesResponse response = call("PUT", ROUTE_CATEGORIES, categories, UpdateCategoriesResponse.class);
            if (!isSuccess(response.status)) {
                logger.warn("Categories not updated: {} {}", response.status, response.message);
                return false;
            }
            if (response.data != null) {
                for (Map.Entry<String, UpdateCategoriesResponse.Status> entry : response.data.entrySet()) {
                    if (entry.getValue() != null && !isSuccess(entry.getValue().status)) {
                        logger.warn("Category {} refused: {} {}", entry.getKey(), entry.getValue().message, Utils.toJson(entry.getValue().errors));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            logger.warn("Categories not updated: {}", e.toString());
            return false;
        }
    }

    public boolean updateClients(List<Client> clients) {
        try {
            UpdateClientsResponse response = call("PUT", ROUTE_CLIENTS, clients, UpdateClientsResponse.class);
            if (!isSuccess(response.status)) {
                logger.warn("Clients not updated: {} {}", response.status, response.message);
                return false;
            }
            if (response.data != null) {
                for (Map.Entry<String, UpdateClientsResponse.Status> entry : response.data.entrySet()) {
                    if (entry.getValue() != null && !isSuccess(entry.getValue().status)) {
                        logger.warn("Client {} refused: {} {}", entry.getKey(), entry.getValue().message, Utils.toJson(entry.getValue().errors));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            logger.warn("Clients not updated: {}", e.toString());
            return false;
        }
    }

    /**
     * Throws when the backend cannot be reached, so the job stays queued; any answer is returned.
     */
    public DeleteArticleResponse deleteArticle(String uuid) throws IOException {
        // The id is path-encoded, so characters such as "/" or spaces cannot change the route.
        return call("DELETE", ROUTE_ARTICLES + "/" + encode(uuid), null, DeleteArticleResponse.class);
    }

    public DeleteCategoryResponse deleteCategory(String uuid) throws IOException {
        return call("DELETE", ROUTE_CATEGORIES + "/" + encode(uuid), null, DeleteCategoryResponse.class);
    }

    public DeleteClientResponse deleteClient(String uuid) throws IOException {
        return call("DELETE", ROUTE_CLIENTS + "/" + encode(uuid), null, DeleteClientResponse.class);
    }

    public boolean syncReceipts(List<InvoicePrintRequest> invoicePrintRequests) {
        try {
            SyncReceiptsResponse response = call("POST", ROUTE_RECEIPTS, invoicePrintRequests, SyncReceiptsResponse.class);
            if (isSuccess(response.status)) {
                return true;
            }
            logger.warn("Receipts not synced: {} {}", response.status, response.message);
        } catch (IOException e) {
            logger.warn("Receipts not synced: {}", e.toString());
        }
        return false;
    }

    // E-mail -----------------------------------------------------------------------------------------------------------

    /**
     * Throws unless the backend accepted the e-mail.
     */
    public EmailResponse email(EmailRequest emailRequest) throws IOException {
        EmailResponse response = call("POST", ROUTE_EMAIL, emailRequest, EmailResponse.class);
        if (!isSuccess(response.status)) {
            throw new IOException("E-mail not sent: " + response.status + " " + response.message
                    + (response.errors != null && response.errors.validation != null ? " " + response.errors.validation : ""));
        }
        return response;
    }

    /**
     * Sends the rendered invoice; its format goes in the query, as the image is base64 in every
     * format (HTML is encoded here). Throws unless the backend accepted it.
     */
    public EmailInvoiceResponse emailInvoice(String invoiceNumber, String verificationUrl, String imageBase64, ImageFormat imageFormat,
                                             String recipient, String businessName) throws IOException {
        // A missing format defaults to Png.
        ImageFormat format = imageFormat != null ? imageFormat : ImageFormat.Png;
        EmailInvoiceRequest request = new EmailInvoiceRequest();
        request.billNumber = invoiceNumber;
        request.url = verificationUrl;
        // HTML text is encoded so every format arrives as base64.
        request.base64Image = (format == ImageFormat.Html && imageBase64 != null)
                ? Utils.base64encode(imageBase64.getBytes(StandardCharsets.UTF_8))
                : imageBase64;
        request.recipient = recipient;
        request.senderName = businessName;
        // For example, Png is sent as "format=png".
        EmailInvoiceResponse response = call("POST", ROUTE_EMAIL_INVOICE + "?format=" + format.name().toLowerCase(), request, EmailInvoiceResponse.class);
        if (!isSuccess(response.status)) {
            throw new IOException("E-mail not sent: " + response.status + " " + response.message
                    + (response.errors != null && response.errors.validation != null ? " " + response.errors.validation : ""));
        }
        return response;
    }

    /**
     * Mails a generated report as an attachment: png and xlsx content is already base64, csv is
     * plain text and is encoded here.
     */
    public EmailResponse emailReport(ReportRequest reportRequest, Report report, String reportContent) throws IOException {
        // The comparison with "csv" depends on the enum constant's name being exactly that string.
        String format = reportRequest.format != null ? reportRequest.format.name() : "png";
        String reportName = report.getReportName();
        String subject = reportName;
        if (reportRequest.fromDate != null || reportRequest.toDate != null) {
            subject += " " + report.getPeriodLabel() + " " + report.getPeriodValue();
        }
        String content = "csv".equals(format) ? Utils.base64encode(reportContent.getBytes(StandardCharsets.UTF_8)) : reportContent;
        // Characters not allowed in file names become "_"; for example, "Sales 1/2" with csv
        // becomes "Sales 1_2.csv".
        String filename = reportName.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + format;

        EmailRequest emailRequest = new EmailRequest();
        emailRequest.subject = subject;
        emailRequest.body = subject;
        emailRequest.recipient = reportRequest.email;
        Business business = storageService.retrieveBusiness();
        emailRequest.senderName = business != null ? business.businessName : null;
        // Wrapped in a LinkedList so the attachment list can still be changed.
        emailRequest.attachments = new LinkedList<>(Collections.singletonList(new EmailRequest.Attachment(content, filename)));
        return email(emailRequest);
    }

    // NBS --------------------------------------------------------------------------------------------------------------

    public NbsCompanyResult nbsSearchCompany(NbsCompanyFilter filter) throws IOException {
        return call("POST", ROUTE_NBS_COMPANIES, filter, NbsCompanyResult.class);
    }

    public NbsCompanyAccountResult nbsSearchCompanyAccount(NbsCompanyAccountFilter filter) throws IOException {
        return call("POST", ROUTE_NBS_ACCOUNTS, filter, NbsCompanyAccountResult.class);
    }

    // HTTP -------------------------------------------------------------------------------------------------------------

    private static class HttpResult {
        int statusCode;
        String body;
    }

    private boolean isConfigured() {
        return !Utils.isNullOrEmpty(configService.settings.fisUrl);
    }

    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    private static String encode(String value) {
        // URLEncoder encodes for forms; in a path a space must be %20, not "+"
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Calls the backend with the device token, getting one first if none is held. A 401 means the
     * token is no longer accepted: it is renewed once and the call repeated. Throws when the
     * backend is not configured or cannot be reached; any HTTP answer is returned.
     */
    private <T> T call(String method, String route, Object body, Class<T> type) throws IOException {
        // Becomes true once the token has been fetched in this call, so a 401 does not trigger a
        // second renewal.
        boolean renewed = false;
        String token = getJwtToken();
        if (token == null && isConfigured()) {
            refreshToken();
            renewed = true;
            token = getJwtToken();
        }
        HttpResult result = send(method, route, body, token);
        // The call is retried once at most. If renewal yields no token, the 401 answer is returned
        // as is.
        if (result.statusCode == 401 && !renewed) {
            refreshToken();
            String newToken = getJwtToken();
            if (newToken != null) {
                result = send(method, route, body, newToken);
            }
        }
        return toResponse(result, type);
    }

    /**
     * For callers that read the status of the answer: no backend gives status 503.
     */
    private <T> T callOrFail(String method, String route, Class<T> type) {
        try {
            return call(method, route, null, type);
        } catch (IOException e) {
            logger.warn("Vendor backend error: {}", e.toString());
            // Lets callers treat "no backend" like any other answer by reading its status.
            ObjectNode node = objectMapper.createObjectNode();
            node.put("status", 503);
            node.put("message", "Vendor backend unavailable: " + e.getMessage());
            return objectMapper.convertValue(node, type);
        }
    }

    private HttpResult send(String method, String route, Object body, String token) throws IOException {
        if (!isConfigured()) {
            throw new IOException("No vendor backend configured (setting fisUrl)");
        }
        // Trailing slashes are stripped, because every route starts with "/". A fisUrl ending in
        // "/" or "//" therefore still joins without a double slash.
        String baseUrl = configService.settings.fisUrl.replaceAll("/+$", "");
        logger.debug("{} {}", method, route);

        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + route).openConnection();
        // Redirects are not followed; a 3xx answer is returned with its own body.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Accept", "application/json");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            byte[] request = objectMapper.writeValueAsBytes(body);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request);
            }
        }

        HttpResult result = new HttpResult();
        // Throws when the backend cannot be reached, which makes call throw.
        result.statusCode = conn.getResponseCode();
        // No error stream when an error answer has no body
        InputStream is = result.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (is != null) {
            try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                // Decoded as UTF-8 whatever charset the answer declares.
                result.body = out.toString(StandardCharsets.UTF_8);
            }
        }
        return result;
    }

    /**
     * Parses the answer into its type with status set to the HTTP status code. A body that is not
     * a JSON object leaves only status and message.
     */
    private <T> T toResponse(HttpResult result, Class<T> type) throws IOException {
        ObjectNode node = null;
        if (!Utils.isNullOrEmpty(result.body)) {
            try {
                JsonNode json = objectMapper.readTree(result.body);
                // A JSON array or scalar is treated like a non-JSON body.
                if (json instanceof ObjectNode) {
                    node = (ObjectNode) json;
                }
            } catch (IOException e) {
                logger.debug("Answer is not JSON: {}", e.toString());
            }
        }
        if (node == null) {
            node = objectMapper.createObjectNode();
            // For example, an empty 502 answer gets the message "HTTP 502".
            node.put("message", Utils.isNullOrEmpty(result.body) ? "HTTP " + result.statusCode : result.body);
        }
        // Overrides any status field in the body, so status always equals the HTTP code.
        node.put("status", result.statusCode);
        // A body whose fields do not match the type throws, as a Jackson exception that is an
        // IOException.
        return objectMapper.treeToValue(node, type);
    }
}
