/*
 * Stand-in for TaxCore, the tax authority's server, and its VSDC (neither reachable here): one
 * HTTPS server on this machine, its certificate from the stand-in CA, asking for (not requiring)
 * a client certificate of that CA. Its state lives under <folder>/taxcore, the CA under
 * <folder>/ca. Start: java -cp target/esir-lpfr.jar standin.taxcore.TaxCoreServer [folder [port]]
 * (defaults: standin, 8443). A line typed in, "<medium folder> <UID>", exchanges a local audit's
 * medium for that UID (TaxCoreSdc.exchangeMedium).
 */
package standin.taxcore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpsServer;

import standin.StandInCa;
import standin.StandInHttps;

public final class TaxCoreServer {
    final Path folder;
    final StandInCa ca;
    final HttpsServer server;
    private TaxCoreSdc sdc;

    private TaxCoreServer(Path folder, StandInCa ca, HttpsServer server) {
        this.folder = folder;
        this.ca = ca;
        this.server = server;
    }

    /**
     * Starts the server on the port (0: any free one) with its state under folder/taxcore.
     */
    public static TaxCoreServer start(Path folder, int port) throws Exception {
        StandInCa ca = StandInCa.open(folder.resolve("ca"));
        Files.createDirectories(folder.resolve("taxcore"));
        HttpsServer server = StandInHttps.create(ca, "taxcore", port, true);
        TaxCoreServer taxCore = new TaxCoreServer(folder, ca, server);
        taxCore.sdc = new TaxCoreSdc(taxCore);
        Vsdc.register(taxCore);
        server.start();
        return taxCore;
    }

    /**
     * The base URL, https://localhost:<port>, with no trailing slash.
     */
    public String url() {
        // The address is always localhost on this machine, unlike TaxCore's own public address.
        return "https://localhost:" + server.getAddress().getPort();
    }

    /**
     * The routes of the secure elements' fiscal processors, e.g. to queue a command.
     */
    public TaxCoreSdc sdc() {
        return sdc;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TaxCoreServer taxCore = start(Path.of(args.length > 0 ? args[0] : "standin"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("TaxCore stand-in at " + taxCore.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            int space = line.trim().lastIndexOf(' ');
            if (space < 0) {
                System.out.println("Type a medium's folder and a UID");
                continue;
            }
            try {
                int written = taxCore.sdc.exchangeMedium(Path.of(line.trim().substring(0, space)), line.trim().substring(space + 1));
                System.out.println(written + " command(s) written to the medium");
            } catch (Exception e) {
                System.out.println("Medium not exchanged: " + e);
            }
        }
    }
}
