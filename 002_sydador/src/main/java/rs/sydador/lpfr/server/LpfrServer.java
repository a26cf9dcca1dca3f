/*
 * Starts the LPFR application from the command line. It resolves the root, data, logs and temp
 * folders, patches HttpURLConnection to accept PATCH, and preloads implementation classes. It then
 * builds one LPFR configured with fixed identity constants and values from build.properties. After
 * the first start it waits for LPFR to leave the Stopped state; if the state is Failed it shows an
 * error dialog and exits with -1. Otherwise it restarts LPFR after each join until the state is
 * Failed.
 */
package rs.sydador.lpfr.server;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.endpoint.internal.Admin;
import rs.sydador.lpfr.api.endpoint.internal.Certificate;
import rs.sydador.lpfr.api.endpoint.internal.Debug;
import rs.sydador.lpfr.api.endpoint.internal.Doc;
import rs.sydador.lpfr.api.endpoint.internal.Download;
import rs.sydador.lpfr.api.endpoint.internal.FileTransfer;
import rs.sydador.lpfr.api.endpoint.internal.Licence;
import rs.sydador.lpfr.api.endpoint.internal.Notification;
import rs.sydador.lpfr.api.endpoint.internal.Settings;
import rs.sydador.lpfr.api.endpoint.internal.Status;
import rs.sydador.lpfr.device.DevicePC;
import rs.sydador.lpfr.externalstorage.ExternalStorageGeneric;
import rs.sydador.lpfr.model.system.Theme;
import rs.sydador.lpfr.notification.NotificationGui;
import rs.sydador.lpfr.notification.NotificationNull;
import rs.sydador.lpfr.qrcode.QrCodeGeneric;
import rs.sydador.lpfr.security.provider.SslContextProviderDefault;
import rs.sydador.lpfr.security.provider.SslContextProviderGids;
import rs.sydador.lpfr.security.provider.SslContextProviderSunPkcs11;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.service.ThemeService;
import rs.sydador.lpfr.smartcard.SmartCardJava;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.LPFR;
import rs.sydador.lpfr.system.Utils;

public class LpfrServer {

    static {
        // The static block comes before the logger field, so LPFR_LOGS is set as a system property
        // before LoggerFactory is first called for this class.
        initLogging();
    }

    private static final Logger logger = LoggerFactory.getLogger(LpfrServer.class);

    public static final String AppId = "rs.sydador.lpfr.android";
    public static final String HardwareVersion = "1.0";
    public static final String SoftwareVersionCode = "0001";
    public static final String Make = "Sydador";
    public static final String SoftwareVersion = "1.1";
    public static final String MakeCode = "0Y";
    public static final String Model = "Sydador LPFR";

    /**
     * Created during class initialization. main must call init on it before start, because start
     * and join use the lpfr field that init assigns.
     */
    public final static LpfrServer lpfrServer = new LpfrServer();

    private LPFR lpfr;

    public static void main(String[] args) {
        // Configure lpfr folders
        String rootFolder = System.getProperty("LPFR_ROOT", System.getenv("LPFR_ROOT") == null ? "./" : System.getenv("LPFR_ROOT"));
        // Each folder comes from the system property first, then the environment variable, then a
        // relative default. For example, with LPFR_DATA set in neither place, dataFolder is
        // "./data". The resolved values are then written back as system properties.
        String dataFolder = System.getProperty("LPFR_DATA", System.getenv("LPFR_DATA") == null ? "./data" : System.getenv("LPFR_DATA"));
        String logsFolder = System.getProperty("LPFR_LOGS", System.getenv("LPFR_LOGS") == null ? "./log" : System.getenv("LPFR_LOGS"));
        String tempFolder = System.getProperty("LPFR_TEMP", System.getenv("LPFR_TEMP") == null ? "./temp" : System.getenv("LPFR_TEMP"));
        System.setProperty("LPFR_ROOT", rootFolder);
        System.setProperty("LPFR_DATA", dataFolder);
        System.setProperty("LPFR_LOGS", logsFolder);
        System.setProperty("LPFR_TEMP", tempFolder);

        // Allow PATCH method
        allowHttpPatchMethod();

        // Load classes
        loadClasses();

        // Run LPFR, restarting it until it fails
        lpfrServer.init(rootFolder, dataFolder, logsFolder, tempFolder, "LPFR", new String[] { dataFolder, logsFolder }, AppId);
        // By this point init has created the LPFR with backup name "LPFR" and the data and logs
        // folders as its backup folders.
        lpfrServer.start();
        // Only the first start is checked for a startup failure; later restarts are not.
        if (!waitLpfrInitialization()) {
            showStartupFailedDialog();
            System.exit(-1);
        }
        lpfrServer.join();
        // Checked after each join. Once a run ends in Failed, the loop stops and the process exits
        // with code 0.
        while (lpfrServer.getLpfr().getState() != LPFR.State.Failed) {
            lpfrServer.start();
            lpfrServer.join();
        }
        System.exit(0);
    }

