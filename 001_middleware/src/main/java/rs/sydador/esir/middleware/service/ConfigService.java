package rs.sydador.esir.middleware.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.CertificateInfo;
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

    /**
     * Languages offered for the receipt and the application; each has a bundle
     * localization.Resources_* (sr-Latn-RS resolves to Resources_sr_RS).
     */
    public static final String[] LANGUAGES = {"sr-Cyrl-RS", "sr-Latn-RS", "en-US", "ru-RU", "zh-CN"};
    public static final String LATIN_LANGUAGE = "sr-Latn-RS";

    private static final String RESOURCES_BASE_NAME = "rs.sydador.esir.middleware.localization.Resources";

    /**
     * Bundles are classes only, and a locale without its own bundle must not silently fall back to
     * the JVM default locale.
     */
    private static final ResourceBundle.Control RESOURCES_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS);

    private static final String HASH_SALT = "HASH_SALT_PLACEHOLDER";
    private static final String DEFAULT_API_KEY = "DEFAULT_API_KEY_PLACEHOLDER";

    /**
     * Backups must be readable on any installation and platform (a restore may happen on a new
     * device), so the backup key is derived from one product-wide secret, not from the device.
     */
    private static final String BACKUP_KEY_SECRET = "BACKUP_KEY_SECRET_PLACEHOLDER";

    /**
     * Implemented by services that follow settings: settingsChanged runs after every save,
     * applicationLocaleChanged after the application language changes.
     */
    public interface Callback {
        void settingsChanged();
        void applicationLocaleChanged();
    }

    private final Context context;
    private final String dataFolder;
    public Settings settings;
    private int build;
    private String branch;

    /**
     * Kept apart from settings, so the application bundle is available before settings load (a
     * failed start still shows its message) and after stop() clears them.
     */
    private volatile Locale applicationLocale = Locale.forLanguageTag(DEFAULT_LANGUAGE);

    private final List<Callback> callbackHandlers = new CopyOnWriteArrayList<>();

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

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
    }

    /**
     * Each callback runs on its own new thread, so a slow handler (a serial display, a closing
     * socket) does not hold up the caller, such as the settings endpoint.
     */
    private void runSettingsChangedCallbacks() {
        for (Callback callback : callbackHandlers) {
            new Thread(callback::settingsChanged).start();
        }
    }

    private void runApplicationLocaleChangedCallbacks() {
        for (Callback callback : callbackHandlers) {
            new Thread(callback::applicationLocaleChanged).start();
        }
    }

    // Locales and resource bundles ------------------------------------------------------------------------------------

    /**
     * Locale of receipts and other printed documents (settings.language).
     */
    public Locale getLocale() {
        return toSupportedLocale(settings != null ? settings.language : null);
    }

    public ResourceBundle getResourceBundle() {
        return getBundle(getLocale());
    }

    /**
     * Locale of the user interface: tray, dialogs, customer display (settings.applicationLanguage).
     */
    public Locale getApplicationLocale() {
        return applicationLocale;
    }

    /**
     * Works before settings load; until then it is the default language's bundle.
     */
    public ResourceBundle getApplicationResourceBundle() {
        return getBundle(applicationLocale);
    }

    /**
     * Switches the application language (a language tag such as "en-US"; an unsupported one
     * selects the default) and tells the callbacks. The caller stores the tag in settings.
     */
    public void setApplicationLocale(String languageTag) {
        Locale locale = toSupportedLocale(languageTag);
        logger.info("Setting application locale to {}", locale.toLanguageTag());
        applicationLocale = locale;
        runApplicationLocaleChangedCallbacks();
    }

    /**
     * Reports are printed and rendered like receipts, in the receipt language; Report pairs this
     * bundle with getLocale() for its number formats.
     */
    public ResourceBundle getReportResourceBundle() {
        return getBundle(getLocale());
    }

    /**
     * Serbian Latin bundle, for texts that must stay in Latin script whatever the language (file
     * names, EFT POS slips for printers without Cyrillic).
     */
    public ResourceBundle getLatinResourceBundle() {
        return getBundle(Locale.forLanguageTag(LATIN_LANGUAGE));
    }

    private static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(RESOURCES_BASE_NAME, locale, RESOURCES_CONTROL);
    }

    /**
     * Null, empty or a tag without a bundle gives the default language.
     */
    private static Locale toSupportedLocale(String languageTag) {
        if (languageTag != null && !languageTag.isEmpty()) {
            Locale locale = Locale.forLanguageTag(languageTag);
            try {
                getBundle(locale);
                return locale;
            } catch (MissingResourceException e) {
                logger.warn("Unsupported language {}, using {}", languageTag, DEFAULT_LANGUAGE);
            }
        }
        return Locale.forLanguageTag(DEFAULT_LANGUAGE);
    }

    private void applyApplicationLanguage() {
        Locale locale = toSupportedLocale(settings.applicationLanguage);
        if (!locale.equals(applicationLocale)) {
            setApplicationLocale(locale.toLanguageTag());
        }
    }

    // Secrets kept in settings ----------------------------------------------------------------------------------------

    public String getEFakturaApiKey() {
        return settings.eFakturaApiKey;
    }

    /**
     * Null removes the key. Not saved here: the settings endpoint may still roll it back.
     */
    public void setEFakturaApiKey(String eFakturaApiKey) {
        settings.eFakturaApiKey = eFakturaApiKey;
    }

    public void setEftPosCredentials(String eftPosCredentials) {
        settings.eftPosCredentials = eftPosCredentials;
    }

    /**
     * AES-256 key for backup archives (BackupRestore, AES/CBC).
     */
    public Key getAesKey() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = md.digest(BACKUP_KEY_SECRET.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform
            throw new IllegalStateException(e);
        }
    }

    // Certificate -----------------------------------------------------------------------------------------------------

    /**
     * The certificate fiscalization runs with: the VPFR client certificate from settings when VPFR
     * is in use, otherwise the secure element certificate as the LPFR reports it. Null when neither
     * is available.
     */
    public CertificateInfo getCertificateInfo() {
        if (settings.useVpfr()) {
            try {
                return readVpfrCertificateInfo();
            } catch (Exception e) {
                logger.warn("Unable to read VPFR certificate: {}", e.toString());
                return null;
            }
        }

        try {
            RestClient.Response<CertificateInfo> response = RestClient.call(context, settings.lpfrUrl + "/../internal/certificate", "GET", null, null, CertificateInfo.class);
            if (response.statusCode == 200) {
                return response.data;
            }
            logger.warn("Unable to get LPFR certificate info, status code {}", response.statusCode);
        } catch (Exception e) {
            logger.warn("Unable to get LPFR certificate info: {}", e.toString());
        }
        return null;
    }

    /**
     * Reads the first entry of the stored PKCS#12 client certificate: subject fields (O, OU,
     * STREET, L, C, SERIALNUMBER), validity and the TaxCore URL carried in the extension under
     * 1.3.6.1.4.1.49952 that ends in ".7".
     */
    private CertificateInfo readVpfrCertificateInfo() throws Exception {
        try (InputStream is = new ByteArrayInputStream(Utils.base64decode(settings.vpfrClientCertificateBase64))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(is, settings.vpfrClientCertificatePassword.toCharArray());
            List<String> aliases = Collections.list(keyStore.aliases());
            if (aliases.isEmpty()) {
                throw new Exception("empty key store");
            }
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(aliases.get(0));

            CertificateInfo certificateInfo = new CertificateInfo();
            certificateInfo.validFrom = certificate.getNotBefore();
            certificateInfo.validTo = certificate.getNotAfter();

            X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
            certificateInfo.name = getSubjectValue(subject, BCStyle.O);
            certificateInfo.location = getSubjectValue(subject, BCStyle.OU);
            certificateInfo.address = getSubjectValue(subject, BCStyle.STREET);
            certificateInfo.city = getSubjectValue(subject, BCStyle.L);
            certificateInfo.country = getSubjectValue(subject, BCStyle.C);
            certificateInfo.serialNumber = getSubjectValue(subject, BCStyle.SERIALNUMBER);

            Set<String> oids = new HashSet<>();
            if (certificate.getCriticalExtensionOIDs() != null) {
                oids.addAll(certificate.getCriticalExtensionOIDs());
            }
            if (certificate.getNonCriticalExtensionOIDs() != null) {
                oids.addAll(certificate.getNonCriticalExtensionOIDs());
            }
            for (String oid : oids) {
                if (oid.matches("1\\.3\\.6\\.1\\.4\\.1\\.49952\\..+\\.7")) {
                    certificateInfo.taxCoreApiBaseUri = new String(ASN1OctetString.getInstance(certificate.getExtensionValue(oid)).getOctets(), StandardCharsets.UTF_8);
                    break;
                }
            }

            return certificateInfo;
        }
    }

    private static String getSubjectValue(X500Name subject, ASN1ObjectIdentifier attribute) {
        RDN[] rdns = subject.getRDNs(attribute);
        if (rdns.length == 0 || rdns[0].getFirst() == null) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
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

        // Also runs after a restore replaced settings.json, so services pick up the loaded values.
        applyApplicationLanguage();
        runSettingsChangedCallbacks();
    }

    public void saveSettings() {
        File settingsFile = new File(dataFolder + "/settings.json");

        logger.info("Saving settings to " + settingsFile.getAbsolutePath());

        try {
            Utils.ensureFolder(dataFolder);
        } catch (IOException e) {
            logger.error("Exception: {}", e.toString());
        }

        try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
            fos.write(Utils.toJsonBytes(settings));
            Utils.syncToDisk(fos);

            // Runs only after the write and disk sync succeed, so a failed save sends no
            // notification.
            updateLpfrNotification();
        } catch (IOException e) {
            logger.error("Exception: {}", e.toString());
        }

        runSettingsChangedCallbacks();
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
