package rs.sydador.esir.middleware.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.ErrorResponse;
import rs.sydador.esir.middleware.model.pos.ErrorWithInvoiceResponse;

/**
 * Static helpers shared by the whole middleware: API errors, JSON, strings, bytes, files and dates.
 */
public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * HTTP status of every error raised through raiseApiErrorResponse; the application status code
     * travels in the JSON body.
     */
    private static final Response.Status API_ERROR_HTTP_STATUS = Response.Status.INTERNAL_SERVER_ERROR;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Shared mapper; ObjectMapper is thread safe once configured. Unknown properties are ignored so
     * stored or received JSON with extra fields still reads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A bean without serializable properties is written as "{}" instead of throwing.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * Body of an error that carries extra details (for example the SEF validation messages).
     */
    public static class ErrorWithDetailsResponse extends ErrorResponse {
        /**
         * The field is public, so Jackson writes it next to statusCode and message.
         */
        public String details;

        public ErrorWithDetailsResponse(int statusCode, String message, String details) {
            super(statusCode, message);
            this.details = details;
        }
    }

    // API errors ------------------------------------------------------------------------------------------------------

    /**
     * Always throws: Jersey answers the request with the JSON body {statusCode, message}.
     */
    public static void raiseApiErrorResponse(int statusCode, String message) {
        logger.warn("API error {}: {}", statusCode, message);
        // Every API error goes out as HTTP 500; clients must read statusCode from the body.
        throw new WebApplicationException(buildApiErrorResponse(new ErrorResponse(statusCode, message)));
    }

    /**
     * Always throws: Jersey answers the request with the JSON body {statusCode, message, details}.
     */
    public static void raiseApiErrorResponse(int statusCode, String message, String details) {
        logger.warn("API error {}: {} ({})", statusCode, message, details);
        throw new WebApplicationException(buildApiErrorResponse(new ErrorWithDetailsResponse(statusCode, message, details)));
    }

    /**
     * Always throws: the body also carries the invoice that was already fiscalized, so the client
     * does not lose it when only a later step (such as printing) failed.
     */
    public static void raiseApiErrorResponse(ErrorWithInvoiceResponse errorWithInvoiceResponse) {
        logger.warn("API error {}: {}", errorWithInvoiceResponse.statusCode, errorWithInvoiceResponse.message);
        throw new WebApplicationException(buildApiErrorResponse(errorWithInvoiceResponse));
    }

    private static Response buildApiErrorResponse(Object entity) {
        return Response.status(API_ERROR_HTTP_STATUS)
                .entity(entity)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    // JSON ------------------------------------------------------------------------------------------------------------

    /**
     * Null gives "null". A value Jackson cannot write throws an unchecked exception.
     */
    public static String toJson(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is an IOException, so UncheckedIOException can wrap it.
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] toJsonBytes(Object obj) {
        try {
            return objectMapper.writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns null for null input or text that does not parse as the given type; callers test the
     * result for null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            // A value of the wrong JSON type, such as a string where a number is expected, also
            // ends in null here, while unknown fields do not.
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            logger.warn("Unable to parse JSON as {}: {}", type.getSimpleName(), e.toString());
            return null;
        }
    }

    /**
     * Deep copy through JSON, so the copy shares no mutable state with the original. Fields that
     * JSON does not carry (ignored or write-only) are not copied.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj) {
        if (obj == null) {
            return null;
        }
        try {
            // Only the raw runtime class is known, so elements of a generic collection come back
            // as Jackson's default types (maps for objects), not their declared class.
            return objectMapper.readValue(objectMapper.writeValueAsBytes(obj), (Class<T>) obj.getClass());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Strings ---------------------------------------------------------------------------------------------------------

    /**
     * First non-null argument, or null when all are null.
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        // This handles an explicit null array, as in coalesce((Object[]) null).
        if (values == null) {
            return null;
        }
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String nullIfEmpty(String s) {
        return isNullOrEmpty(s) ? null : s;
    }

    /**
     * A null list gives an empty string.
     */
    public static String joinStrings(String separator, List<String> strings) {
        if (strings == null) {
            return "";
        }
        // String.join writes null entries as "null".
        return String.join(separator, strings);
    }

    /**
     * Splits a comma separated list such as "name, price,qty" into trimmed, non-empty entries. Null
     * stays null (callers read it as "all properties").
     */
    public static List<String> stringToList(String s) {
        if (s == null) {
            return null;
        }
        List<String> result = new LinkedList<>();
        // Example: " a, ,b," gives [a, b], and "" gives an empty list.
        for (String part : s.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text. Used for the API key, which settings keep only in
     * this form: the presented key is hashed the same way and compared.
     */
    public static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null string throws NullPointerException.
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            // The result is 64 hex characters. It is lower-cased because the helper writes upper
            // case; a changed case would no longer match the stored hashes.
            return byteArrayToHexString(digest, "").toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform
            throw new IllegalStateException(e);
        }
    }

    // Bytes -----------------------------------------------------------------------------------------------------------

    /**
     * Upper-case hex pairs separated by a space, e.g. "1B 40 0A".
     */
    public static String byteArrayToHexString(byte[] data) {
        return byteArrayToHexString(data, " ");
    }

    public static String byteArrayToHexString(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * (2 + separator.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Masking with 0xFF keeps negative bytes at two digits: (byte) -1 gives "FF".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Accepts upper or lower case and ignores whitespace, so "1B 40 0a" and "1b400A" give the same
     * bytes. An odd digit count or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String s) {
        // A null string throws NullPointerException.
        String hex = s.replaceAll("\\s+", "");
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + s);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex string: " + s);
            }
            // Example: "1B" gives hi 1 and lo 11, which makes 0x1B = 27.
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    public static String base64encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Whitespace (line breaks of wrapped Base64) is ignored; other invalid input throws
     * IllegalArgumentException.
     */
    public static byte[] base64decode(String s) {
        if (s == null) {
            return null;
        }
        // The basic decoder is used, so URL-safe input containing '-' or '_' throws.
        return Base64.getDecoder().decode(s.replaceAll("\\s+", ""));
    }

    // Files -----------------------------------------------------------------------------------------------------------

    /**
     * Creates the folder and its parents when missing.
     */
    public static void ensureFolder(String folder) throws IOException {
        File file = new File(folder);
        if (file.isDirectory()) {
            return;
        }
        // mkdirs() also returns false when another thread created the folder meanwhile, so the
        // second check avoids a false failure. An existing plain file at this path throws.
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("Unable to create folder " + file.getAbsolutePath());
        }
    }

    /**
     * Flushes the stream and forces its content to the storage device, so a power loss right
     * after a save does not leave an empty or partial file.
     */
    public static void syncToDisk(FileOutputStream fos) throws IOException {
        fos.flush();
        // flush() alone only hands the data to the operating system; sync() waits for the device.
        fos.getFD().sync();
    }

    public static List<String> readAllLines(String filename) throws IOException {
        // Bytes that are not valid UTF-8 throw MalformedInputException.
        return Files.readAllLines(new File(filename).toPath(), StandardCharsets.UTF_8);
    }

    public static byte[] readAllBytes(String filename) throws IOException {
        return Files.readAllBytes(new File(filename).toPath());
    }

    /**
     * Replaces the destination when it exists.
     */
    public static void copyFile(File source, File destination) throws IOException {
        // A missing source throws NoSuchFileException.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Entries of the folder, folders included; with recursive, the entries of every subfolder
     * follow their folder. A missing or unreadable folder gives an empty list.
     */
    public static List<File> getAllFiles(String folder, boolean recursive) {
        List<File> result = new LinkedList<>();
        addFiles(new File(folder), recursive, result);
        return result;
    }

    private static void addFiles(File folder, boolean recursive, List<File> result) {
        // listFiles() returns null when the path is not a folder or cannot be read.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // listFiles() has no defined order. Sorting by path makes the result repeatable, with case
        // handled as the platform compares file names.
        Arrays.sort(files);
        for (File file : files) {
            result.add(file);
            // Symbolic links to folders are not followed, so a link loop cannot recurse forever.
            if (recursive && file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                addFiles(file, true, result);
            }
        }
    }

    // Dates -----------------------------------------------------------------------------------------------------------

    /**
     * Calendar arithmetic in the default time zone, so adding a day across a daylight saving
     * change keeps the time of day.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date addHours(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // This counts elapsed hours, so 24 hours across a daylight saving change land an hour off
        // the clock time that addDays(date, 1) gives.
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    /**
     * Midnight (00:00:00.000) of the same day in the default time zone.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY is used rather than HOUR, which would leave an afternoon time at 12:00 noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Whole days between the two dates, whichever comes first.
     */
    public static long daysBetween(Date date1, Date date2) {
        // Integer division truncates: 47 elapsed hours count as 1 day. Across a daylight saving
        // change, two midnights can be 47 hours apart.
        return Math.abs(date2.getTime() - date1.getTime()) / MILLIS_PER_DAY;
    }

    // Misc ------------------------------------------------------------------------------------------------------------

    /**
     * Initializes each class, so its static block runs now: handlers register themselves with their
     * factories there, and a plain X.class reference does not run it.
     */
    public static void loadClasses(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            try {
                // Passing true runs the static initializer. The class's own loader is used so the
                // class found is the same one that was passed in.
                Class.forName(clazz.getName(), true, clazz.getClassLoader());
                logger.debug("Loaded class {}", clazz.getName());
            } catch (ClassNotFoundException | LinkageError e) {
                logger.error("Unable to load class {}: {}", clazz.getName(), e.toString());
            }
        }
    }

    /**
     * Opens the URL in the default browser: through java.awt.Desktop when the platform supports
     * it, otherwise through the operating system's opener. Failures are only logged.
     */
    public static void openBrowser(String url) {
        try {
            // On a headless system Desktop is unsupported, so the code falls through to the
            // operating system opener.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // A malformed URL throws URISyntaxException, which the catch below logs.
                Desktop.getDesktop().browse(new URI(url));
                return;
            }

            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String[] command;
            if (os.contains("win")) {
                command = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
            } else if (os.contains("mac")) {
                command = new String[]{"open", url};
            } else {
                command = new String[]{"xdg-open", url};
            }
            // The process is not waited for and its exit status is not checked.
            new ProcessBuilder(command).start();
        } catch (Exception e) {
            logger.warn("Unable to open browser for {}: {}", url, e.toString());
        }
    }
}
