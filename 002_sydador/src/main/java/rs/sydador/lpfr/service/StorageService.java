/*
 * Stores objects as JSON files under the data folder, laid out as dataFolder/uid/scope/name.json,
 * with a shared common-objects folder used whenever uid is null. Callers write with persist or
 * persistEncrypted and read back with retrieve or retrieveEncrypted. The encrypted pair stores a
 * JSON string holding Base64 text of a random 16-byte IV followed by AES-CBC ciphertext. The move,
 * archive, copy, delete and listing methods all build their paths through getFolderPath and
 * getFilePath. A background thread, launched by start and ended by stop, logs memory, disk and
 * battery figures once a minute and sets or clears the storage and battery alerts through the
 * AlertService.
 */
package rs.sydador.lpfr.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.internal.StatusResponse;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

public class StorageService {
    private static final Logger logger = LoggerFactory.getLogger(StorageService.class);

    // Scopes
    public static final String InitScope = "init";
    public static final String DeviceScope = "device";
    public static final String InvoiceScope = "invoice";
    public static final String OutgoingScope = "outgoing";
    public static final String AuditScope = "audit";
    public static final String ArchiveScope = "archive";
    public static final String FailedScope = "failed";

    // Objects
    public static final String DeviceObject = "device";
    public static final String TokenObject = "token";
    public static final String LicencesObject = "licences";
    public static final String LastInvoiceObject = "last-invoice";
    public static final String LastOnlineObject = "last-online";
    public static final String ConfigurationObject = "configuration";
    public static final String TaxRatesObject = "tax-rates";
    public static final String VerificationUrlObject = "verification-url";

    // Common folder
    private static final String CommonObjectsId = "common-objects";

    /**
     * Root of every storage path and of every disk-space check, copied from the context once at
     * construction.
     */
    private final String dataFolder;

    private final Context context;

    // Services
    private final ConfigService configService;
    private final AlertService alertService;

    /**
     * Assigned by startWatcherThread and reset to null by stop. A null or finished thread lets a
     * later start launch a new one.
     */
    private Thread watcherThread;

    public StorageService(Context context) {
        this.context = context;

        // Properties
        this.dataFolder = context.dataFolder;

        // Services
        this.configService = context.configService;
        this.alertService = context.alertService;
    }

    /**
     * Returns this so that construction and start can be chained. Calling it while the watcher is
     * alive only logs an error and starts no second thread.
     */
    public StorageService start() {
        startWatcherThread();

        logger.info("Service started");
        return this;
    }

