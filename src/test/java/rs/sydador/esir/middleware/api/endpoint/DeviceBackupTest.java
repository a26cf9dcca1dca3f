package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.sydador.esir.middleware.EsirMw;

/**
 * Local backups: to a file and as a download, restored from a file and from an upload.
 */
class DeviceBackupTest extends EsirMw {

    /**
     * Backups go in a folder outside the middleware's root.
     */
    @TempDir
    static Path backups;

    private static String article(String name, int id) throws Exception {
        return EsirMw.ok("POST", "/api/articles", "{\"name\":\"" + name + "\",\"articleId\":" + id + ",\"price\":100,\"taxGroups\":\"Ђ\"}").get("uuid").asText();
    }

    @Test
    void backupAndRestore() throws Exception {
        String kafa = article("Kafa", 1);
        String sok = article("Sok", 2);
        String file = backups.resolve("esir.dat").toString();
        // The answer echoes the path it wrote to.
        assertEquals(file, EsirMw.ok("POST", "/api/device/backup", "{\"filename\":\"" + file + "\"}").get("filename").asText());
        // The downloaded bytes are kept for the upload restore further down.
        EsirMw.Answer download = EsirMw.call("GET", "/api/device/backup", null);
        assertEquals(200, download.code);

        // Deleted only after both backups, so both still hold Kafa and Sok.
        EsirMw.ok("DELETE", "/api/articles/" + kafa, null);
        EsirMw.ok("POST", "/api/device/restore", "{\"filename\":\"" + file + "\"}");
        assertEquals("Kafa", EsirMw.ok("GET", "/api/articles/" + kafa, null).get("name").asText());

        EsirMw.ok("DELETE", "/api/articles/" + sok, null);
        // The upload holds the same data as the file, so Sok comes back.
        assertEquals(200, upload("/api/device/restore", download.body));
        assertEquals("Sok", EsirMw.ok("GET", "/api/articles/" + sok, null).get("name").asText());
        // The restore leaves settings.json in place.
        assertTrue(Files.exists(root.resolve("data").resolve("settings.json")));
    }

    /**
     * A backup over an existing file is refused unless asked to overwrite; a restore from a file
     * that does not exist is refused and changes nothing.
     */
    @Test
    void mistakesAreRefused() throws Exception {
        String kafa = article("Čaj", 3);
        String file = backups.resolve("twice.dat").toString();
        EsirMw.ok("POST", "/api/device/backup", "{\"filename\":\"" + file + "\"}");
        EsirMw.Answer again = EsirMw.call("POST", "/api/device/backup", "{\"filename\":\"" + file + "\"}");
        // A second backup to the same file answers 500 and says it already exists.
        assertEquals(500, again.code);
        assertTrue(again.text().contains("already exists"), again.text());
        EsirMw.ok("POST", "/api/device/backup", "{\"filename\":\"" + file + "\",\"overwrite\":true}");

        // A restore from a missing file answers 500. The check on the next line shows the data is
        // untouched.
        EsirMw.Answer missing = EsirMw.call("POST", "/api/device/restore", "{\"filename\":\"" + backups.resolve("none.dat") + "\"}");
        assertEquals(500, missing.code);
        assertTrue(missing.text().contains("does not exist"), missing.text());
        assertEquals("Čaj", EsirMw.ok("GET", "/api/articles/" + kafa, null).get("name").asText());
    }

    private static int upload(String path, byte[] data) throws Exception {
        // nanoTime makes it unlikely that the boundary appears inside the backup bytes.
        String boundary = "----esir" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(EsirMw.URL + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = connection.getOutputStream()) {
            // One part, named file. Multipart needs CRLF line ends, and the closing boundary ends
            // with "--".
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"esir.dat\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(data);
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The stream is closed, and reading the status sends the request.
        return connection.getResponseCode();
    }
}