    /**
     * Polls every 100 ms, with no time limit, while the state is Stopped. Returns true at the
     * first state that is neither Stopped nor Failed. Returns false when the state is Failed or
     * the sleep is interrupted.
     */
    private static boolean waitLpfrInitialization() {
        while (true) {
            LPFR.State state = lpfrServer.getLpfr().getState();
            if (state == LPFR.State.Failed) {
                logger.error("LPFR initialization failed");
                break;
            } else if (state != LPFR.State.Stopped) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException exeption) {
                break;
            }
        }
        return false;
    }

    private static void loadClasses() {
        // Classes are passed as class literals, so every class listed here must be present at
        // compile time.
        Utils.loadClasses(
                Admin.class,
                Certificate.class,
                Debug.class,
                Doc.class,
                Download.class,
                FileTransfer.class,
                Licence.class,
                Notification.class,
                Status.class,
                Settings.class,
                DevicePC.class,
                ExternalStorageGeneric.class,
                NotificationNull.class,
                NotificationGui.class,
                QrCodeGeneric.class,
                SslContextProviderDefault.class,
                SslContextProviderGids.class,
                SslContextProviderSunPkcs11.class,
                SmartCardJava.class
        );
    }

    /**
     * Uses reflection to clear the final modifier on HttpURLConnection's static methods array,
     * then replaces the array with a copy that also contains PATCH. The LinkedHashSet keeps the
     * existing order and avoids a second entry if PATCH is already there. Only
     * NoSuchFieldException and IllegalAccessException are caught and logged, and startup continues
     * either way.
     */
    private static void allowHttpPatchMethod() {
        // Allow PATCH method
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

            methodsField.set(null/* static field */, newMethods);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Applies the same property, environment, default rule as main, but only to the logs folder,
     * because it runs from the static initializer before main.
     */
    private static void initLogging() {
        String logsFolder = System.getProperty("LPFR_LOGS", System.getenv("LPFR_LOGS") == null ? "./log" : System.getenv("LPFR_LOGS"));
        System.setProperty("LPFR_LOGS", logsFolder);
    }

    /**
     * Does nothing in a headless environment. Otherwise shows the START_ERROR and ERROR texts from
     * the application resource bundle.
     */
    private static void showStartupFailedDialog() {
        if (!GraphicsEnvironment.isHeadless()) {
            ResourceBundle rb = lpfrServer.getLpfr().getContext().configService.getApplicationResourceBundle();
            JOptionPane.showMessageDialog(null, rb.getString("START_ERROR"), rb.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Must run before start(). It replaces the LPFR instance and fills the config service with the
     * constants above plus the build, branch and theme read from build.properties.
     */
    public void init(String rootFolder, String dataFolder, String logsFolder, String tempFolder, String backupName,
            String[] backupFolders, String appId) {
        lpfr = new LPFR(rootFolder, dataFolder, logsFolder, tempFolder, backupName, backupFolders);
        // Set configuration properties
        Context context = lpfr.getContext();
        ConfigService configService = context.configService;
        configService.setAppId(appId);
        configService.setHardwareVersion(HardwareVersion);
        configService.setSoftwareVersion(SoftwareVersion);
        configService.setSoftwareVersionCode(SoftwareVersionCode);
        configService.setBuild(getBuild());
        configService.setBranch(getBranch());
        configService.setMake(Make);
        configService.setMakeCode(MakeCode);
        configService.setModel(Model);

        ThemeService themeService = context.themeService;
        themeService.setTheme(getTheme());
    }

    public void start() {
        lpfr.start();
    }

    public void join() {
        lpfr.join();
    }

    public LPFR getLpfr() {
        return lpfr;
    }

    private int getBuild() {
        // build.properties is read through the system class loader. If the resource is missing,
        // props.load fails; that failure, or a non-numeric build value, makes the method return 1.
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
        // Returns null on any read failure, and also when the branch key is absent.
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);
            return props.getProperty("branch");
        } catch (Exception e) {
            return null;
        }
    }

    private Theme getTheme() {
        try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
            Properties props = new Properties();
            props.load(is);

            // Theme.valueOf throws for a missing or unknown theme name, so those cases return
            // null, as a missing file does; setTheme then receives null.
            return Theme.valueOf(props.getProperty("theme"));

        } catch (Exception e) {
            return null;
        }
    }
}
