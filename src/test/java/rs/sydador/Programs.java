package rs.sydador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * Starts one of the two programs in its own JVM, the way README's start command does, or in this
 * JVM, and reads its HTTP answers.
 */
public final class Programs {

    /**
     * No instances; every helper is static.
     */
    private Programs() {
    }

    /**
     * Stdout and stderr both go to the log file, which is replaced rather than appended to.
     */
    public static Process start(String mainClass, Map<String, String> properties, Path log) throws IOException {
        return builder(mainClass, properties, log).start();
    }

    /**
     * The command that start runs, for a start with its own environment; a property given here
     * wins over the headless default.
     */
    public static ProcessBuilder builder(String mainClass, Map<String, String> properties, Path log) {
        List<String> command = new ArrayList<>();
        // The child runs on the same Java installation as the tests, so it needs no java on the
        // PATH.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // This comes before the given properties, so a java.awt.headless among them is later on
        // the command line and takes effect instead.
        command.add("-Djava.awt.headless=true");
        properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        command.add("-cp");
        // The test JVM's classpath, so both the program's classes and the test classes resolve in
        // the child.
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        // Errors are merged into the output so the one log holds both, in order.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
    }

    /**
     * README's four folders of a program (prefix ESIR or LPFR) under one root.
     */
    public static Map<String, String> folders(String prefix, Path root) {
        // A HashMap rather than the immutable Map.of, because callers add to it. Prefix ESIR with
        // root /r gives ESIR_DATA=/r/data, ESIR_LOGS=/r/log and ESIR_TEMP=/r/temp.
        return new HashMap<>(Map.of(prefix + "_ROOT", root.toString(), prefix + "_DATA", root.resolve("data").toString(),
                prefix + "_LOGS", root.resolve("log").toString(), prefix + "_TEMP", root.resolve("temp").toString()));
    }

    /**
     * The properties with the stand-ins' CA in the given folder as the trust store, as README's
     * commands give it.
     */
    public static Map<String, String> trusting(Path standIn, Map<String, String> properties) {
        // Copied so the caller's map, which may be an immutable Map.of, stays as it was.
        Map<String, String> all = new HashMap<>(properties);
        all.put("javax.net.ssl.trustStore", standIn.resolve("ca").resolve("truststore.p12").toString());
        all.put("javax.net.ssl.trustStorePassword", "changeit");
        return all;
    }

    /**
     * A program's settings.json in its data folder, written before it starts.
     */
    public static void writeSettings(Path data, String json) throws IOException {
        // createDirectories makes the data folder if needed and returns it; an existing
        // settings.json is overwritten.
        Files.writeString(Files.createDirectories(data).resolve("settings.json"), json);
    }

    /**
     * Runs the program's main in this JVM, on a daemon thread, with the system properties set
     * first, the way its start command would give them (surefire forks one JVM per test class).
     */
    public static Thread startInProcess(Class<?> mainClass, Map<String, String> properties) {
        // System properties are JVM-wide and stay set after the program's thread ends. Headless is
        // set first so that a value among the given properties replaces it.
        System.setProperty("java.awt.headless", "true");
        properties.forEach(System::setProperty);
        Thread thread = new Thread(() -> {
            try {
                // The cast passes the empty array as main's single argument instead of spreading
                // it as varargs.
                mainClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (ReflectiveOperationException e) {
                // Nothing joins this thread, so a failure here shows up only as the program never
                // answering.
                throw new IllegalStateException(e);
            }
        }, "main " + mainClass.getSimpleName());
        // A daemon thread, so the running server does not keep the test JVM alive once the tests
        // end.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void stop(Process process) throws InterruptedException {
        // A graceful stop first; after 20 seconds the process is killed and waited for.
        process.destroy();
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * Sends a request with an optional JSON body and bearer token; the answer is read from the
     * connection returned.
     */
    public static HttpURLConnection send(String method, String url, String json, String token) throws IOException {
        // Opening does not connect. The request goes out on the first write or on getResponseCode,
        // so the caller can still set timeouts on a bodiless request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body stream is left open; getResponseCode completes the request.
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * The body of the answer, of an error too.
     */
    public static byte[] body(HttpURLConnection connection) throws IOException {
        // A status of 400 or above has its body on the error stream, where getInputStream would
        // throw. A null error stream means no body, which gives an empty array.
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return stream == null ? new byte[0] : stream.readAllBytes();
    }

    /**
     * One request; returns the status code and the body.
     */
    public static String[] call(String method, String url, String json, String token) throws IOException {
        HttpURLConnection connection = send(method, url, json, token);
        return new String[]{String.valueOf(connection.getResponseCode()), new String(body(connection), StandardCharsets.UTF_8)};
    }

    /**
     * POSTs a JSON body once; returns the status code and the body.
     */
    public static String[] post(String url, String json) throws IOException {
        return call("POST", url, json, null);
    }

    /**
     * A WebSocket client that puts each text message it receives in the queue.
     */
    public static WebSocket connect(String url, Queue<String> messages) throws Exception {
        // A new HttpClient for each socket.
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // A message split into parts (last false) is queued one entry per part.
                messages.add(data.toString());
                // Asks for the next message. Without this request, nothing arrives after the first
                // message.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * GETs the URL until it answers with the given status, for at most the given time; returns
     * the body of that answer. The process, if one is given, must stay alive meanwhile.
     */
    public static String awaitGet(String url, int status, long timeoutMillis, Process process) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        String last = "no answer";
        while (System.currentTimeMillis() < deadline) {
            // Fails at once with the exit code instead of waiting out the deadline.
            if (process != null && !process.isAlive()) {
                throw new AssertionError("program exited with " + process.exitValue() + " before " + url + " answered");
            }
            try {
                HttpURLConnection connection = send("GET", url, null, null);
                // A connect timeout of 1 s and a read timeout of 5 s keep one hung attempt from
                // using up the deadline. The last attempt can still end up to about 6 s past it.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                String body = new String(body(connection), StandardCharsets.UTF_8);
                if (code == status) {
                    return body;
                }
                // The last answer is kept only for the failure message.
                last = code + " " + body;
            } catch (IOException e) {
                last = e.toString();
            }
            // 250 ms between attempts.
            Thread.sleep(250);
        }
        throw new AssertionError(url + " did not answer " + status + ": " + last);
    }
}
