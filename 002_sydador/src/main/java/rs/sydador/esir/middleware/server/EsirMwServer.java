/*
 * Starts the middleware as a desktop process. main resolves the root, data, log and temp folders,
 * publishes them as system properties and patches HttpURLConnection to accept PATCH. It then
 * builds the shared ESIRMW through init, starts it and polls its state. If startup ends Failed or
 * Stopped, main shows an error dialog where a display exists and exits with -1; otherwise it
 * blocks in join and exits with 0 when that returns. init also feeds the build number, branch and
 * theme, read from build.properties on the classpath, into the configuration and theme services.
 */
package rs.sydador.esir.middleware.server;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.bnv.BnvRs232;
import rs.sydador.esir.middleware.device.DevicePC;
import rs.sydador.esir.middleware.display.DisplayRs232;
import rs.sydador.esir.middleware.eftpos.EftPosRs232;
import rs.sydador.esir.middleware.model.system.Platform;
import rs.sydador.esir.middleware.model.system.Theme;
import rs.sydador.esir.middleware.notification.NotificationGui;
import rs.sydador.esir.middleware.notification.NotificationNull;
import rs.sydador.esir.middleware.printer.PrinterPC;
import rs.sydador.esir.middleware.scale.ScaleRs232;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.ThemeService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.ESIRMW;
import rs.sydador.esir.middleware.system.Utils;

public class EsirMwServer {

    static {
        // Static initializers run in textual order, so ESIR_LOGS is set as a system property
        // before the logger field below is created.
        initLogging();
    }

    private static final Logger logger = LoggerFactory.getLogger(EsirMwServer.class);

    public static final EsirMwServer esirMwServer = new EsirMwServer();

    public static void main(String[] args) throws NoSuchAlgorithmException {
        // Each folder comes first from the system property, then from the environment variable,
        // then from the relative default.
        String rootFolder = System.getProperty("ESIR_ROOT", (System.getenv("ESIR_ROOT") != null ? System.getenv("ESIR_ROOT") : "./"));
        String dataFolder = System.getProperty("ESIR_DATA", (System.getenv("ESIR_DATA") != null ? System.getenv("ESIR_DATA") : "./data"));
        String logsFolder = System.getProperty("ESIR_LOGS", (System.getenv("ESIR_LOGS") != null ? System.getenv("ESIR_LOGS") : "./log"));
        String tempFolder = System.getProperty("ESIR_TEMP", (System.getenv("ESIR_TEMP") != null ? System.getenv("ESIR_TEMP") : "./temp"));
        // Always under the data folder; for example "./data" gives "./data/db".
        String uiDbFolder = dataFolder + "/db";

        // Writes the resolved values back, so any later reader of these system properties sees the
        // same folders that ESIRMW receives.
        System.setProperty("ESIR_ROOT", rootFolder);
        System.setProperty("ESIR_DATA", dataFolder);
        System.setProperty("ESIR_LOGS", logsFolder);
        System.setProperty("ESIR_TEMP", tempFolder);

        allowHttpPatchMethod();
        // Passes the device, display, payment, notification, printer and scale implementations to
        // Utils.loadClasses before ESIRMW is built.
        loadClasses();

        esirMwServer.init(
                Platform.EsirPc,
                rootFolder,
                dataFolder,
                uiDbFolder,
                logsFolder,
                tempFolder,
                "ESIR Backup",
                new String[]{dataFolder, logsFolder});

        esirMwServer.start();

        // Blocks until ESIRMW reports Running, Failed or Stopped.
        if (!waitEsirInitialization()) {
            showStartupFailedDialog();
            System.exit(-1);
        }

        esirMwServer.join();
        System.exit(0);
    }

    /**
     * Polls the state every 100 ms with no time limit. It returns true only for Running, and false
     * on Failed, Stopped or an interrupt of the calling thread.
     */
    private static boolean waitEsirInitialization() {
        while (true) {
            ESIRMW.State state = esirMwServer.getEsirMw().getState();

            if (state == ESIRMW.State.Failed || state == ESIRMW.State.Stopped) {
                logger.error("ESIR initialization failed");
                return false;
            }

            if (state == ESIRMW.State.Running) {
                return true;
            }

            try {
                //noinspection BusyWait
                Thread.sleep(100);
            } catch (InterruptedException ignorable) {
                return false;
            }
        }
    }

    private static void loadClasses() {
        Utils.loadClasses(
                BnvRs232.class,
                DevicePC.class,
                DisplayRs232.class,
                EftPosRs232.class,
                NotificationGui.class,
                NotificationNull.class,
                PrinterPC.class,
                ScaleRs232.class);
    }

    /**
     * Replaces HttpURLConnection's static methods array with a copy that also holds PATCH, after
     * clearing the field's final modifier by reflection. The LinkedHashSet keeps the existing
     * order and adds nothing if PATCH is already present. A missing field or refused access is
     * only logged, and startup continues without PATCH.
     */
    private static void allowHttpPatchMethod() {
        try {
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);

            methodsField.setAccessible(true);
            String[] oldMethods = (String[]) methodsField.get(null);
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            methodsSet.add("PATCH");
            String[] newMethods = methodsSet.toArray(new String[0]);
            methodsField.set(null, newMethods);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.error("Exception", e);
        }
    }

    private static void initLogging() {
        String logsFolder = System.getProperty("ESIR_LOGS", (System.getenv("ESIR_LOGS") != null ? System.getenv("ESIR_LOGS") : "./log"));

        System.setProperty("ESIR_LOGS", logsFolder);
    }

    private static void showStartupFailedDialog() {
        // In a headless environment nothing is shown, and main goes straight on to exit.
        if (!GraphicsEnvironment.isHeadless()) {
            ResourceBundle rb = esirMwServer.getEsirMw().getContext().configService.getApplicationResourceBundle();
            JOptionPane.showMessageDialog(null, rb.getString("START_ERROR"), rb.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private ESIRMW esirMw;

    /**
     * Must run before start, join or getEsirMw, which all use the esirMw field set here.
     */
    public void init(
            Platform platform,
            String rootFolder,
            String dataFolder,
            String uiDbFolder,
            String logsFolder,
            String tempFolder,
            String backupName,
            String[] backupFolders
    ) {
        esirMw = new ESIRMW(
                platform,
                rootFolder,
                dataFolder,
                uiDbFolder,
                logsFolder,
                tempFolder,
                backupName,
                backupFolders);

        Context context = esirMw.getContext();

        ConfigService configService = context.configService;
        configService.setBuild(getBuild());
        configService.setBranch(getBranch());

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

    /**
     * A missing resource, a missing key or a non-integer value all fall back to build 1. A missing
     * resource yields a null stream, which makes Properties.load throw.
     */
    private int getBuild() {
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);
            String versionText = props.getProperty("build");

            return Integer.parseInt(versionText);
        } catch (Exception e) {
            return 1;
        }
    }

    private String getBranch() {
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);
            // Null when the key is absent or the file cannot be read.
            return props.getProperty("branch");
        } catch (Exception e) {
            return null;
        }
    }

    private Theme getTheme() {
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);
            String theme = props.getProperty("theme");

            // valueOf throws on a missing or unknown theme name, so each such case yields null.
            return Theme.valueOf(theme);
        } catch (Exception e) {
            return null;
        }
    }
}
