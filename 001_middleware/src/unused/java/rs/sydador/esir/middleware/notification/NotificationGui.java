/*
 * Puts the application in the desktop system tray as the high-priority notification handler. The
 * static block registers the class only when a display and a tray are both available, so headless
 * runs fall back to lower-priority handlers. The constructor sets up the tray once: dialog labels,
 * shutdown hook, icon, status text and an exit menu item.
 */
package rs.sydador.esir.middleware.notification;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class NotificationGui extends NotificationHandler {
    private static final Logger logger = LoggerFactory.getLogger(NotificationGui.class);

    private final Context context;

    static {
        if (!GraphicsEnvironment.isHeadless() && SystemTray.get() != null) {
            NotificationFactory.register(NotificationGui.class, NotificationFactory.PRIORITY_HIGH);
        }
    }

    public NotificationGui(Context context) {
        this.context = context;

        initialize();
    }

    private void initialize() {
        // These UIManager keys are global, so every later Yes/No option pane in the JVM uses these
        // labels.
        UIManager.put("OptionPane.noButtonText", "Не");
        UIManager.put("OptionPane.yesButtonText", "Да");

        var systemTray = SystemTray.get();

        systemTray.installShutdownHook();

        // The leading slash resolves the icon from the classpath root, not this class's package.
        setIcon("/" + context.themeService.getIconFilename());

        systemTray.setStatus(context.themeService.getAppName());

        var menuItemExit = new MenuItem("Крај рада", e -> {
            // Only Yes shuts the tray down and exits with status 0, and any other answer keeps
            // running.
            int result = JOptionPane.showConfirmDialog(null, "Да ли сте сигурни да желите да зауставите " + context.themeService.getAppName() + " апликацију?", "Потврда", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                SystemTray.get().shutdown();
                System.exit(0);
            }
        });

        systemTray.getMenu().add(new JSeparator());
        systemTray.getMenu().add(menuItemExit);
    }

    private void setIcon(String filename) {
        try (InputStream istream = getClass().getResourceAsStream(filename)) {
            // A missing resource only logs a warning and leaves the tray image unchanged.
            if (istream == null) {
                logger.warn("Unable to open icon file {}", filename);
                return;
            }

            var systemTray = SystemTray.get();
            systemTray.setImage(istream);
        } catch (IOException e) {
            logger.warn("Unable to load icon {}", filename);
        }
    }
}
