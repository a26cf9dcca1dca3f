/*
 * Stand-in for a serial customer display driven with ESC/POS text (DisplayRs232, protocol
 * "EPSON (Esc/Pos)"): a text screen of cols x rows characters. 0x0C clears it and homes the
 * cursor; every other byte is a character of the code page, written at the cursor, which moves on
 * to the next row at the end of one and back to the top after the last.
 * Start: java -cp target/esir-lpfr.jar standin.devices.DisplayStandIn /dev/ttyEsirDisplay [cols rows [codePage]]
 * (defaults 20 2 US-ASCII); it prints the screen whenever a write ends.
 */
package standin.devices;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DisplayStandIn extends SerialStandIn {
    private static final int CLEAR = 0x0C;

    private final int cols;
    private final char[] screen;
    private final Charset codePage;
    private final boolean print;
    private int cursor;

    public DisplayStandIn(int cols, int rows, Charset codePage, boolean print) {
        this.cols = cols;
        this.screen = new char[cols * rows];
        this.codePage = codePage;
        this.print = print;
        Arrays.fill(screen, ' ');
    }

    @Override
    protected void serve() throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            synchronized (this) {
                if (b == CLEAR) {
                    Arrays.fill(screen, ' ');
                    cursor = 0;
                } else {
                    // Every byte but 0x0C, including ESC, CR and LF, is drawn as a character here;
                    // an ESC/POS display takes these as commands.
                    screen[cursor] = new String(new byte[]{(byte) b}, codePage).charAt(0);
                    cursor = (cursor + 1) % screen.length;
                }
            }
            if (print && in.available() == 0) {
                System.out.println(String.join("\n", lines()) + "\n" + "-".repeat(cols));
            }
        }
    }

    /**
     * The rows the screen shows now.
     */
    public synchronized String[] lines() {
        String[] lines = new String[screen.length / cols];
        for (int row = 0; row < lines.length; row++) {
            lines[row] = new String(screen, row * cols, cols);
        }
        return lines;
    }

    public static void main(String[] args) throws Exception {
        DisplayStandIn display = new DisplayStandIn(
                args.length > 2 ? Integer.parseInt(args[1]) : 20,
                args.length > 2 ? Integer.parseInt(args[2]) : 2,
                args.length > 3 ? Charset.forName(args[3]) : StandardCharsets.US_ASCII, true);
        display.open(args[0]);
        readCommands(display, line -> { });
    }
}
