package rs.sydador.lpfr.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the LPFR services and endpoints.
 */
public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * With this setting an object with no serialisable properties becomes {} instead of raising an
     * exception. The mapper is shared by every caller.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final char[] HexDigits = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    /**
     * Loads and initialises the given classes, so their static blocks (factory registrations)
     * run before anything asks the factories for an instance.
     */
    public static void loadClasses(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            try {
                // Passing true forces the static initialisers to run. A class that fails is logged
                // and the remaining classes are still loaded.
                Class.forName(clazz.getName(), true, clazz.getClassLoader());
                logger.debug("Loaded class {}", clazz.getName());
            } catch (ClassNotFoundException | LinkageError e) {
                logger.error("Unable to load class {}: {}", clazz.getName(), e.toString());
            }
        }
    }

    // JSON

    /**
     * Serializes to JSON; on failure the error is logged and null is returned, so it is safe in log
     * statements.
     */
    public static String toJson(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            logger.error("Exception: {}", e.toString());
            return null;
        }
    }

    /**
     * Serializes to UTF-8 JSON bytes; unlike toJson a failure throws, so nothing partial is
     * stored.
     */
    public static byte[] toJsonBytes(Object obj) {
        try {
            return objectMapper.writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            // The message names the class, or says null when obj is null.
            throw new IllegalArgumentException("Unable to serialize " + (obj != null ? obj.getClass().getName() : null), e);
        }
    }

    // API errors

    /**
     * Throws a 400 Bad Request carrying the given object as JSON body; never returns normally.
     */
    public static void raiseApiErrorBadRequestResponse(Object entity) {
        raiseApiError(Response.Status.BAD_REQUEST, entity);
    }

    /**
     * Throws a 503 Service Unavailable carrying the given object as JSON body; never returns
     * normally.
     */
    public static void raiseApiErrorServiceUnavailableResponse(Object entity) {
        raiseApiError(Response.Status.SERVICE_UNAVAILABLE, entity);
    }

    private static void raiseApiError(Response.Status status, Object entity) {
        // The JAX-RS runtime sends this prepared response as it is, with the entity as the JSON
        // body.
        throw new WebApplicationException(Response.status(status).entity(entity).type(MediaType.APPLICATION_JSON).build());
    }

    // Strings

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when every character is printable ASCII (32 to 126). Null and the empty string count
     * as printable.
     */
    public static boolean isAsciiPrintable(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tab, newline and every non-ASCII character fail the test.
            if (c < 32 || c > 126) return false;
        }
        return true;
    }

    /**
     * Joins the strings with the separator; a null list gives an empty string.
     */
    public static String joinStrings(String separator, List<String> strings) {
        return strings == null ? "" : String.join(separator, strings);
    }

    // Bytes

    public static String base64encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64decode(String data) {
        // Invalid Base64 input throws IllegalArgumentException.
        return Base64.getDecoder().decode(data);
    }

    /**
     * Upper-case hex digits without separators; null gives null.
     */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) return null;
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Right-shifting a negative byte sign-extends it, and the mask keeps only the low 4
            // bits. For example, (byte) 0xA5 gives "A5".
            result[i * 2] = HexDigits[(data[i] >> 4) & 0x0f];
            result[i * 2 + 1] = HexDigits[data[i] & 0x0f];
        }
        return new String(result);
    }

    /**
     * Parses hex digits (either case, whitespace ignored); throws IllegalArgumentException on an
     * odd length or a non-hex character.
     */
    public static byte[] hexStringToByteArray(String s) {
        // Whitespace is removed before the length check, so "0a 1B" parses to {0x0A, 0x1B}. A null
        // argument throws NullPointerException.
        String hex = s.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string has an odd length");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex character in " + s);
            }
            // For example, high 0xA and low 0x5 give 0xA5, which is stored as the byte -91.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Reads a long at an absolute offset in the buffer's byte order (big-endian by default); the
     * buffer position is left unchanged.
     */
    public static long getLongFromByteBuffer(ByteBuffer bb, int offset) {
        return bb.getLong(offset);
    }

    /**
     * Reads an int at an absolute offset in the buffer's byte order (big-endian by default); the
     * buffer position is left unchanged.
     */
    public static int getIntFromByteBuffer(ByteBuffer bb, int offset) {
        return bb.getInt(offset);
    }

    /**
     * Copies length bytes from an absolute offset; the buffer position is left unchanged.
     */
    public static byte[] getBytesFromByteBuffer(ByteBuffer bb, int offset, int length) {
        byte[] result = new byte[length];
        // The duplicate shares the content but has its own position. An offset past the limit
        // throws IllegalArgumentException, and too few remaining bytes throw
        // BufferUnderflowException.
        ByteBuffer view = bb.duplicate();
        view.position(offset);
        view.get(result);
        return result;
    }

    /**
     * Reads a fixed-size text field, e.g. a zero-padded id; the NUL padding on either side is
     * dropped.
     */
    public static String getStringFromByteBuffer(ByteBuffer bb, int offset, int length) {
        byte[] bytes = getBytesFromByteBuffer(bb, offset, length);
        int start = 0;
        int end = bytes.length;
        while (start < end && bytes[start] == 0) start++;
        while (end > start && bytes[end - 1] == 0) end--;
        return new String(bytes, start, end - start, StandardCharsets.UTF_8);
    }

    // Dates

    /**
     * Whole seconds from the first date to the second, negative when the second is earlier.
     */
    public static long secondsBetween(Date from, Date to) {
        // Integer division truncates toward zero: 1999 ms gives 1 and -1999 ms gives -1.
        return (to.getTime() - from.getTime()) / 1000;
    }

    /**
     * Whole days (24 hour periods) from the first date to the second, negative when the second is
     * earlier.
     */
    public static long daysBetween(Date from, Date to) {
        // Counts 86,400,000 ms periods, not calendar days; for example, a 23-hour span gives 0.
        return (to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000);
    }

    // Files

    /**
     * Flushes the stream and forces its content to the storage device.
     */
    public static void syncToDisk(FileOutputStream fos) throws IOException {
        fos.flush();
        // flush() alone can leave the data in operating system buffers; sync() returns only once
        // it has been written to the device.
        fos.getFD().sync();
    }

    /**
     * Copies a file, replacing the destination if it exists.
     */
    public static void copyFile(File source, File destination) throws IOException {
        // COPY_ATTRIBUTES also carries over attributes such as the modification time.
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Creates the folder with its parents if it does not exist yet.
     */
    public static void ensureFolder(String path) throws IOException {
        File folder = new File(path);
        // The second isDirectory() accepts a folder that someone else created after the first
        // check. A regular file at this path makes the call throw.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Unable to create folder: " + folder.getAbsolutePath());
        }
    }

    // Desktop

    /**
     * Opens the URL in the default browser: through java.awt.Desktop where supported, otherwise
     * with the platform's opener command. Failures are only logged.
     */
    public static void openBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            // Fallback when the Desktop API is unavailable. The process is started without waiting
            // for it, and its exit code is never checked.
            String os = System.getProperty("os.name", "").toLowerCase();
            String[] command;
            if (os.contains("win")) {
                command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
            } else if (os.contains("mac")) {
                command = new String[] { "open", url };
            } else {
                command = new String[] { "xdg-open", url };
            }
            new ProcessBuilder(command).inheritIO().start();
        } catch (Exception e) {
            logger.error("Unable to open browser for {}: {}", url, e.toString());
        }
    }
}
