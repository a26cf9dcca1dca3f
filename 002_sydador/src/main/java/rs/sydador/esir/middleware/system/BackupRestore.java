/*
 * Creates and restores encrypted backups of the configured folders under the platform root folder.
 * export walks the root and keeps the files that sit inside a backup folder. It streams them
 * through tar, gzip and AES into the caller's stream, hashes each file's bytes with SHA-256 and
 * appends that digest as the last entry. restore reverses the chain into a fresh temp folder and
 * verifies the digest. It then detects the archive's source platform layout, moves the current
 * device folders into the unpacked copy and renames the unpacked folders into this platform's
 * layout. Both methods hold the database lock with the database closed for the whole run, and
 * reopen it in finally blocks.
 */
package rs.sydador.esir.middleware.system;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.database.MigrationDb;
import rs.sydador.esir.middleware.model.system.Platform;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.DatabaseService;

@SuppressWarnings({"RedundantThrows", "MismatchedQueryAndUpdateOfCollection"})
public class BackupRestore {

    private static final Logger logger = LoggerFactory.getLogger(BackupRestore.class);

    // Services are read from the context once, in the constructor, so they must be set on the
    // context before this object is built.
    private final Context context;
    private final ConfigService configService;
    private final DatabaseService databaseService;
    private final MigrationDb migrationDb;

    // Logical folder kinds that link the differing per-platform layouts: a kind present on both
    // platforms becomes one folder move during restore.
    private enum Folder {LpfrData, EsirData, EsirUiData, Log, SharedPreferences}

    // The checksum entry is written after all file entries and is found on restore by this exact
    // name at the archive root; its own bytes are never hashed.
    private final static String CHECKSUM_FILENAME = "CHECKSUM.SYDADOR";

    // Source platform is detected by the path prefix of the archived database folder
    private final static Map<String, Platform> FINGERPRINTS = new HashMap<>();

    // Folder paths are relative to the platform root folder
    private final static Map<Platform, Map<Folder, String>> FOLDERS = new HashMap<>();

    // Subfolder, relative to a logical folder, whose current contents on this device replace the
    // archived copy during restore.
    private final static Map<Folder, String> PRESERVE_FOLDERS = new HashMap<>();

    static {
        // Keys are compared with "/" plus the archive entry name, e.g. entry
        // "files/esir/data/db/x" matches LpfrEsirAndroid; no key is a prefix of another, so at
        // most one matches any name.
        FINGERPRINTS.put("/files/data/db/", Platform.EsirAndroid);
        FINGERPRINTS.put("/data/db/", Platform.EsirPc);
        FINGERPRINTS.put("/files/esir/data/db/", Platform.LpfrEsirAndroid);
        FINGERPRINTS.put("/data/SydadorLpfrEsir/esir/db/", Platform.LpfrEsirPcWindows);
        FINGERPRINTS.put("/data/sydador-lpfr-esir/esir/db/", Platform.LpfrEsirPcLinux);

        // LinkedHashMap keeps insertion order, which fixes the order of the entries that
        // buildMapDstToSrcFolders returns and therefore the order of the mapFolder prefix checks.
        Map<Folder, String> esirAndroidFolders = new LinkedHashMap<>();
        esirAndroidFolders.put(Folder.EsirData, "files/data");
        esirAndroidFolders.put(Folder.EsirUiData, "databases");
        esirAndroidFolders.put(Folder.Log, "files/log");
        esirAndroidFolders.put(Folder.SharedPreferences, "shared_prefs");
        FOLDERS.put(Platform.EsirAndroid, esirAndroidFolders);

        Map<Folder, String> esirPcFolders = new LinkedHashMap<>();
        esirPcFolders.put(Folder.EsirData, "data");
        // On EsirPc the UI database folder lies inside the data folder, so both mapped folders
        // share the "data" prefix.
        esirPcFolders.put(Folder.EsirUiData, "data/db");
        esirPcFolders.put(Folder.Log, "log");
        FOLDERS.put(Platform.EsirPc, esirPcFolders);

        Map<Folder, String> lpfrEsirAndroidFolders = new LinkedHashMap<>();
        lpfrEsirAndroidFolders.put(Folder.LpfrData, "files/lpfr/data");
        lpfrEsirAndroidFolders.put(Folder.EsirData, "files/esir/data");
        lpfrEsirAndroidFolders.put(Folder.EsirUiData, "databases");
        lpfrEsirAndroidFolders.put(Folder.Log, "files/lpfr/log");
        lpfrEsirAndroidFolders.put(Folder.SharedPreferences, "shared_prefs");
        FOLDERS.put(Platform.LpfrEsirAndroid, lpfrEsirAndroidFolders);

        Map<Folder, String> lpfrEsirPcWindowsFolders = new LinkedHashMap<>();
        lpfrEsirPcWindowsFolders.put(Folder.LpfrData, "data/SydadorLpfrEsir/lpfr");
        lpfrEsirPcWindowsFolders.put(Folder.EsirData, "data/SydadorLpfrEsir/esir");
        lpfrEsirPcWindowsFolders.put(Folder.EsirUiData, "data/SydadorLpfrEsir/esirui/databases");
        lpfrEsirPcWindowsFolders.put(Folder.Log, "log/SydadorLpfrEsir");
        FOLDERS.put(Platform.LpfrEsirPcWindows, lpfrEsirPcWindowsFolders);

        Map<Folder, String> lpfrEsirLinuxPcFolders = new LinkedHashMap<>();
        lpfrEsirLinuxPcFolders.put(Folder.LpfrData, "data/sydador-lpfr-esir/lpfr");
        lpfrEsirLinuxPcFolders.put(Folder.EsirData, "data/sydador-lpfr-esir/esir");
        lpfrEsirLinuxPcFolders.put(Folder.EsirUiData, "data/sydador-lpfr-esir/esirui/databases");
        lpfrEsirLinuxPcFolders.put(Folder.Log, "log/sydador-lpfr-esir");
        FOLDERS.put(Platform.LpfrEsirPcLinux, lpfrEsirLinuxPcFolders);


        // E.g. on EsirAndroid the EsirData folder "files/data" gives the preserved path
        // "files/data/device".
        PRESERVE_FOLDERS.put(Folder.EsirData, "device");
        PRESERVE_FOLDERS.put(Folder.LpfrData, "common-objects/device");



    }


