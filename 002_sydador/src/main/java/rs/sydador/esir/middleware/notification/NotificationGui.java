/*
 * Shows the application in the desktop system tray with a status text, an icon, a documentation
 * item and an exit item. Its static block registers it with the factory at high priority only when
 * a display is present and a tray can be obtained. The constructor builds the tray menu with fixed
 * default labels. start and localeChanged later replace those labels and the dialog button texts
 * from the current resource bundle.
 */
package rs.sydador.esir.middleware.notification;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class NotificationGui extends NotificationHandler {
    private static final Logger logger = LoggerFactory.getLogger(NotificationGui.class);

    private final Context context;

    private MenuItem menuItemUserDoc;
    private MenuItem menuItemExit;

    static {
        if (!GraphicsEnvironment.isHeadless() && SystemTray.get() != null) {
            NotificationFactory.register(NotificationGui.class, NotificationFactory.PRIORITY_HIGH);
        }
    }

    public NotificationGui(Context context) {
        this.context = context;
        initialize();
    }

    public void start() {
        update();
    }

    @Override
    public void localeChanged() {
        update();
    }

    /**
     * Needs the menu items created by initialize, which the constructor runs first. The UIManager
     * keys are global, so every later JOptionPane uses these button texts.
     */
    private void update() {
        ResourceBundle rb = context.configService.getApplicationResourceBundle();

        UIManager.put("OptionPane.noButtonText", rb.getString("NO"));
        UIManager.put("OptionPane.yesButtonText", rb.getString("YES"));
        UIManager.put("OptionPane.okButtonText", rb.getString("OK"));

        SystemTray.get().setStatus(context.themeService.getAppName());

        menuItemUserDoc.setText(rb.getString("DOCUMENTATION"));
        menuItemExit.setText(rb.getString("EXIT"));
    }

    private void initialize() {
        // default locale
        UIManager.put("OptionPane.noButtonText", "Ne");
        UIManager.put("OptionPane.yesButtonText", "Da");
        UIManager.put("OptionPane.okButtonText", "U redu");

        final SystemTray systemTray = SystemTray.get();
        // Lets the tray library shut the tray down when the JVM exits.
        systemTray.installShutdownHook();

        setIcon("/" + context.themeService.getIconFilename());

        systemTray.setStatus(context.themeService.getAppName());
        menuItemUserDoc = new MenuItem("Uputstvo", e -> {
            // The port is read from the configured web server address, and the page is always
            // opened on the loopback address.
            int port = URI.create(context.configService.settings.webserverAddress).getPort();
            Utils.openBrowser("http://127.0.0.1:" + port + "/doc/user/index.html");
        });
        systemTray.getMenu().add(menuItemUserDoc);

        menuItemExit = new MenuItem("Крај рада", e -> {
            ResourceBundle rb = context.configService.getApplicationResourceBundle();
            int result = JOptionPane.showConfirmDialog(null,
                    String.format(rb.getString("EXIT_CONFIRMATION"), context.themeService.getAppName()),
                    rb.getString("CONFIRMATION"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Only an explicit yes ends the process. Closing the dialog or choosing no leaves the
            // application running. The tray is shut down before System.exit.
            if (result == JOptionPane.YES_OPTION) {
                SystemTray.get().shutdown();
                System.exit(0);
            }
        });

        systemTray.getMenu().add(new JSeparator());
        systemTray.getMenu().add(menuItemExit);
    }

    private void setIcon(String filename) {
        // The leading slash makes the path resolve from the classpath root. A missing resource or
        // a read failure is logged, and the tray gets no icon from this call.
        try (final InputStream is = getClass().getResourceAsStream(filename)) {
            if (is == null) {
                logger.warn("Unable to open icon file {}", filename);
                return;
            }
            SystemTray.get().setImage(is);

        } catch (IOException e1) {
            logger.warn("Unable to load icon {}", filename);
        }
    }


}
