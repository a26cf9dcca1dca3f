/*
 * Starts the middleware as a standalone process. main resolves four working folders, publishes
 * them as system properties, hands the device, display, notification and printer classes to
 * Utils.loadClasses, then builds an ESIRMW and calls init, start and join in that order. init
 * writes the build number and theme read from build.properties on the classpath into the context's
 * services before start runs.
 */
package rs.sydador.esir.middleware.server;

import java.io.InputStream;
import java.util.Properties;

import rs.sydador.esir.middleware.device.DevicePC;
import rs.sydador.esir.middleware.display.DisplayNull;
import rs.sydador.esir.middleware.model.system.Theme;
import rs.sydador.esir.middleware.notification.NotificationGui;
import rs.sydador.esir.middleware.notification.NotificationNull;
import rs.sydador.esir.middleware.printer.PrinterJava;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.ThemeService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.ESIRMW;
import rs.sydador.esir.middleware.system.Utils;

public class EsirMwServer {
    private ESIRMW esirMw;

    public static void main(String[] args) {
        // Each folder comes first from a system property, then from the environment variable of
        // the same name, then from a relative default. For example, with no property and ESIR_DATA
        // unset, dataFolder is "./data".
        String rootFolder = System.getProperty("ESIR_ROOT", System.getenv("ESIR_ROOT") == null ? "./" : System.getenv("ESIR_ROOT"));
        String dataFolder = System.getProperty("ESIR_DATA", System.getenv("ESIR_DATA") == null ? "./data" : System.getenv("ESIR_DATA"));
        String logsFolder = System.getProperty("ESIR_LOGS", System.getenv("ESIR_LOGS") == null ? "./log" : System.getenv("ESIR_LOGS"));
        String tempFolder = System.getProperty("ESIR_TEMP", System.getenv("ESIR_TEMP") == null ? "./temp" : System.getenv("ESIR_TEMP"));

        // Writing the resolved values back means later code that reads these properties sees them,
        // even when they came from the environment or a default.
        System.setProperty("ESIR_ROOT", rootFolder);
        System.setProperty("ESIR_DATA", dataFolder);
        System.setProperty("ESIR_LOGS", logsFolder);
        System.setProperty("ESIR_TEMP", tempFolder);

        loadClasses();

        EsirMwServer esirMwServer = new EsirMwServer();
        esirMwServer.init(rootFolder, dataFolder, logsFolder, tempFolder);
        esirMwServer.start();
        esirMwServer.join();
    }

    public static void loadClasses() {
        Utils.loadClasses(DevicePC.class, DisplayNull.class, NotificationGui.class, NotificationNull.class, PrinterJava.class);
    }

    /**
     * Must run before start, since start and join call into the ESIRMW created here.
     */
    public void init(String rootFolder, String dataFolder, String logsFolder, String tempFolder) {
        esirMw = new ESIRMW(rootFolder, dataFolder, logsFolder, tempFolder);
        Context context = esirMw.getContext();
        ConfigService configService = context.configService;
        configService.setBuild(getBuild());
        ThemeService themeService = context.themeService;
        themeService.setTheme(getTheme());
    }

    public void start() {
        esirMw.start();
    }

    public void join() {
        esirMw.join();
    }

    public ESIRMW getEsirMw() {
        return esirMw;
    }

    private int getBuild() {
        // A missing resource, a missing build key or a non-numeric value all land in the catch,
        // and the build falls back to 1.
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);
            String versionText = props.getProperty("build");
            return Integer.parseInt(versionText);
        } catch (Exception e) {
            return 1;
        }
    }

    private Theme getTheme() {
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);
            // Theme.valueOf needs the exact constant name. A missing key or an unknown name
            // returns null, which init then passes to setTheme.
            return Theme.valueOf(props.getProperty("theme"));
        } catch (Exception e) {
            return null;
        }
    }
}
