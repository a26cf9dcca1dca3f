package rs.sydador.lpfr.service;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.CustomDateDeserializer;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Licence client of the vendor backend, the same backend the ESIR middleware uses, at setting
 * fisUrl. The device asks for its token with its serial number (POST /device/token, sending the
 * token it already holds); the answer carries the licences and the active licence. Without a
 * backend URL nothing is licensed. The last answer is kept encrypted in device storage with a key
 * derived from the device serial number, so a licence the backend granted survives a backend
 * outage until the licence itself expires; it is never extended locally. A background thread asks
 * again every hour.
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

    /**
     * A licence granted to this device; it holds from validFrom to validTo.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Licence {
        public String id;
        public String name;

        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        @JsonDeserialize(using = CustomDateDeserializer.class)
        public Date validFrom;

        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        @JsonDeserialize(using = CustomDateDeserializer.class)
        public Date validTo;

        public List<String> features;
    }

    /**
     * Answer of POST /device/token; status is set to the HTTP status code of the answer.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceTokenResponse {
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Data {
            public String jwt;
            public List<Licence> licences;
            public Licence activeLicence;
        }

        public int status;
        public String error;
        public String message;
        public String timestamp;
        public Data data;
        /**
         * Serial number the answer was given for (set locally), so a changed serial number does
         * not inherit the licence of the old one.
         */
        public String serialNumber;
    }

    private static final String ROUTE_DEVICE_TOKEN = "/device/token";

    private static final int CONNECT_TIMEOUT = 10000; // milliseconds
    private static final int READ_TIMEOUT = 60000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms. This fits easily in int arithmetic before widening.
     */
    private static final long REFRESH_INTERVAL = 60 * 60 * 1000; // 1 h
    private static final long REFRESH_ERROR_INTERVAL = 5 * 60 * 1000; // 5 min

    /**
     * PBKDF2 iteration count, and key length in bits (256 bits gives a 32-byte AES key).
     */
    private static final int KEY_ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;

    private final ConfigService configService;
    private final DeviceService deviceService;
    private final StorageService storageService;
    private final AlertService alertService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Serializes token requests, so concurrent callers wait for one answer.
     */
    private final Object tokenLock = new Object();
    private Thread refreshThread;
    /**
     * Volatile because persistToken and loadCachedToken read it without holding a lock.
     */
    private volatile SecretKey secretKey;

    // Guarded by this
    private DeviceTokenResponse deviceTokenResponse;
    private String jwtToken;
    private List<Licence> licences = new LinkedList<>();
    private Licence activeLicence;
    private LicenceStatus licenceStatus = LicenceStatus.Unknown;

    public FisService(Context context) {
        this.configService = context.configService;
        this.deviceService = context.deviceService;
        this.storageService = context.storageService;
        this.alertService = context.alertService;

        // toResponse maps whole answer bodies onto DeviceTokenResponse, so unknown fields must not
        // fail parsing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null fields are left out of the JSON, so a null appId is not sent in the request.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * The key is derived first because loadCachedToken needs it, and alerts are set after loading
     * so they reflect the cached answer. The refresh thread starts last and asks the backend at
     * once.
     */
    public FisService start() {
        generateSecretKey();
        if (!isConfigured()) {
            logger.warn("No vendor backend configured (setting fisUrl): nothing is licensed");
        } else {
            loadCachedToken();
        }
        updateAlerts();
        startRefreshThread();
        logger.info("Service started");
        return this;
    }

    /**
     * The interrupt ends the refresh thread's sleep. A request already in flight runs to its end
     * first, and the loop then stops at its next sleep, which throws at once because the flag is
     * still set.
     */
    public void stop() {
        try {
            if (refreshThread != null) {
                refreshThread.interrupt();
                refreshThread.join();
            }
        } catch (InterruptedException e) {
            // The thread calling stop was interrupted, so the refresh thread is forgotten without
            // waiting for it to end.
            logger.warn("Interrupted");
        }
        refreshThread = null;
        logger.info("Service stopped");
    }

    private void startRefreshThread() {
        if (refreshThread != null && refreshThread.isAlive()) {
            logger.error("Refresh thread already running");
            return;
        }
        refreshThread = new Thread(() -> {
            logger.debug("Refresh thread started");
            try {
                while (true) {
                    // True also for 401, 404 and 409 answers, so those are asked again hourly.
                    // Failures are retried after 5 minutes.
                    boolean answered = refreshLicence();
                    Thread.sleep(answered ? REFRESH_INTERVAL : REFRESH_ERROR_INTERVAL);
                }
            } catch (InterruptedException e) {
                logger.debug("Refresh thread stopped");
            }
        });
        refreshThread.start();
    }

    /**
     * Derives the key encrypting the cached backend answer from the device serial number
     * (PBKDF2), so a cache copied to another device cannot be read there. Called again whenever
     * the serial number changes; a licence held for another serial number is dropped then and the
     * backend is asked again. Without a serial number nothing is cached.
     */
    public void generateSecretKey() {
        String serialNumber = deviceService.getSerialNumber();
        if (Utils.isNullOrEmpty(serialNumber)) {
            logger.warn("No device serial number, licence data is not cached");
            secretKey = null;
        } else {
            try {
                // The salt is the appId, so changing the appId also changes the key, and an older
                // cache is then read with a different key.
                String salt = configService.getAppId() != null ? configService.getAppId() : FisService.class.getName();
                KeySpec spec = new PBEKeySpec(serialNumber.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), KEY_ITERATIONS, KEY_LENGTH);
                byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                secretKey = new SecretKeySpec(key, "AES");
            } catch (Exception e) {
                logger.error("Exception", e);
                secretKey = null;
            }
        }

        boolean serialChanged;
        synchronized (this) {
            // Nothing is held yet when deviceTokenResponse is null, so there is nothing to drop.
            serialChanged = deviceTokenResponse != null && !equals(deviceTokenResponse.serialNumber, serialNumber);
        }
        if (serialChanged) {
            logger.info("Device serial number changed, dropping licence data of the previous one");
            // This also deletes the stored cache, so the old serial number's answer cannot be
            // loaded later.
            clearToken(LicenceStatus.Unknown);
            updateAlerts();
            if (isConfigured()) {
                // Runs on its own thread so the caller is not held up by the HTTP exchange.
                // tokenLock keeps it from overlapping the refresh thread.
                new Thread(this::refreshLicence).start();
            }
        }
    }

    // Licence

    public synchronized LicenceStatus getLicenceStatus() {
        // A licence that ran out since the backend granted it (e.g. while offline) is no longer
        // valid.
        if (licenceStatus == LicenceStatus.Valid && !isActiveLicenceCurrent()) {
            return LicenceStatus.NotValid;
        }
        return licenceStatus;
    }

    /**
     * True only while the backend's last answer for this device granted a licence that is current.
     */
    public boolean isLicensed() {
        return isConfigured() && getLicenceStatus() == LicenceStatus.Valid;
    }

    public synchronized List<Licence> getLicences() {
        // A copy, so callers can iterate without the lock. The Licence objects themselves are
        // shared.
        return new LinkedList<>(licences);
    }

    public synchronized Licence getActiveLicence() {
        return activeLicence;
    }

    /**
     * Asks the backend now. Returns false when the backend gave no usable answer (not configured,
     * unreachable, unexpected reply); the state known so far is then kept.
     */
    public boolean refreshLicence() {
        // tokenLock is held for the whole HTTP exchange. The lock on this is taken only briefly,
        // so getters are not blocked while the backend answers.
        synchronized (tokenLock) {
            if (!isConfigured()) {
                return false;
            }
            String serialNumber = deviceService.getSerialNumber();
            if (Utils.isNullOrEmpty(serialNumber)) {
                logger.warn("No device serial number, unable to ask for a licence");
                return false;
            }

            Map<String, Object> request = new LinkedHashMap<>();
            request.put("serialNumber", serialNumber);
            request.put("appId", configService.getAppId());

            DeviceTokenResponse response;
            try {
                logger.debug("Requesting device token");
                String token;
                synchronized (this) {
                    // The first request carries no token, so no Authorization header is sent.
                    token = jwtToken;
                }
                response = toResponse(send("POST", ROUTE_DEVICE_TOKEN, request, token));
            } catch (IOException e) {
                logger.warn("Unable to get device token: {}", e.toString());
                return false;
            }
            // Set only after parsing. toResponse strips any serialNumber from the body, so only
            // this line decides it.
            response.serialNumber = serialNumber;
            logger.info("Device token answer: {} {}", response.status, response.message);

            // Any other status, such as 500 or a redirect, returns false and keeps the state known
            // so far.
            switch (response.status) {
                case 200:
                    if (response.data == null || Utils.isNullOrEmpty(response.data.jwt)) {
                        logger.warn("Device token answer without a token");
                        return false;
                    }
                    setToken(response, response.data.activeLicence != null ? LicenceStatus.Valid : LicenceStatus.NotValid);
                    break;
                case 402:
                    // Registered, but without a valid licence
                    if (response.data != null) {
                        // Any licence in a 402 body is dropped, so getActiveLicence returns null
                        // and the stored copy holds none.
                        response.data.activeLicence = null;
                    }
                    setToken(response, LicenceStatus.NotValid);
                    break;
                case 401:
                    // 401, 404 and 409 drop the token, so the next request goes out without
                    // Authorization.
                    clearToken(LicenceStatus.AuthorizationFailed);
                    break;
                case 404:
                    clearToken(LicenceStatus.DeviceNotRegistered);
                    break;
                case 409:
                    clearToken(LicenceStatus.DeviceTokenAlreadyIssued);
                    break;
                default:
                    return false;
            }
            // Alerts change only on an answer. A licence that expires between refreshes raises its
            // alert at the next refresh or start.
            updateAlerts();
            return true;
        }
    }

    private boolean isConfigured() {
        return !Utils.isNullOrEmpty(configService.settings.fisUrl);
    }

    /**
     * The active licence holds from validFrom to validTo; a missing bound does not limit it.
     */
    private boolean isActiveLicenceCurrent() {
        Date now = new Date();
        // validFrom is inclusive and validTo exclusive: a licence whose validTo equals now is no
        // longer current.
        return activeLicence != null
                && (activeLicence.validFrom == null || !activeLicence.validFrom.after(now))
                && (activeLicence.validTo == null || activeLicence.validTo.after(now));
    }

    private void setToken(DeviceTokenResponse response, LicenceStatus status) {
        synchronized (this) {
            deviceTokenResponse = response;
            if (response.data != null) {
                if (!Utils.isNullOrEmpty(response.data.jwt)) {
                    // An answer with an empty jwt keeps the token already held.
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
        // Written outside the lock on this. On the refresh path tokenLock is held, so stored
        // answers are written one at a time.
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
            if (storageService.exists(StorageService.TokenObject, null, StorageService.DeviceScope)) {
                storageService.delete(StorageService.TokenObject, null, StorageService.DeviceScope);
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
            storageService.persistEncrypted(StorageService.TokenObject, null, StorageService.DeviceScope, response, key);
        } catch (Exception e) {
            logger.warn("Unable to cache token: {}", e.toString());
        }
    }

    /**
     * The cached answer counts as the backend's last word until a new one arrives, provided it
     * was given for the current serial number; its licence still has to be current to be valid.
     */
    private void loadCachedToken() {
        SecretKey key = secretKey;
        if (key == null || !storageService.exists(StorageService.TokenObject, null, StorageService.DeviceScope)) {
            return;
        }
        try {
            DeviceTokenResponse response = storageService.retrieveEncrypted(StorageService.TokenObject, null,
                    StorageService.DeviceScope, DeviceTokenResponse.class, key);
            // An answer for another serial number, or one without data, is ignored but left in
            // storage.
            if (response == null || response.data == null ||
                    !equals(response.serialNumber, deviceService.getSerialNumber())) {
                return;
            }
            synchronized (this) {
                deviceTokenResponse = response;
                jwtToken = response.data.jwt;
                licences = response.data.licences != null ? new LinkedList<>(response.data.licences) : new LinkedList<>();
                activeLicence = response.data.activeLicence;
                // The status is recomputed from the stored HTTP code, so a cached 402 answer loads
                // as NotValid.
                licenceStatus = response.status == 200 && activeLicence != null ? LicenceStatus.Valid : LicenceStatus.NotValid;
            }
            logger.info("Loaded cached device token");
        } catch (Exception e) {
            logger.warn("Unable to read cached token: {}", e.toString());
        }
    }

    private void updateAlerts() {
        if (alertService == null) {
            return;
        }
        // getLicenceStatus is used so an active licence past validTo raises LicenceExpired.
        LicenceStatus status = getLicenceStatus();
        alertService.setAlert(new Alert(Alert.Type.LicenceExpired, Alert.Severity.Critical), status == LicenceStatus.NotValid);
        alertService.setAlert(new Alert(Alert.Type.LicenceAuthorizationFailed, Alert.Severity.Critical), status == LicenceStatus.AuthorizationFailed);
    }

    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // HTTP

    private static class HttpResult {
        int statusCode;
        String body;
    }

    private HttpResult send(String method, String route, Object body, String token) throws IOException {
        if (!isConfigured()) {
            throw new IOException("No vendor backend configured (setting fisUrl)");
        }
        String baseUrl = configService.settings.fisUrl.replaceAll("/+$", "");
        logger.debug("{} {}", method, route);

        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + route).openConnection();
        // A 3xx answer is returned as is and falls to the default case in refreshLicence.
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
        // The request is actually sent and answered here.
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
                result.body = out.toString(StandardCharsets.UTF_8);
            }
        }
        return result;
    }

    /**
     * Parses the answer with status set to the HTTP status code. A body that is not a JSON object
     * leaves only status and message.
     */
    private DeviceTokenResponse toResponse(HttpResult result) throws IOException {
        ObjectNode node = null;
        if (!Utils.isNullOrEmpty(result.body)) {
            try {
                JsonNode json = objectMapper.readTree(result.body);
                if (json instanceof ObjectNode) {
                    node = (ObjectNode) json;
                }
            } catch (IOException e) {
                logger.debug("Answer is not JSON: {}", e.toString());
            }
        }
        if (node == null) {
            node = objectMapper.createObjectNode();
            // A non-JSON body becomes the message; for example, an HTML error page is carried as
            // text.
            node.put("message", Utils.isNullOrEmpty(result.body) ? "HTTP " + result.statusCode : result.body);
        }
        // Always the HTTP code, overriding any "status" field in the body.
        node.put("status", result.statusCode);
        node.remove("serialNumber");
        return objectMapper.treeToValue(node, DeviceTokenResponse.class);
    }
}
