package rs.sydador.lpfr.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Settings;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Owns the settings (settings.json in the data folder), the two languages (one for the journal
 * text of invoices, one for the user interface) and the identity of the application and device
 * set by LpfrServer. The service outlives the LPFR runs: it is created once and started on every
 * run, which reloads settings.json.
 */
public class ConfigService {
    private static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

    public static final String DEFAULT_LANGUAGE = "sr-Cyrl-RS";

    private static final String SETTINGS_FILE_NAME = "settings.json";
    private static final String RESOURCES_BASE_NAME = "rs.sydador.lpfr.localization.Resources";

    public interface Callback {
        /**
         * Called after the application (user interface) language changed.
         */
        void applicationLocaleChanged();
    }

    private final Context context;
    private final List<Callback> callbackHandlers = new LinkedList<>();

    /**
     * Replaced by a new object on every loadSettings(), so a reference kept from before a start
     * points to the old settings. Changes reach the file only through saveSettings().
     */
    public Settings settings;

    private Locale locale;
    private ResourceBundle resourceBundle;
    private Locale applicationLocale;
    private ResourceBundle applicationResourceBundle;

    private String appId;
    private String hardwareVersion;
    private String softwareVersion;
    private String softwareVersionCode;
    private int build;
    private String branch;
    private String make;
    private String makeCode;
    private String model;

    public ConfigService(Context context) {
        this.context = context;
        // Usable before the first start (e.g. for the start-up error dialog): default settings and
        // the default language until settings.json is loaded.
        settings = new Settings();
        // The previous application locale is still null here, so this first call never reports a
        // change.
        updateLocales();
    }

    public ConfigService start() {
        loadSettings();
        // The result is ignored: a language changed in settings.json is applied on start without
        // notifying listeners.
        updateLocales();
        logger.info("Service started");
        return this;
    }

    /**
     * Settings and languages stay loaded, so they remain readable between runs.
     */
    public void stop() {
        logger.info("Service stopped");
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
     * A missing or unreadable settings.json is replaced by default settings, which are written
     * back at once. A readable file missing a language gets the default one and is saved.
     */
    public void loadSettings() {
        File settingsFile = new File(context.dataFolder, SETTINGS_FILE_NAME);
        logger.info("Loading settings from {}", settingsFile.getAbsolutePath());

        Settings loaded = null;
        if (settingsFile.exists()) {
            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown fields are skipped, so a file with properties that Settings lacks still
            // loads instead of being reset to defaults.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                loaded = objectMapper.readValue(settingsFile, Settings.class);
            } catch (IOException e) {
                logger.error("Exception: {}", e.toString());
                logger.error("Invalid content in settings file, using default values");
            }
        } else {
            logger.info("Settings file does not exist, using default values");
        }

        // Defaults replace an unreadable file on disk, so its former content is lost.
        boolean save = loaded == null;
        settings = loaded != null ? loaded : new Settings();

        if (Utils.isNullOrEmpty(settings.language)) {
            settings.language = DEFAULT_LANGUAGE;
            save = true;
        }
        if (Utils.isNullOrEmpty(settings.applicationLanguage)) {
            settings.applicationLanguage = DEFAULT_LANGUAGE;
            save = true;
        }

        // A failed write is only logged; the settings in memory are used anyway.
        if (save) {
            writeSettings();
        }
    }

    /**
     * Writes settings.json, applies language changes and notifies the listeners of a new
     * application language.
     */
    public void saveSettings() {
        // The file is written on every call, even when nothing changed.
        writeSettings();

        if (!updateLocales()) {
            return;
        }

        List<Callback> callbacks;
        synchronized (this) {
            callbacks = new LinkedList<>(callbackHandlers);
        }
        // Each listener runs on its own thread, so a listener that blocks (e.g. a dialog) does not
        // hold up the caller.
        for (Callback callback : callbacks) {
            new Thread(callback::applicationLocaleChanged).start();
        }
    }

