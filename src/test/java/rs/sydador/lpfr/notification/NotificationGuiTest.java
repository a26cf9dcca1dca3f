package rs.sydador.lpfr.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import rs.sydador.Programs;
import rs.sydador.lpfr.Lpfr;
import rs.sydador.lpfr.server.LpfrServer;
import standin.taxcore.TaxCoreServer;

/**
 * The LPFR's tray on the desktop that .ci/run starts (an X display with a tray host), the LPFR
 * started as README says on the stand-in card, out of its reader at first, and TaxCore, and used
 * with the mouse and keys (xdotool). The desktop is
 * named LXDE, so the tray library shows a GtkStatusIcon that the tray host embeds (its Swing tray
 * type calls Windows-only code on a click). The default browser is a script that records the
 * pages it is asked to open.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationGuiTest {

    private static final String URL = "http://127.0.0.1:3565";
    private static final String MODEL = "Sydador LPFR";

    @TempDir
    static Path root;
    static Path opened;
    static Path removed;
    static TaxCoreServer taxCore;
    static Process process;
    static String trayWindow;

    @BeforeAll
    static void start() throws Exception {
        // Without DISPLAY every test in the class is skipped, not failed.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display with a tray host (.ci/run starts them)");
        opened = root.resolve("opened.txt");
        Path browser = root.resolve("browser");
        // The fake browser appends each URL it is given as one line, so opened.txt lists the pages
        // in the order they were opened.
        Files.writeString(browser, "#!/bin/sh\necho \"$1\" >> " + opened + "\n");
        browser.toFile().setExecutable(true);
        // This desktop entry and mimeapps.list make the script the http handler, but only for a
        // program whose XDG_DATA_HOME and XDG_CONFIG_HOME point here, as set for the LPFR below.
        Files.writeString(Files.createDirectories(root.resolve("xdg/data/applications")).resolve("browser.desktop"),
                "[Desktop Entry]\nType=Application\nName=Browser\nExec=" + browser + " %u\nMimeType=x-scheme-handler/http;\n");
        Files.writeString(Files.createDirectories(root.resolve("xdg/config")).resolve("mimeapps.list"),
                "[Default Applications]\nx-scheme-handler/http=browser.desktop\n");

        Path standIn = root.resolve("standin");
        taxCore = TaxCoreServer.start(standIn, 8443);
        removed = Files.createFile(Files.createDirectories(standIn.resolve("card")).resolve("removed"));

        Map<String, String> properties = Lpfr.onStandIns(root, standIn);
        // The tray needs AWT, so headless mode must be off for the LPFR process.
        properties.put("java.awt.headless", "false");
        ProcessBuilder builder = Programs.builder(LpfrServer.class.getName(), properties, root.resolve("out.txt"));
        // LXDE makes the tray library use a GtkStatusIcon rather than its Swing tray, as the class
        // comment explains.
        builder.environment().put("XDG_CURRENT_DESKTOP", "LXDE");
        builder.environment().put("XDG_DATA_HOME", root.resolve("xdg/data").toString());
        builder.environment().put("XDG_CONFIG_HOME", root.resolve("xdg/config").toString());
        process = builder.start();

        // The tray window is searched for only after the server answers. awaitWindow allows 20 s.
        Programs.awaitGet(URL + "/api/internal/status", 200, 60_000, process);
        trayWindow = awaitWindow("^SystemTray$");
    }

    @AfterAll
    static void stop() throws Exception {
        if (process != null) {
            Programs.stop(process);
        }
    }

    /**
     * Status, Settings and the user guide open their pages in the browser.
     */
    @Test
    @Order(1)
    void menuOpensThePages() throws Exception {
        // Each number is the count of Down presses from the top of the menu, so 1, 2 and 3 pick
        // Status, Settings and the user guide.
        choose(1);
        choose(2);
        choose(3);

        List<String> pages = List.of(URL + "/admin/status.html", URL + "/admin/settings.html", URL + "/doc/user/index.html");
        // Waits up to 50 × 200 ms = 10 s. The whole file is compared, so an extra, missing or
        // reordered page fails.
        for (int i = 0; i < 50 && !(Files.exists(opened) && Files.readAllLines(opened).equals(pages)); i++) {
            Thread.sleep(200);
        }
        assertEquals(pages, Files.readAllLines(opened));
    }

    /**
     * The icon shows no card, then the middleware's notification while it is set, then the local
     * audit: a medium found, the transfer the user agrees to, its completion.
     */
    @Test
    @Order(2)
    void iconFollowsTheStates() throws Exception {
        // The card starts out of its reader, so the icon shows no card.
        assertIcon("icon-smart-card-not-present");

        Programs.post(URL + "/api/internal/notification", "{\"message\":\"ВПФР у употреби\"}");
        assertIcon("icon-running-online");
        // A null message clears the notification, and the icon goes back to the card state.
        Programs.post(URL + "/api/internal/notification", "{\"message\":null}");
        assertIcon("icon-smart-card-not-present");

        Path medium = root.resolve("medium");
        // The folder is set before it exists and is created only on the next line.
        Programs.post(URL + "/api/internal/settings", "{\"externalStorageFolder\":\"" + medium + "\"}");
        Files.createDirectories(medium);
        assertIcon("icon-local-audit-medium-present");
        // The transfer dialog carries the model's name as its title; Return agrees to the
        // transfer.
        answer(awaitWindow("^" + MODEL + "$"));
        assertIcon("icon-local-audit-completed");
        assertTrue(Programs.awaitGet(URL + "/api/internal/file-transfer", 200, 5_000, process).contains("Completed"));

        // Any dialog titled with the model's name that is still shown a second later is also
        // answered before the medium is removed.
        Thread.sleep(1000);
        for (String dialog : xdotool("search", "--onlyvisible", "--name", "^" + MODEL + "$")) {
            answer(dialog);
        }
        Files.delete(medium);
        assertIcon("icon-smart-card-not-present");
    }

    /**
     * The card put in asks for the PIN, which the PIN item's page takes; given, the LPFR runs
     * online. Taken out and put back while TaxCore is gone, the card asks again and the LPFR then
     * runs offline.
     */
    @Test
    @Order(3)
    void iconFollowsTheCardAndTaxCore() throws Exception {
        // Deleting the file puts the card in the reader.
        Files.delete(removed);
        assertIcon("icon-pin-required");
        // With the PIN required, the second enabled item is the PIN item, whose page is the status
        // page with ?pin.
        choose(2);
        // This uses contains, not equals, because opened.txt still holds the three pages from the
        // first test.
        for (int i = 0; i < 50 && !Files.readAllLines(opened).contains(URL + "/admin/status.html?pin"); i++) {
            Thread.sleep(200);
        }
        assertTrue(Files.readAllLines(opened).contains(URL + "/admin/status.html?pin"));
        // The internal PIN route takes a JSON object. The public route below takes a bare JSON
        // string.
        Programs.post(URL + "/api/v3/pin/internal", "{\"pin\":\"1234\"}");
        assertIcon("icon-running-online");

        Files.createFile(removed);
        assertIcon("icon-smart-card-not-present");
        // TaxCore is stopped before the card goes back in, so after the PIN the LPFR runs offline.
        taxCore.stop();
        Files.delete(removed);
        assertIcon("icon-pin-required");
        Programs.post(URL + "/api/v3/pin", "\"1234\"");
        assertIcon("icon-running-offline");
    }

    /**
     * Exit asks first; agreed, the LPFR ends.
     */
    @Test
    @Order(4)
    void exitAsksAndEnds() throws Exception {
        choose(4);
        // Return presses the first button of the confirmation dialog, which agrees to exit.
        answer(awaitWindow("^Потврда$"));

        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /**
     * Opens the tray menu and picks its n-th enabled item with the keys.
     */
    private static void choose(int item) throws Exception {
        // A click at (12, 15) inside the tray window opens the menu. The 700 ms pause lets it
        // appear before the keys are sent.
        xdotool("mousemove", "--window", trayWindow, "12", "15", "click", "1");
        Thread.sleep(700);
        List<String> keys = new ArrayList<>(List.of("key"));
        for (int i = 0; i < item; i++) {
            keys.add("Down");
        }
        keys.add("Return");
        xdotool(keys.toArray(new String[0]));
        Thread.sleep(500);
    }

    /**
     * Gives the dialog the focus and presses Return on its first button (Yes or OK).
     */
    private static void answer(String window) throws Exception {
        // The click gives the dialog the focus, so the Return that follows reaches it.
        xdotool("mousemove", "--window", window, "20", "20", "click", "1");
        Thread.sleep(300);
        xdotool("key", "Return");
    }

    private static String awaitWindow(String name) throws Exception {
        // Polls up to 100 × 200 ms = 20 s and returns the first matching window id.
        for (int i = 0; i < 100; i++) {
            List<String> windows = xdotool("search", "--onlyvisible", "--name", name);
            if (!windows.isEmpty()) {
                return windows.get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no window " + name);
    }

    /**
     * Waits until most of the tray icon has the colour of the named icon's disc.
     */
    private static void assertIcon(String icon) throws Exception {
        // The reference colour is the pixel at (20, 20) of the icon's resource image, taken to lie
        // in its disc.
        Color color = new Color(ImageIO.read(NotificationGui.class.getResource("/" + icon + ".png")).getRGB(20, 20));
        int matching = 0;
        // Polls up to 50 × 200 ms = 10 s and stops early once at least 150 pixels match.
        for (int i = 0; i < 50 && matching < 150; i++) {
            Thread.sleep(200);
            // The geometry is read again on every round, so each capture covers the window where
            // it is now.
            List<String> geometry = xdotool("getwindowgeometry", "--shell", trayWindow);
            BufferedImage image = new Robot().createScreenCapture(new Rectangle(value(geometry, "X"), value(geometry, "Y"),
                    value(geometry, "WIDTH"), value(geometry, "HEIGHT")));
            // The count is reset for each capture, so pixels matched on earlier rounds never add
            // up.
            matching = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    Color c = new Color(image.getRGB(x, y));
                    // A pixel matches when its channel differences sum to under 40. For example,
                    // (200,0,0) against (215,10,10) differs by 35 and counts.
                    if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 40) {
                        matching++;
                    }
                }
            }
        }
        assertTrue(matching >= 150, icon + " shown (" + matching + " pixels of its colour)");
    }

    private static int value(List<String> shell, String name) {
        // The --shell output holds lines such as X=100. A missing name throws
        // NoSuchElementException.
        return shell.stream().filter(line -> line.startsWith(name + "=")).map(line -> Integer.parseInt(line.substring(name.length() + 1))).findFirst().orElseThrow();
    }

    private static List<String> xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // stderr is discarded, and stdout is read to its end before waitFor.
        Process xdotool = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(xdotool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        xdotool.waitFor(10, TimeUnit.SECONDS);
        // Blank output gives an empty list; otherwise the list has one entry per output line, such
        // as one window id.
        return output.isBlank() ? List.of() : List.of(output.trim().split("\n"));
    }
}
