package rs.sydador.esir.middleware.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.NotificationRequest;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Owns the loaded Settings and keeps settings.json in dataFolder in step with them. Every save
 * also pushes the current VPFR state to the LPFR notification endpoint.
 */
public class ConfigService {
    private static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

    public static final String DEFAULT_LANGUAGE = "sr-Cyrl-RS";
    public static final String DEFAULT_LPFR_URL = "http://127.0.0.1:3565/api/v3";

    private static final String HASH_SALT = "HASH_SALT_PLACEHOLDER";
    private static final String DEFAULT_API_KEY = "DEFAULT_API_KEY_PLACEHOLDER";

    private final Context context;
    private final String dataFolder;
    public Settings settings;
    private int build;

    public ConfigService(Context context) {
        this.context = context;
        this.dataFolder = context.dataFolder;
    }

    public ConfigService start() throws IOException {
        loadSettings();

        logger.info("Service started");
        return this;
    }

    public void stop() {
        settings = null;

        logger.info("Service stopped");
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    /**
     * A missing or unreadable file is replaced with defaults and written back right away. A
     * readable file is only rewritten when lpfrUrl or allowedPaymentTypes is absent, so other
     * fields it lacks keep their Settings defaults.
     */
    public void loadSettings() {
        File settingsFile = new File(dataFolder + "/settings.json");

        logger.info("Loading settings from " + settingsFile.getAbsolutePath());
        if (settingsFile.exists()) {
            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown keys are ignored, so a file with extra fields still loads instead of being
            // reset to defaults.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            try {
                settings = objectMapper.readValue(settingsFile, Settings.class);
                if (settings.lpfrUrl == null) {
                    settings.lpfrUrl = ConfigService.DEFAULT_LPFR_URL;
                    saveSettings();
                }
                if (settings.allowedPaymentTypes == null) {
                    // Passing null makes setAllowedPaymentTypes allow every PaymentType, and that
                    // call saves the file.
                    setAllowedPaymentTypes(null);
                }

                // Called even when nothing was saved, so the notification is sent once per load.
                // When a save happened it has already been sent once.
                updateLpfrNotification();
            } catch (IOException e) {
                logger.error("Exception: {}", e.toString());
                logger.error("Invalid content in settings.json file, using default values");
                setDefaultSettings();
                saveSettings();
            }
        } else {
            logger.info("Settings file (settings.json) does not exist, using default values");
            setDefaultSettings();
            saveSettings();
        }
    }

    public void saveSettings() {
        File settingsFile = new File(dataFolder + "/settings.json");

        logger.info("Saving settings to " + settingsFile.getAbsolutePath());

        try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
            fos.write(Utils.toJsonBytes(settings));
            Utils.syncToDisk(fos);

            // Runs only after the write and disk sync succeed, so a failed save sends no
            // notification.
            updateLpfrNotification();
        } catch (IOException e) {
            logger.error("Exception: {}", e.toString());
        }
    }

    /**
     * Static so it can be called before any Context or ConfigService exists. An absent or
     * unparsable file quietly falls back to a fresh Settings default.
     */
    public static boolean runUi(String dataFolder) {
        File settingsFile = new File(dataFolder + "/settings.json");
        Settings settings = new Settings();

        if (settingsFile.exists()) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            try {
                settings = objectMapper.readValue(settingsFile, Settings.class);
            } catch (IOException ignored) {
            }
        }

        return settings.runUi;
    }

    /**
     * Null means "all types": every PaymentType ordinal, in enum order. Nothing is saved when the
     * new set serializes to the same JSON as the current one, so the order of entries counts as a
     * change.
     */
    public void setAllowedPaymentTypes(Settings.AllowedPaymentTypes allowedPaymentTypes) {
        if (allowedPaymentTypes == null) {
            allowedPaymentTypes = new Settings.AllowedPaymentTypes();
            for (PaymentType paymentType : PaymentType.values()) {
                allowedPaymentTypes.add(paymentType.ordinal());
            }
        }

        if (Utils.toJson(allowedPaymentTypes).equals(Utils.toJson((settings.allowedPaymentTypes)))) {
            return;
        }

        logger.info("Setting allowed payment types to: {}", Utils.toJson(allowedPaymentTypes));
        settings.allowedPaymentTypes = allowedPaymentTypes;
        saveSettings();
    }

    private void setDefaultSettings() {
        settings = new Settings();
        settings.authorizeRemoteClients = true;
        settings.lpfrUrl = ConfigService.DEFAULT_LPFR_URL;
        // The stored API key is the hash of a value derived from the device serial. It is not the
        // derived value itself.
        settings.apiKey = Utils.hash(calculateDefaultApiKey());
    }

    /**
     * Sends a fire-and-forget POST on a new thread, retrying once a second until it succeeds or
     * the thread is interrupted. The message is computed once, but lpfrUrl is read again on each
     * attempt. Each call starts another thread, so several sends can be in flight at once.
     */
    private void updateLpfrNotification() {
        try {
            NotificationRequest notificationRequest = new NotificationRequest();
            if (settings.useVpfr()) {
                notificationRequest.message = "ВПФР у употреби";
            } else {
                notificationRequest.message = null;
            }

            new Thread(() -> {
                while (true) {
                    try {
                        // The endpoint sits beside the API path: it goes up one level from lpfrUrl
                        // and then into /internal/notification.
                        RestClient.call(context, context.configService.settings.lpfrUrl + "/../internal/notification", "POST", notificationRequest, null, null);
                        logger.info("LPFR notification updated to '{}'", notificationRequest.message);
                        break;
                    } catch (Exception ignored) {
                        // retry
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                        break;
                    }
                }
            }).start();
        } catch (Exception ignored) {
        }
    }

    private String calculateDefaultApiKey() {
        try {
            // Every position must be below 128, the length of the hex text of a 64-byte SHA-512
            // digest, or charAt throws.
            return generatePassword(new int[]{118, 55, 69, 85, 125, 106, 45, 93, 83, 82, 85, 82, 68, 115, 39, 51, 59, 71, 1, 5, 53, 116, 61, 25, 56, 73, 38, 44, 11, 32, 8, 16});
        } catch (NoSuchAlgorithmException e) {
            // Used only if SHA-512 is unavailable on the platform.
            return ConfigService.DEFAULT_API_KEY;
        }
    }

    // Picks characters at the given positions from the salted SHA-512 hex digest of the device serial number
    private String generatePassword(int[] charPositions) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        String serialNumber = context.deviceService.getSerialNumber();
        byte[] messageDigest = md.digest((HASH_SALT + serialNumber).getBytes(StandardCharsets.UTF_8));
        String hash = Utils.byteArrayToHexString(messageDigest, "").toLowerCase();
        StringBuilder password = new StringBuilder();

        for (int pos : charPositions) {
            password.append(hash.charAt(pos));
        }

        return password.toString();
    }
}
