package rs.sydador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts one of the two programs in its own JVM, the way README's start command does, and reads
 * its HTTP answers.
 */
public final class Programs {

    private Programs() {
    }

    public static Process start(String mainClass, Map<String, String> properties, Path log) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.awt.headless=true");
        properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /**
     * Runs the program's main in this JVM, on a daemon thread, with the system properties set
     * first, the way its start command would give them (surefire forks one JVM per test class).
     */
    public static Thread startInProcess(Class<?> mainClass, Map<String, String> properties) {
        System.setProperty("java.awt.headless", "true");
        properties.forEach(System::setProperty);
        Thread thread = new Thread(() -> {
            try {
                mainClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, "main " + mainClass.getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void stop(Process process) throws InterruptedException {
        process.destroy();
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * POSTs a JSON body once; returns the status code and the body.
     */
    public static String[] post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        int code = connection.getResponseCode();
        InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[]{String.valueOf(code), stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8)};
    }

    /**
     * GETs the URL until it answers with the given status, for at most the given time; returns
     * the body of that answer. The process, if one is given, must stay alive meanwhile.
     */
    public static String awaitGet(String url, int status, long timeoutMillis, Process process) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        String last = "no answer";
        while (System.currentTimeMillis() < deadline) {
            if (process != null && !process.isAlive()) {
                throw new AssertionError("program exited with " + process.exitValue() + " before " + url + " answered");
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                if (code == status) {
                    return body;
                }
                last = code + " " + body;
            } catch (IOException e) {
                last = e.toString();
            }
            Thread.sleep(250);
        }
        throw new AssertionError(url + " did not answer " + status + ": " + last);
    }
}
