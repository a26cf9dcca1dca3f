/*
 * Part of the stand-ins for the serial devices the middleware drives (display, scale, bill
 * validator, EFT POS; none is here): socat makes a pseudo-terminal pair, links one end under the
 * given /dev path, where jSerialComm lists it as a "PTY Device", and the device's program answers
 * on the other end. socat (Debian) must be installed.
 */
package standin.devices;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public abstract class SerialStandIn implements Closeable {
    private Process socat;
    private RandomAccessFile port;
    private volatile boolean closed;
    protected InputStream in;
    protected OutputStream out;

    /**
     * Links a new pseudo-terminal at link (e.g. /dev/ttyEsirScale) and serves its far end on a
     * daemon thread until close().
     */
    public SerialStandIn open(String link) throws IOException, InterruptedException {
        Path peer = Files.createTempDirectory("standin-device").resolve("peer");
        socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "pty,link=" + peer + ",raw,echo=0")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!Files.exists(peer) || !Files.exists(Path.of(link))) {
            if (!socat.isAlive() || System.currentTimeMillis() > deadline) {
                close();
                throw new IOException("socat did not link " + link);
            }
            Thread.sleep(20);
        }
        port = new RandomAccessFile(peer.toFile(), "rw");
        in = new FileInputStream(port.getFD());
        out = new FileOutputStream(port.getFD());
        Thread thread = new Thread(() -> {
            try {
                serve();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /**
     * Reads what the middleware writes and answers it, until the port closes.
     */
    protected abstract void serve() throws IOException;

    @Override
    public void close() throws IOException {
        closed = true;
        if (socat != null) {
            socat.destroy();
            try {
                socat.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (port != null) {
            port.close();
        }
    }

    /**
     * For the programs' main: hands each line typed on standard input to the device, until end of
     * input.
     */
    static void readCommands(SerialStandIn device, Consumer<String> command) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.isBlank()) {
                command.accept(line.trim());
            }
        }
        device.close();
    }
}