    public BackupRestore(Context context) {
        this.context = context;
        this.configService = context.configService;
        this.databaseService = context.databaseService;
        this.migrationDb = context.migrationDb;
    }



    // Writes the whole archive to os; closing the cipher stream at the end of the
    // try-with-resources flushes the final padded block and also closes os.
    public void export(OutputStream os) throws Exception {
        long ts = System.currentTimeMillis();

        // Locking and then closing the database keeps its files unchanged while they are copied;
        // the finally block reopens and unlocks even when the backup fails.
        databaseService.lock();
        databaseService.close();

        try {
            // Canonical form is needed for the prefix test below; files whose absolute path does
            // not start with it are logged and skipped.
            String rootFolder = new File(context.rootFolder).getCanonicalPath(); // canonical path to root folder
            logger.info("Backing up root folder {}, folders {}", rootFolder, Utils.toJson(context.backupFolders));

            Cipher cipher = buildAesCipher(Cipher.ENCRYPT_MODE);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            List<File> files = Utils.getAllFiles(rootFolder, true);
            // Sorting by bare file name fixes the order in which bytes are hashed; restore hashes
            // entries in archive order, so both sides see the same byte sequence.
            files.sort(Comparator.comparing(File::getName));

            long totalSize = 0;
            long archivedSize = 0;
            byte[] buf = new byte[65536];

            // Only regular files count toward the progress total.
            for (File file : files) {
                if (file.isFile()) {
                    totalSize += file.length();
                }
            }

            logger.info("Total {} files ({} bytes) to backup", files.size(), totalSize);

            try (CipherOutputStream cipherOut = new CipherOutputStream(os, cipher);
                 GzipCompressorOutputStream gzipOut = new GzipCompressorOutputStream(cipherOut);
                 TarArchiveOutputStream tarOut = new TarArchiveOutputStream(gzipOut)) {

                tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

                for (File file : files) {
                    // Progress is updated before the filters, so skipped files still advance it;
                    // e.g. 30 of 120 bytes reports 25.
                    archivedSize += file.length();
                    // Guard against division by zero when the root holds no file bytes.
                    if (totalSize > 0) {
                        progress((int)((archivedSize * 100) / totalSize));
                    }

                    if (!file.isFile()) {
                        continue;
                    }

                    String fileName = file.getAbsolutePath();

                    if (!fileName.startsWith(rootFolder)) {
                        logger.warn("Unexpected file name: {}", fileName);
                        continue;
                    }

                    if(fileName.endsWith(".tmp")) {
                        continue;
                    }

                    boolean found = false;
                    // The entry name keeps a leading separator, e.g. root "/r" and file
                    // "/r/data/db/a" give "/data/db/a".
                    fileName = fileName.substring(rootFolder.length());

                    for (String folder : context.backupFolders) {
                        // Separators on both sides match only whole top-level folders: folder
                        // "data" matches "/data/x" but not "/database/x".
                        if (fileName.startsWith(File.separator + folder + File.separator)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        logger.info("Adding: {} ({} bytes)", fileName, file.length());

                        // The length is captured once so that the bytes written agree with the
                        // size the tar header takes from the file.
                        long fileLength = file.length();
                        tarOut.putArchiveEntry(new TarArchiveEntry(file, fileName));

                        try (FileInputStream is = new FileInputStream(file)) {
                            for (long size = 0; size < fileLength;) {
                                int len = is.read(buf);
                                if (len == -1) {
                                    break;
                                }
                                // A file that grew is cut at its recorded length, e.g. length
                                // 100000 after 65536 bytes with a full 65536-byte read trims len
                                // to 34464.
                                if (size + len > fileLength) {
                                    len = (int)(fileLength - size);
                                    logger.warn("File {} changed during backup, archiving only {} bytes", fileName, file.length());
                                }
                                tarOut.write(buf, 0, len);
                                // The digest covers only file contents, concatenated in archive
                                // order, not names or headers.
                                digest.update(buf, 0, len);
                                size += len;
                            }
                        }

                        tarOut.closeArchiveEntry();
                    }
                }

                // Write file checksum as last item

                byte[] digestBytes = digest.digest();
                // The entry has an explicit size because it is built from a name only; SHA-256
                // gives 32 bytes.
                TarArchiveEntry f = new TarArchiveEntry(CHECKSUM_FILENAME);
                f.setSize(digestBytes.length);
                tarOut.putArchiveEntry(f);
                tarOut.write(digestBytes);
                tarOut.closeArchiveEntry();
            }

            logger.info("Backup completed");

        } catch (Exception e) {
            logger.error("Exception", e);
            // Rethrown after logging so the caller sees the failure.
            throw e;
        } finally {
            databaseService.open();
            databaseService.unlock();

            logger.info("Backup finished in {} seconds", (System.currentTimeMillis() - ts) / 1000);
        }
    }

    // totalSize is the length of the encrypted input and is used only to compute progress
    // percentages.
    public void restore(InputStream is, long totalSize) throws Exception {
        databaseService.lock();
        databaseService.close();

        try {
            Platform srcPlatform = null; // Source platform
            // A random UUID gives each restore its own unpack folder, which the finally block
            // below deletes.
            String restoreFolderPath = context.tempFolder + "/restore-" + UUID.randomUUID(); // folder within temp folder where we unpack archive contents

            Utils.ensureFolder(restoreFolderPath);
            String restoreFolderCanonicalPath = new File(restoreFolderPath).getCanonicalPath();

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] checksum = null;

            // The position stream wraps the raw input, so it counts encrypted bytes consumed, the
            // same unit as totalSize.
            try (PositionInputStream positionIn = new PositionInputStream(is);
                 CipherInputStream cipherIn = new CipherInputStream(positionIn, buildAesCipher(Cipher.DECRYPT_MODE));
                 GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(cipherIn);
                 TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {

                ArchiveEntry tarEntry;

                while ((tarEntry = tarIn.getNextEntry()) != null) {
                    // E.g. 5 MB consumed of a 20 MB input reports 25.
                    progress((int)((positionIn.getPosition() *100) / totalSize));

                    String folderName = "/" + tarEntry.getName();
                    File dstFile = new File(restoreFolderPath + folderName);
                    String dstCanonicalPath = dstFile.getCanonicalPath();
                    // Entries that resolve outside the restore folder, such as names containing
                    // "..", abort the restore before anything is written for them.
                    if (!dstCanonicalPath.equals(restoreFolderCanonicalPath)
                            && !dstCanonicalPath.startsWith(restoreFolderCanonicalPath + File.separator)) {
                        throw new IOException("Invalid archive entry " + tarEntry.getName());
                    }
                    String folder = dstFile.getParent();
                    if(folder != null) {
                        Utils.ensureFolder(folder);
                    }

                    // Detection stops at the first entry whose name matches a fingerprint; later
                    // entries are not checked.
                    if (srcPlatform == null) {
                        for (Map.Entry<String, Platform> entry : FINGERPRINTS.entrySet()) {
                            if (folderName.startsWith(entry.getKey())) {
                                srcPlatform = entry.getValue();
                                logger.debug("Detected source platform: {}", srcPlatform);
                            }
                        }
                    }

                    if(tarEntry.isDirectory()) {
                        logger.info("Creating folder: {}", dstFile.getPath());
                        if(!dstFile.mkdirs()) {
                            throw new IOException("Unable to create folder " + dstFile.getPath());
                        }
                    } else {
                        // The checksum is read into memory only and is not written to disk or
                        // hashed.
                        if(tarEntry.getName().equals(CHECKSUM_FILENAME)) {
                            checksum = new byte[digest.getDigestLength()];

                            // A single read must return all 32 bytes, otherwise the archive is
                            // rejected.
                            if(tarIn.read(checksum) != checksum.length) {
                                throw new IOException("Error reading checksum file");
                            }

                        } else {
                            logger.info("Creating file: {}", dstFile.getPath());
                            // createNewFile returns false when the file exists, so a repeated
                            // entry name aborts the restore.
                            if(!dstFile.createNewFile()) {
                                throw new IOException("Unable to create file " + dstFile.getPath());
                            }

                            try(BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dstFile))) {
                                byte[] buf = new byte[4096];
                                int len;

                                // read returns -1 at the end of the current entry, not of the
                                // whole archive.
                                while ((len = tarIn.read(buf)) != -1) {
                                    os.write(buf, 0, len);
                                    digest.update(buf, 0, len);
                                }
                            }
                        }
                    }
                }

                byte[] digestBytes = digest.digest();

                // Everything so far was unpacked only into the temp folder, so a missing or wrong
                // checksum leaves the live root folder as it was.
                if(checksum == null) {
                    throw new IOException("Invalid archive, missing checksum");
                }

                if(!Arrays.equals(digestBytes, checksum)) {
                    throw new IOException("Invalid archive checksum");
                }

                logger.info("Archive integrity verified");

                // Stays empty when the source platform was not detected or either platform has no
                // layout.
                Map<String, String> mapDstToSrc = buildMapDstToSrcFolders(srcPlatform, context.platform); // dst -> src folders
                Map<Folder, String> dstFolders = FOLDERS.get(context.platform);


                if(dstFolders != null) {
                    // Perform some folders preservation
                    for(Map.Entry<Folder, String> entry : PRESERVE_FOLDERS.entrySet()) {
                        String folderPrefix = dstFolders.get(entry.getKey()); // target folder prefix

                        if(folderPrefix != null) {
                            // E.g. restoring an EsirPc archive on EsirAndroid: src is
                            // root/files/data/device and mapFolder turns "files/data/device" into
                            // "data/device" inside the restore folder.
                            String src = context.rootFolder + "/" + folderPrefix + "/" + entry.getValue(); // absolute source folder path;
                            String dst = restoreFolderPath + "/" + mapFolder(mapDstToSrc, folderPrefix + "/" + entry.getValue());

                            logger.info("Preserving {} to {}", src, dst);

                            // The archived copy is removed first so that the rename has an absent
                            // target.
                            deleteRecursive(dst);
                            Utils.ensureFolder(new File(dst).getParent());

                            // A failed rename is accepted only when the device folder does not
                            // exist, meaning there is nothing to preserve.
                            if (!new File(src).renameTo(new File(dst)) && new File(src).exists()) {
                                throw new IOException("Error moving folder " + src);
                            }
                        }
                    }
                }

                // Clear folders to be restored and move from temp to target folder
                
                for(String folder : context.backupFolders) {
                    // Live folders are deleted before the moves because a rename into an existing
                    // folder fails.
                    deleteRecursive(context.rootFolder + "/" + folder);
                }

                for(Map.Entry<String, String> entry : mapDstToSrc.entrySet()) {
                    String src = restoreFolderPath + "/" + entry.getValue();
                    String dst = context.rootFolder + "/" + entry.getKey();

                    logger.info("Moving {} to {}", src, dst);

                    Utils.ensureFolder(new File(dst).getParent());

                    // A failed move is only logged; the leftover temp copy is removed in the
                    // finally below.
                    if (!new File(src).renameTo(new File(dst))) {
                        logger.warn("Error moving folder");
                    }

                }

            } finally {
                // Runs on success and on failure, removing the unpacked data and anything not
                // moved.
                deleteRecursive(restoreFolderPath);
            }

            logger.info("Restore completed");

        } finally {
            // The database is reopened and migrated before it is unlocked, and settings are
            // reloaded from the restored data last.
            databaseService.open();
            migrationDb.executeMigrations();
            databaseService.unlock();
            configService.loadSettings();
        }
    }

    /**
     * Callback function with current progress, in percent.
     * @param progress Value between 0 and 100
     */
    protected void progress(int progress) {

    }

    // Depth-first: children are deleted before their folder because a non-empty folder cannot be
    // deleted; a missing path only logs a warning.
    private void deleteRecursive(File f) {
        if(f.isDirectory()) {
            File[] files = f.listFiles();
            // listFiles returns null on an I/O error, which is treated as an empty folder.
            if(files != null) {
                for(File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        logger.debug("Removing {}", f.getPath());
        if(!f.delete())
            logger.warn("Error deleting " + f.getPath());
    }

    private void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    // Both modes use the key from the config service and the same IV bytes, so an archive written
    // by export decrypts in restore wherever that key is configured.
    private Cipher buildAesCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        byte[] iv = new byte[]{(byte) 65, (byte) 240, (byte) 129, (byte) 122, (byte) 204, (byte) 163, (byte) 73, (byte) 241, (byte) 198, (byte) 233, (byte) 131, (byte) 152, (byte) 60, (byte) 77, (byte) 48, (byte) 143};
        Cipher cipherAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAes.init(mode, configService.getAesKey(), new IvParameterSpec(iv));
        return cipherAes;
    }

    // Counts the bytes that pass through, so that restore can report progress against the input
    // length.
    public static class PositionInputStream extends FilterInputStream {

        private long pos = 0;
        private long mark = 0;

        protected PositionInputStream(InputStream in) {
            super(in);
        }

        public synchronized long getPosition() {
            return pos;
        }

        @Override
        public synchronized int read() throws IOException {
            int b = super.read();
            // The end-of-stream marker -1 is not counted.
            if (b >= 0) {
                pos += 1;
            }
            return b;
        }

        @Override
        public synchronized int read(@NotNull byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                pos += n;
            }
            return n;
        }

        @Override
        public synchronized long skip(long skip) throws IOException {
            // Only the bytes the wrapped stream actually skipped are added.
            long n = super.skip(skip);
            if (n > 0) {
                pos += n;
            }
            return n;
        }

        @Override
        public synchronized void mark(int readlimit) {
            super.mark(readlimit);
            // Stores the current count so that reset can rewind it together with the wrapped
            // stream.
            mark = pos;
        }

        @Override
        public synchronized void reset() throws IOException {
            // Checked before delegating so that an unsupported reset fails without changing the
            // count.
            if (!markSupported()) {
                throw new IOException("Mark not supported.");
            }

            super.reset();
            pos = mark;
        }
    }


    // Replaces the first matching destination prefix, in map order, with its source prefix, e.g.
    // "files/data/device" with key "files/data" and value "data" gives "data/device". The test is
    // a plain string prefix with no separator boundary.
    private String mapFolder(Map<String, String> mapFolders, String dstFolderPath) {
        for(Map.Entry<String, String> entry : mapFolders.entrySet()) {
            if(dstFolderPath.startsWith(entry.getKey())) {
                return entry.getValue() + dstFolderPath.substring(entry.getKey().length());
            }
        }

        return dstFolderPath; // unknown path, kept as is
    }

    /**
     * Build map of {destination folder path, source folder path}.
     * @param srcPlatform SRC platform
     * @param dstPlatform DST platform
     * @return Map of {destination folder path, source folder path} pairs.
     */
    private Map<String, String> buildMapDstToSrcFolders(Platform srcPlatform, Platform dstPlatform) {
        logger.debug("Mapping paths from {} to {} platform", srcPlatform, dstPlatform);
        Map<String, String> mapFolders = new LinkedHashMap<>();

        // An empty map makes restore move no folders.
        if(srcPlatform == null || dstPlatform == null) {
            return mapFolders;
        }

        Map<Folder, String> srcFolders = FOLDERS.get(srcPlatform);
        Map<Folder, String> dstFolders = FOLDERS.get(dstPlatform);

        if(srcFolders == null || dstFolders == null) {
            return mapFolders;
        }

        // Iterates in destination layout order; folder kinds the source platform lacks are
        // skipped, e.g. LpfrEsirAndroid to EsirPc gives "data" to "files/esir/data", "data/db" to
        // "databases" and "log" to "files/lpfr/log".
        for(Map.Entry<Folder, String> entry : dstFolders.entrySet()){
            String srcFolderPrefix = srcFolders.get(entry.getKey());
            if(srcFolderPrefix != null) {
                mapFolders.put(entry.getValue(), srcFolderPrefix);
            }
        }

        return mapFolders;
    }

}