    /**
     * Synchronized so two saves do not interleave in the file; FileOutputStream truncates the old
     * content before the new JSON is written.
     */
    private synchronized void writeSettings() {
        File settingsFile = new File(context.dataFolder, SETTINGS_FILE_NAME);
        logger.info("Saving settings to {}", settingsFile.getAbsolutePath());
        try {
            Utils.ensureFolder(context.dataFolder);
            try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
                fos.write(Utils.toJsonBytes(settings));
                Utils.syncToDisk(fos);
            }
        } catch (IOException e) {
            logger.error("Exception: {}", e.toString());
        }
    }

    /**
     * Loads the bundles of both languages; returns true when the application language changed.
     */
    private synchronized boolean updateLocales() {
        Locale oldApplicationLocale = applicationLocale;

        locale = toLocale(settings.language);
        resourceBundle = loadResourceBundle(locale);
        // A ROOT result means only the base bundle matched, so the requested locale is kept.
        // Otherwise the locale of the bundle found is used: "en-US" becomes "en" if only an "en"
        // bundle exists.
        locale = resourceBundle.getLocale().equals(Locale.ROOT) ? locale : resourceBundle.getLocale();

        applicationLocale = toLocale(settings.applicationLanguage);
        applicationResourceBundle = loadResourceBundle(applicationLocale);
        applicationLocale = applicationResourceBundle.getLocale().equals(Locale.ROOT) ? applicationLocale : applicationResourceBundle.getLocale();

        // Compared after that normalization, so replacing "en_US" with "en-US" is not a change.
        return oldApplicationLocale != null && !oldApplicationLocale.equals(applicationLocale);
    }

    /**
     * Accepts language tags such as "sr-Cyrl-RS" or "en-US", also written with underscores.
     */
    private static Locale toLocale(String language) {
        if (Utils.isNullOrEmpty(language)) {
            language = DEFAULT_LANGUAGE;
        }
        // " sr_Cyrl_RS " becomes the tag "sr-Cyrl-RS".
        return Locale.forLanguageTag(language.trim().replace('_', '-'));
    }

    /**
     * Finds the bundle for the locale without falling back to the JVM default locale; a language
     * without a bundle gets the default language.
     */
    private static ResourceBundle loadResourceBundle(Locale locale) {
        // Without the no-fallback control, getBundle would try the JVM default locale before the
        // base bundle, and the result would depend on the machine.
        ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
        try {
            return ResourceBundle.getBundle(RESOURCES_BASE_NAME, locale, control);
        } catch (MissingResourceException e) {
            logger.warn("No resources for language {}, using {}", locale.toLanguageTag(), DEFAULT_LANGUAGE);
            // If the default language has no bundle either, MissingResourceException reaches the
            // caller.
            return ResourceBundle.getBundle(RESOURCES_BASE_NAME, Locale.forLanguageTag(DEFAULT_LANGUAGE), control);
        }
    }

    /**
     * Bundle of the journal (receipt) language.
     */
    public synchronized ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public synchronized Locale getLocale() {
        return locale;
    }

    /**
     * Bundle of the user interface language.
     */
    public synchronized ResourceBundle getApplicationResourceBundle() {
        return applicationResourceBundle;
    }

    public synchronized Locale getApplicationLocale() {
        return applicationLocale;
    }

    /**
     * Local address of the web server for opening its pages in a browser, ending in "/": a
     * wildcard or missing host in settings.webserverAddress becomes 127.0.0.1, e.g.
     * "http://127.0.0.1:3565/".
     */
    public String getWebServerBaseUrl() {
        URI uri = URI.create(settings.webserverAddress);
        String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
        String host = uri.getHost();
        // URI.getHost() returns IPv6 literals in brackets, so both spellings of the IPv6 wildcard
        // are checked.
        if (host == null || host.equals("0.0.0.0") || host.equals("::") || host.equals("[::]")) {
            host = "127.0.0.1";
        }
        String url = scheme + "://" + host + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/";
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSoftwareVersionCode() {
        return softwareVersionCode;
    }

    public void setSoftwareVersionCode(String softwareVersionCode) {
        this.softwareVersionCode = softwareVersionCode;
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

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getMakeCode() {
        return makeCode;
    }

    public void setMakeCode(String makeCode) {
        this.makeCode = makeCode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
