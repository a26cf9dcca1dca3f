package rs.sydador.esir.middleware.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;
import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.system.Context;

/**
 * The tray icon on a desktop (the X display and tray host that .ci/run starts): the theme's
 * icon, the application name, the menu in the application language, and Exit asking first.
 */
class NotificationGuiTest {

    @TempDir
    static Path root;
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        // Without an X display, every test in the class is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display with a tray host (.ci/run starts them)");
        // The tray needs AWT out of headless mode.
        context = EsirMw.start(root, Map.of("java.awt.headless", "false"));
    }

    private static List<MenuItem> items() {
        return SystemTray.get().getMenu().getEntries().stream()
                .filter(MenuItem.class::isInstance).map(MenuItem.class::cast).collect(Collectors.toList());
    }

    private static List<String> texts() {
        return items().stream().map(MenuItem::getText).collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms, at most 100 times (10 s), and returns the last value seen, so a failed
     * assertEquals shows it.
     */
    private static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
        T last = value.get();
        for (int i = 0; i < 100 && !expected.equals(last); i++) {
            Thread.sleep(100);
            last = value.get();
        }
        return last;
    }

    @Test
    void trayShowsThemeAndMenuInApplicationLanguage() throws Exception {
        assertFalse(GraphicsEnvironment.isHeadless());
        assertInstanceOf(NotificationGui.class, context.notificationService.getNotificationHandler());
        assertEquals(context.themeService.getAppName(), SystemTray.get().getStatus());
        // At start the menu is in Cyrillic; the language switch below turns it to Latin script.
        assertEquals(List.of("Упутство", "Крај рада"), texts());

        Color themeColor = dominantColor(ImageIO.read(NotificationGui.class.getResource("/" + context.themeService.getIconFilename())));
        // At least 20 screen pixels close to the icon's main colour count as the icon being drawn.
        assertTrue(await(() -> pixelsOnScreen(themeColor) >= 20, true), "the theme's icon is drawn in the tray");

        EsirMw.ok("POST", "/api/settings", "{\"applicationLanguage\":\"sr-Latn-RS\"}");
        assertEquals(List.of("Uputstvo", "Kraj rada"), await(NotificationGuiTest::texts, List.of("Uputstvo", "Kraj rada")));
        // The tray status keeps the application name after the switch.
        assertEquals(context.themeService.getAppName(), await(() -> SystemTray.get().getStatus(), context.themeService.getAppName()));
    }

    /**
     * Exit asks for confirmation with the application's name; answered No, the middleware runs
     * on.
     */
    @Test
    void exitAsksFirst() throws Exception {
        // The last menu entry is Exit in either script.
        MenuItem exit = items().get(items().size() - 1);
        // The click runs on its own thread because the confirmation dialog blocks the callback
        // until it is answered.
        Thread click = new Thread(() -> exit.getCallback().actionPerformed(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, "")));
        click.start();

        JOptionPane pane = null;
        // Waits up to 10 s for the dialog to show.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    pane = find(window, JOptionPane.class);
                }
            }
        }
        assertTrue(pane != null, "a confirmation dialog");
        assertTrue(pane.getMessage().toString().contains(context.themeService.getAppName()), pane.getMessage().toString());
        // The No button is found by the look and feel's own label, not by a fixed text.
        JButton no = find(pane, JButton.class, UIManager.getString("OptionPane.noButtonText"));
        // The button is clicked on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeAndWait(no::doClick);
        click.join(10_000);

        // The callback must have returned within 10 s of the answer.
        assertFalse(click.isAlive());
        // The server still answers, so No did not stop it.
        Programs.awaitGet(EsirMw.URL + "/api/settings", 200, 5_000, null);
    }

    private static <T extends Component> T find(Container container, Class<T> type, String... text) {
        for (Component component : container.getComponents()) {
            // When a text is given, the component is cast to JButton, so a text may only be passed
            // when looking for buttons.
            if (type.isInstance(component) && (text.length == 0 || text[0].equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The most frequent opaque colour of an icon that is neither white nor black.
     */
    private static Color dominantColor(BufferedImage icon) {
        // Counts only fully opaque pixels whose channel sum lies between 60 and 700 of 765, which
        // drops near-black and near-white.
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                Color c = new Color(icon.getRGB(x, y), true);
                if (c.getAlpha() == 255 && c.getRed() + c.getGreen() + c.getBlue() < 700 && c.getRed() + c.getGreen() + c.getBlue() > 60) {
                    counts.merge(c.getRGB(), 1, Integer::sum);
                }
            }
        }
        // Throws if the icon has no such pixel.
        return new Color(counts.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey());
    }

    private static int pixelsOnScreen(Color color) {
        try {
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            BufferedImage screen = new Robot().createScreenCapture(bounds);
            int count = 0;
            for (int x = 0; x < screen.getWidth(); x++) {
                for (int y = 0; y < screen.getHeight(); y++) {
                    Color c = new Color(screen.getRGB(x, y));
                    // A pixel matches when its three channel differences add up to less than 30.
                    if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 30) {
                        count++;
                    }
                }
            }
            return count;
        } catch (Exception e) {
            // A failed capture counts as no pixels, so the caller's polling goes on.
            return 0;
        }
    }
}
