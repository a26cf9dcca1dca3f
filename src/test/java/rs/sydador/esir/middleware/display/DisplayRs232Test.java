package rs.sydador.esir.middleware.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import standin.devices.DisplayStandIn;

/**
 * The customer display, on the display stand-in (2 x 20, ASCII) linked at /dev/ttyEsirDisplay.
 * The backend grants no extra feature, so DisplayRs232 writes nothing; behind that check, the
 * screens DisplayRs232Base renders go out through DisplayRs232's port code.
 */
class DisplayRs232Test extends EsirMw {

    /**
     * One empty row of the 20-column screen.
     */
    private static final String BLANK = " ".repeat(20);

    static DisplayStandIn screen;

    @BeforeAll
    static void standIn() throws Exception {
        screen = new DisplayStandIn(20, 2, StandardCharsets.US_ASCII, false);
        screen.open("/dev/ttyEsirDisplay");
        // These settings select DisplayRs232 on the linked device, which still writes nothing
        // without the feature.
        Programs.post(URL + "/api/settings", "{\"displayEnabled\":true,"
                + "\"displayHandler\":\"rs.sydador.esir.middleware.display.DisplayRs232\","
                + "\"displayDeviceName\":\"PTY Device (ttyEsirDisplay)\",\"displayProtocol\":\"EPSON (Esc/Pos)\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        screen.close();
    }

    /**
     * Welcome, two items added, the total and clear each show their screen.
     */
    @Test
    void showsEachEvent() throws Exception {
        assertEquals("204", Programs.post(URL + "/api/display/event", "{\"event\":\"Welcome\"}")[0]);
        Thread.sleep(500);
        // Half a second lets any write arrive before the screen is checked.
        assertArrayEquals(new String[]{BLANK, BLANK}, screen.lines(), "nothing shown without the feature");

        // DisplayRs232 holds the port; its private writeToPort is called directly, bypassing the
        // feature check.
        DisplayRs232 port = new DisplayRs232(context);
        Method writeToPort = DisplayRs232.class.getDeclaredMethod("writeToPort", byte[].class);
        writeToPort.setAccessible(true);
        DisplayRs232Base display = new DisplayRs232Base(context) {
            @Override
            protected void write(byte[] data) throws DisplayException {
                try {
                    writeToPort.invoke(port, (Object) data);
                } catch (ReflectiveOperationException e) {
                    // invoke wraps the method's own exceptions too, so a port failure also ends up
                    // here.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public List<DisplayDevice> getAvailableDevices() {
                return port.getAvailableDevices();
            }

            @Override
            public void close() {
                port.close();
            }
        };

        display.processEvent(event(DisplayEvent.Event.Welcome, null, null, null));
        // The year is taken from the current date before the screen is read.
        awaitWelcome(new SimpleDateFormat("yyyy").format(new Date()));
        display.processEvent(event(DisplayEvent.Event.ReceiptUpdated, "Kafa", "150", "150"));
        // 20 columns: "Kafa", 10 spaces and "150,00"; the second row holds the running total.
        await("Kafa          150,00", "Ukupno        150,00");
        display.processEvent(event(DisplayEvent.Event.ReceiptUpdated, "Caj od nane sa medom", "80", "230"));
        // The 20-character name is cut to 14 so that a space and "80,00" still fit: 14 + 1 + 5 =
        // 20.
        await("Caj od nane sa 80,00", "Ukupno        230,00");
        DisplayEvent completed = event(DisplayEvent.Event.ReceiptCompleted, null, null, "230");
        completed.remainingAmount = new BigDecimal("20");
        display.processEvent(completed);
        // A remainingAmount of 20 shows as the change on the second row.
        await("Ukupno        230,00", "Povracaj       20,00");
        display.processEvent(event(DisplayEvent.Event.Clear, null, null, null));
        await(BLANK, BLANK);
        display.close();
    }

    private static DisplayEvent event(DisplayEvent.Event type, String itemName, String itemAmount, String total) {
        DisplayEvent event = new DisplayEvent();
        event.event = type;
        event.itemName = itemName;
        event.itemAmount = itemAmount != null ? new BigDecimal(itemAmount) : null;
        // Every item gets quantity 1 and unit "kom".
        event.itemQuantity = BigDecimal.ONE;
        event.itemUnit = "kom";
        event.totalAmount = total != null ? new BigDecimal(total) : null;
        return event;
    }

    /**
     * Polls every 20 ms for at most 5 s, then asserts, so a mismatch shows both screens.
     */
    private static void await(String... lines) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!List.of(screen.lines()).equals(List.of(lines)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertArrayEquals(lines, screen.lines());
    }

    private static void awaitWelcome(String year) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!isWelcome(year) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(isWelcome(year), String.join("|", screen.lines()));
    }

    /**
     * The time centred on the first row, the date with its year on the second.
     */
    private static boolean isWelcome(String year) {
        String[] lines = screen.lines();
        // 20 columns: 7 spaces, HH:MM and 8 spaces. The odd space left over from centring 5
        // characters goes to the right.
        return lines[0].matches(" {7}\\d\\d:\\d\\d {8}") && lines[1].contains(year);
    }
}