    /**
     * Interrupts the watcher, which leaves its loop through the InterruptedException thrown by
     * sleep, then waits for it with join. An interrupt that arrives while alerts are being set
     * leaves the flag raised, so the next sleep throws at once. If the caller is itself
     * interrupted during join, the field is still cleared.
     */
    public void stop() {
        try {
            if (watcherThread != null) {
                watcherThread.interrupt();
                watcherThread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        watcherThread = null;

        logger.info("Service stopped");
    }

    private void startWatcherThread() {
        if (watcherThread != null && watcherThread.isAlive()) {
            logger.error("Watcher thread already running");
            return;
        }

        // Each pass checks the warning and critical levels independently. With 5 MB usable, both
        // storage alerts are on. With 50 MB usable, only the warning is on. With more than 100 MB
        // usable, both are cleared.
        watcherThread = new Thread(() -> {
            logger.debug("Watcher thread started");
            try {
                while (true) {
                    // Log resource stats and update storage and battery alerts
                    logMemoryStorageStats();
                    alertService.setAlert(new Alert(Alert.Type.StorageFull, Alert.Severity.Critical), isStorageFull());
                    alertService.setAlert(new Alert(Alert.Type.StorageFull, Alert.Severity.Warning), isStorageAlmostFull());
                    alertService.setAlert(new Alert(Alert.Type.BatteryEmpty, Alert.Severity.Critical), isBatteryEmpty());
                    alertService.setAlert(new Alert(Alert.Type.BatteryEmpty, Alert.Severity.Warning), isBatteryAlmostEmpty());

                    // Sleep 60 seconds
                    Thread.sleep(60000);
                }
            } catch (InterruptedException e) {
                // Reaching here ends the thread; nothing restarts it except another start.
                logger.warn("Interrupted");
            }
        });
        watcherThread.start();
    }

    /**
     * Gives the ratio of usable to total space on the data folder's file system, in the range 0 to
     * 1. For example, 20 GB usable of 80 GB returns 0.25.
     */
    public double getFreeSpacePercentage() {
        File folder = new File(dataFolder);
        return (double)folder.getUsableSpace() / folder.getTotalSpace();
    }

    public boolean exists(String name, String uid, String scope) {
        return new File(getFilePath(name, uid, scope)).exists();
    }

    /**
     * Creates the uid/scope folder on demand, then overwrites any existing file of the same name
     * with the object's JSON. Utils.syncToDisk is called before the stream closes. The finally
     * block logs the timing even when folder creation or writing throws.
     */
    public void persist(String name, String uid, String scope, Object obj) throws IOException {
        long startTs = System.currentTimeMillis();
        try {
            // Create folder structure
            File folder = new File(getFolderPath(uid, scope));
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("Unable to create object storage folder: " + folder.getAbsolutePath());
            }

            // Create and write JSON file
            try (FileOutputStream fos = new FileOutputStream(getFilePath(name, uid, scope))) {
                fos.write(Utils.toJsonBytes(obj));
                Utils.syncToDisk(fos);
            }
        } finally {
            logger.debug("Persisted {}/{}/{} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, name, System.currentTimeMillis() - startTs);
        }
    }

    /**
     * A fresh IV on each call means that writing the same object twice gives different file
     * contents. The layout is IV then ciphertext. For example, 20 bytes of JSON pad to 32 bytes of
     * ciphertext, so 48 bytes are Base64-encoded. retrieveEncrypted depends on exactly this
     * layout.
     */
    public void persistEncrypted(String name, String uid, String scope, Object obj, SecretKey secretKey) throws Exception {
        // Generate a random IV of 16-byte base array
        byte[] iv = new byte[16];
        SecureRandom prng = new SecureRandom();
        prng.nextBytes(iv);

        // Encrypt the JSON string
        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAES.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        String json = Utils.toJson(obj);
        byte[] encrypted = cipherAES.doFinal(json.getBytes(StandardCharsets.UTF_8));

        // Create content byte array, combine IV and encrypted
        byte[] content = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, content, 0, iv.length);
        System.arraycopy(encrypted, 0, content, iv.length, encrypted.length);

        // Encode to base64 string and persist
        String encryptedEncoded = Utils.base64encode(content);
        // The Base64 text is passed as a String, so the file holds it as a quoted JSON string;
        // this is why retrieveEncrypted reads it back with String.class.
        persist(name, uid, scope, encryptedEncoded);
    }

    /**
     * Unknown JSON properties are ignored, so files with extra fields still load into resultType.
     * A new ObjectMapper is built on each call. For a missing file, the debug log in finally is
     * written before the IOException naming the absolute path is thrown.
     */
    public <T> T retrieve(String name, String uid, String scope, Class<T> resultType) throws IOException {
        long startTs = System.currentTimeMillis();
        try {
            File file = new File(getFilePath(name, uid, scope));
            if (file.exists()) {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                return objectMapper.readValue(file, resultType);
            }
        } finally {
            logger.debug("Retrieved {}/{}/{} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, name, System.currentTimeMillis() - startTs);
        }

        throw new IOException("Object " + new File(getFilePath(name, uid, scope)).getAbsolutePath() + " does not exist");
    }

    /**
     * Any failure returns defaultValue, whether the file is missing, the JSON cannot be parsed, or
     * a runtime exception occurs.
     */
    public <T> T retrieve(String name, String uid, String scope, Class<T> resultType, T defaultValue) {
        try {
            return retrieve(name, uid, scope, resultType);
        } catch (Exception ignored) { }

        return defaultValue;
    }

    /**
     * Reverses persistEncrypted. It reads the stored string, Base64-decodes it, and treats the
     * first 16 bytes as the IV and the rest as ciphertext. Decoded content shorter than 16 bytes
     * gives a negative array size and throws before any decryption.
     */
    public <T> T retrieveEncrypted(String name, String uid, String scope, Class<T> resultType, SecretKey secretKey) throws Exception {
        String contentEncoded = retrieve(name, uid, scope, String.class);
        byte[] content = Utils.base64decode(contentEncoded);

        // Separate encrypted byte array from IV
        byte[] iv = new byte[16];
        byte[] encrypted = new byte[content.length - iv.length];
        System.arraycopy(content, 0, iv, 0, iv.length);
        System.arraycopy(content, iv.length, encrypted, 0, encrypted.length);

        // Decrypt the data byte array
        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAES.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decrypted = cipherAES.doFinal(encrypted);
        String json = new String(decrypted, StandardCharsets.UTF_8);

        // Deserialize JSON object
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.readValue(json, resultType);
    }

    /**
     * Passes straight to Utils.copyFile with no existence check here. The timing log in finally
     * runs whether or not the copy succeeds.
     */
    public void copy(String name, String uid, String scope, File destination) throws IOException {
        long startTs = System.currentTimeMillis();
        try {
            File source = new File(getFilePath(name, uid, scope));
            Utils.copyFile(source, destination);
        } finally {
            logger.debug("Copying {}/{}/{} to {} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, name, destination.getAbsolutePath(), System.currentTimeMillis() - startTs);
        }
    }

    /**
     * matchName is a Java regular expression that must match the whole file name, extension
     * included. A returned name loses its last extension only when the dot is neither the first
     * nor the last character. So "abc.json" becomes "abc", while ".hidden" and "abc." are kept as
     * they are. A missing or unreadable folder yields an empty list.
     */
    public List<String> list(String matchName, String uid, String scope) {
        long startTs = System.currentTimeMillis();
        try {
            List<String> result = new LinkedList<>();

            File folder = new File(getFolderPath(uid, scope));
            File[] files = folder.listFiles();
            if (files == null) {
                return result;
            }

            for (File f : files) {
                if (f.getName().matches(matchName)) {
                    String name = f.getName();
                    int pos = name.lastIndexOf(".");
                    if (pos > 0 && pos < name.length() - 1) {
                        name = name.substring(0, pos);
                    }
                    result.add(name);
                }
            }
            return result;
        }
        finally {
            logger.debug("List {}/{}/{} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, matchName, System.currentTimeMillis() - startTs);
        }
    }

    /**
     * Uses the same whole-name regex matching as list, but returns File handles with their
     * extensions kept.
     */
    public List<File> listFiles(String matchName, String uid, String scope) {
        long startTs = System.currentTimeMillis();
        try {
            List<File> result = new LinkedList<>();

            File folder = new File(getFolderPath(uid, scope));
            File[] files = folder.listFiles();
            if (files == null) {
                return result;
            }

            for (File f : files) {
                if (f.getName().matches(matchName)) {
                    result.add(f);
                }
            }
            return result;
        }
        finally {
            logger.debug("List {}/{}/{} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, matchName, System.currentTimeMillis() - startTs);
        }
    }

    /**
     * Scans top-level folders whose names are exactly eight uppercase letters or digits and treats
     * each one as a uid. For each uid it collects the files in that uid's scope folder that match
     * uid-uid-*.json. Results are grouped first by the environmentName in that uid's init
     * configuration, then by uid. For example, uid AB12CD34 with two packages in environment X
     * gives {X: {AB12CD34: [two FileInfo]}}. A uid with no matching files is left out; one whose
     * configuration read throws IOException is logged and skipped.
     */
    public Map<String, Map<String, List<StatusResponse.FileInfo>>> getAuditPackagesByEnvironmentUid(String scope) {
        Map<String, Map<String, List<StatusResponse.FileInfo>>> uids = new HashMap<>();

        File folder = new File(dataFolder);
        File[] files = folder.listFiles();
        if (files == null) {
            return uids;
        }
        for (File f : files) {
            if (f.isDirectory() && f.getName().matches("^[A-Z0-9]{8}$")) {
                File auditFolder = new File(f.getAbsolutePath() + File.separator + scope);
                if (auditFolder.isDirectory()) {
                    String uid = f.getName();
                    try {
                        // The uid needs no regex escaping because it has already passed the
                        // letters-and-digits check.
                        String auditDataMatch = String.format("%s-%s-.*\\.json", uid, uid);
                        List<File> auditPackages = listFiles(auditDataMatch, uid, scope);
                        if (!auditPackages.isEmpty()) {
                            ConfigurationResponse configurationResponse = retrieve(ConfigurationObject, uid, InitScope, ConfigurationResponse.class);

                            if (!uids.containsKey(configurationResponse.environmentName)) {
                                uids.put(configurationResponse.environmentName, new HashMap<>());
                            }
                            if (!uids.get(configurationResponse.environmentName).containsKey(f.getName())) {
                                uids.get(configurationResponse.environmentName).put(f.getName(), new LinkedList<>());
                            }
                            for (File file : auditPackages) {
                                uids.get(configurationResponse.environmentName).get(f.getName()).add(new StatusResponse.FileInfo(file));
                            }
                        }
                    } catch (IOException e) {
                        logger.error("Exception (uid {}): {}", uid, e.toString());
                    }
                }
            }
        }

        return uids;
    }

    /**
     * Rebuilds the whole grouping on every call and returns one environment's uid map, or a new
     * empty map.
     */
    public Map<String, List<StatusResponse.FileInfo>> getAuditPackagesByUid(String scope, String environmentName) {
        return getAuditPackagesByEnvironmentUid(scope).getOrDefault(environmentName, new HashMap<>());
    }

    /**
     * File.renameTo reports failure by returning false, so that result is turned into an
     * IOException here. The uid and name stay the same; only the scope folder changes. The
     * destination folder is created first, because renameTo does not create parent folders.
     */
    public void move(String name, String uid, String scope, String destinationScope) throws IOException {
        long startTs = System.currentTimeMillis();
        try {
            File file = new File(getFilePath(name, uid, scope));

            File destinationFolder = new File(getFolderPath(uid, destinationScope));
            File destinationFile = new File(getFilePath(name, uid, destinationScope));

            if (!file.exists()) {
                throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
            }

            // Create folder structure
            if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
                throw new IOException("Unable to create object storage folder: " + destinationFolder.getAbsolutePath());
            }

            // Relocate file
            if (!file.renameTo(destinationFile)) {
                throw new IOException("Unable to move object " + (file.getAbsolutePath()) + " to " + destinationFile.getAbsolutePath());
            }
        } finally {
            logger.debug("Moving {}/{}/{} to {} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, name, destinationScope, System.currentTimeMillis() - startTs);
        }
    }

    /**
     * A missing file is an error, not a no-op. Callers that can tolerate absence check exists
     * first.
     */
    public void delete(String name, String uid, String scope) throws IOException {
        long startTs = System.currentTimeMillis();
        try {
            File file = new File(getFilePath(name, uid, scope));
            if (!file.exists()) {
                throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
            }

            // Delete file
            if (!file.delete()) {
                throw new IOException("Unable to delete object " +file.getAbsolutePath());
            }
        } finally {
            logger.debug("Deleting {}/{}/{} (executed in {}ms)", uid != null ? uid : CommonObjectsId, scope, name, System.currentTimeMillis() - startTs);
        }
    }

    /**
     * Only folders with the eight-character uid form and an init configuration file are
     * considered. A uid is kept when environment.equals matches its configuration's
     * environmentName. Read failures are logged as warnings and that uid is skipped.
     */
    public List<String> getUids(String environment) {
        File folder = new File(dataFolder);
        File[] files = folder.listFiles();
        List<String> uids = new LinkedList<>();
        if (files == null) {
            return uids;
        }
        for (File file : files) {
            String uid = file.getName();
            if (file.isDirectory() && uid.matches("^[A-Z0-9]{8}$") && exists(ConfigurationObject, uid, InitScope)) {
                try {
                    ConfigurationResponse configurationResponse = retrieve(ConfigurationObject, uid, InitScope, ConfigurationResponse.class);
                    if (environment.equals(configurationResponse.environmentName)) {
                        uids.add(uid);
                    }
                } catch (Exception e) {
                    logger.warn("Exception", e);
                }
            }
        }

        return uids;
    }

    /**
     * Moves the object into the archive scope under the same uid and name, with the same failure
     * rules as move.
     */
    public void archive(String name, String uid, String scope) throws IOException {
        move(name, uid, scope, ArchiveScope);
    }

    /**
     * The critical threshold is 10 × 1024 × 1024 = 10,485,760 bytes, computed in int well below
     * overflow.
     */
    public boolean isStorageFull() {
        File folder = new File(dataFolder);
        return folder.getUsableSpace() < 10 * 1024 * 1024;
    }

    /**
     * The warning threshold is ten times the critical one, so it is always true whenever
     * isStorageFull is true.
     */
    public boolean isStorageAlmostFull() {
        File folder = new File(dataFolder);
        return folder.getUsableSpace() < 100 * 1024 * 1024;
    }

    /**
     * A null or zero level counts as not low, so a device reporting no battery raises no alert.
     * Levels from 1 to 24 trigger the warning.
     */
    public boolean isBatteryAlmostEmpty() {
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        return batteryLevel != null && batteryLevel > 0 && batteryLevel < 25;
    }

    /**
     * Levels from 1 to 14 are critical. For example, a level of 12 sets both battery alerts, while
     * 20 sets only the warning.
     */
    public boolean isBatteryEmpty() {
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        return batteryLevel != null && batteryLevel > 0 && batteryLevel < 15;
    }

    /**
     * Complement of getFreeSpacePercentage: 20 GB usable of 80 GB gives 0.75.
     */
    public double getStorageUsedPercent() {
        File folder = new File(dataFolder);
        return 1.0 - ((double)folder.getUsableSpace() / (double)folder.getTotalSpace());
    }

    /**
     * A null uid maps to the shared common-objects folder, so uid-less objects never land inside a
     * uid folder.
     */
    private String getFolderPath(String uid, String scope) {
        return dataFolder + File.separator + (uid != null ? uid : CommonObjectsId) + File.separator + scope;
    }

    /**
     * Always appends ".json", so name is given without the extension; list strips it back off when
     * reporting names.
     */
    private String getFilePath(String name, String uid, String scope) {
        return dataFolder + File.separator + (uid != null ? uid : CommonObjectsId) + File.separator + scope + File.separator + name + ".json";
    }

    /**
     * Used heap is allocated minus free in the current heap, while total is the maximum heap, so
     * the free percent is measured against the maximum. For example, 128 MB used of 512 MB prints
     * 75.00. Doubles keep the MB and GB divisions from truncating, and 1024³ still fits in an int.
     */
    private void logMemoryStorageStats() {
        double used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        double total = Runtime.getRuntime().maxMemory();
        logger.debug("Memory: used {}MB, total {}MB, free {}%",
                String.format("%.2f", used / (1024 * 1024)),
                String.format("%.2f", total / (1024 * 1024)),
                String.format("%.2f", (1.0 - (used / total)) * 100));

        File folder = new File(context.dataFolder);
        used = folder.getTotalSpace() - folder.getUsableSpace();
        total = folder.getTotalSpace();
        logger.debug("Storage: used {}GB, total {}GB, free {}%",
                String.format("%.2f", used / (1024 * 1024 * 1024)),
                String.format("%.2f", total / (1024 * 1024 * 1024)),
                String.format("%.2f", (1.0 - (used / total)) * 100));

        Integer batteryLevel = context.deviceService.getBatteryLevel();
        if (batteryLevel != null) {
            logger.debug("Battery: {}%", batteryLevel);
        }
    }
}
