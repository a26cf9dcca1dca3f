/*
 * Renders point-of-sale display events as fixed-width text screens for a character display and
 * hands the encoded bytes to a subclass through write. processEvent picks a renderer by event
 * type. Each renderer builds padded lines with renderLine or renderLineCenter and passes them to
 * writeLines, which clears the screen, centres the block vertically and converts each line to the
 * configured code page. Column count, row count and code page are read from the settings on every
 * call, falling back to 20, 2 and ASCII. A DisplayException from any step is logged and the
 * display is closed.
 */
package rs.sydador.esir.middleware.display;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Converter;

public abstract class DisplayRs232Base extends DisplayHandler {
    private final static Logger logger = LoggerFactory.getLogger(DisplayRs232Base.class);

    protected final static String PROTOCOL_EPSON = "EPSON (Esc/Pos)";

    private final static int REFRESH_INTERVAL_SECONDS = 30;

    private final static int DEFAULT_TEXT_COLS = 20;
    private final static int DEFAULT_TEXT_ROWS = 2;
    private final static String ASCII = "ASCII";
    private final static String CP1250 = "CP1250";
    private final static String CP1251 = "CP1251";
    private final static String DEFAULT_TEXT_CODE_PAGE = ASCII;

    /**
     * Sent at the start of every screen by writeLines, and on its own for a Clear event.
     */
    private final static byte[] CLR = new byte[] { 0x0C };

    public DisplayRs232Base(Context context) {
        super(context);
    }

    @Override
    public void processEvent(DisplayEvent displayEvent) {
        try {
            // Events other than the four listed fall through to default and leave the screen as it
            // is.
            switch (displayEvent.event) {
                case Clear:
                    clearScreen();
                    break;
                case Welcome:
                    renderWelcomeScreen();
                    break;
                case ReceiptUpdated:
                    renderReceiptUpdate(displayEvent);
                    break;
                case ReceiptCompleted:
                    renderReceiptCompleted(displayEvent);
                    break;
                default:
                    break;
            }
        }
        catch (DisplayException e) {
            // A failed write is not rethrown; the display is closed instead, and a failure while
            // closing is only logged.
            logger.warn("Exception", e);
            try {
                close();
            } catch (Exception ex) {
                logger.warn("Exception", ex);
            }
        }
    }

    @Override
    public int getRefreshIntervalSeconds() {
        return REFRESH_INTERVAL_SECONDS;
    }

    private void clearScreen() throws DisplayException {
        write(CLR);
    }

    private void renderWelcomeScreen() throws DisplayException {
        final Locale DATE_LOCALE;
        // Serbian dates are shown in Latin script
        if (locale.toLanguageTag().equals("sr-RS")) {
            DATE_LOCALE = Locale.forLanguageTag("sr-Latn-RS");
        }
        else {
            DATE_LOCALE = locale;
        }

        // With two or more rows, time and date go on separate centred lines; on one row they are
        // joined with a space and centred together.
        if (getRows() > 1) {
            String time = renderLineCenter(new SimpleDateFormat("HH:mm").format(new Date()));
            String date = renderLineCenter(DateFormat.getDateInstance(DateFormat.LONG, DATE_LOCALE).format(new Date()));
            writeLines(new String[]{time, date});
        }
        else {
            String time = new SimpleDateFormat("HH:mm").format(new Date());
            String date = DateFormat.getDateInstance(DateFormat.LONG, DATE_LOCALE).format(new Date());
            String line = renderLineCenter(String.format("%s %s", time, date));
            writeLines(new String[]{line});
        }
    }

    private void renderReceiptUpdate(DisplayEvent displayEvent) throws DisplayException {
        String articleName = displayEvent.itemName;
        String articleAmount = decimalFormat.format(displayEvent.itemAmount);

        // Room for the name on every row except the total line, less one separating space and the
        // amount. With 4 rows, 20 columns and amount "150,00" that is 3*20-1-6 = 53. With the
        // default 2 rows it is 20-1-6 = 13, so the quantity is only added on larger displays.
        int articleMaxCharacters = (getRows() - 1) * getCols() - 1 - articleAmount.length();
        if (articleMaxCharacters > DEFAULT_TEXT_COLS) {
            // Enough room: append the quantity to the name
            String qty = String.format("(%s %s)", decimalFormatQty.format(displayEvent.itemQuantity), displayEvent.itemUnit);
            // The name is cut so that it, a space and the bracketed quantity still fit. For qty
            // "(2 x)" of 5 characters and 53 available, the name keeps at most 53-1-5 = 47
            // characters.
            articleName = articleName.substring(0, Math.min(articleMaxCharacters - 1 - qty.length(), articleName.length()));
            articleName += String.format(" (%s %s)", decimalFormatQty.format(displayEvent.itemQuantity), displayEvent.itemUnit);
        }

        if (getRows() > 1) {
            List<String> lines = new LinkedList<>();

            // Full-width chunks are split off while the name would not fit beside the amount,
            // keeping two rows for the last part with the amount and for the total. With 2 rows
            // the loop never runs and renderLine truncates the name.
            while (!articleName.isEmpty() && lines.size() < getRows() - 2
                    && articleName.length() >= getCols() - articleAmount.length()) {

                String articleNamePart = articleName.substring(0, Math.min(getCols(), articleName.length()));
                articleName = articleName.substring(Math.min(getCols(), articleName.length()));

                lines.add(articleNamePart);
            }

            // Example with 4 rows, 20 columns, a 6-character amount and a 30-character name: the
            // loop emits 20 characters, and the remaining 10 are shorter than 14 so they go here
            // beside the amount. One blank line follows, and the total fills the last row.
            lines.add(renderLine(articleName, articleAmount));
            // Blank lines push the total onto the last row.
            while (lines.size() < getRows() - 1) {
                lines.add(renderLine(""));
            }

            String totalLine = renderLine(rb.getString("UKUPNO"), decimalFormat.format(displayEvent.totalAmount));
            lines.add(totalLine);

            writeLines(lines.toArray(new String[]{}));
        }
        else {
            String articleLine = renderLine(articleName, articleAmount);
            writeLines(new String[]{articleLine});
        }
    }

    private void renderReceiptCompleted(DisplayEvent displayEvent) throws DisplayException {
        String totalLine = renderLine(rb.getString("UKUPNO"), decimalFormat.format(displayEvent.totalAmount));
        // The change line from resource key POVRACAJ is shown only when a second row exists.
        if (getRows() > 1) {
            String remainingLine = renderLine(rb.getString("POVRACAJ"), decimalFormat.format(displayEvent.remainingAmount));
            writeLines(new String[]{totalLine, remainingLine});
        }
        else {
            writeLines(new String[]{totalLine});
        }
    }

    private String renderLine(String line) {
        // Width and precision both equal the column count, so the text is left-aligned, padded
        // with spaces and cut to exactly that width.
        return String.format("%-" + getCols() + "." + getCols() + "s", line);
    }

    private String renderLine(String key, String value) {
        // The key width leaves room for one space and the whole value. With 20 columns and value
        // "1.234,00" (8 characters) the key gets 11 and the line is 20 wide. If the value needs 19
        // or more characters, only the value is shown, truncated to the width.
        final int keyWidth = getCols() - 1 - value.length();
        if (keyWidth > 0) {
            return String.format(
                "%-" + keyWidth + "." +  keyWidth + "s %s",
                    key, value);
        }
        else {
            return renderLine(value);
        }
    }

    private String renderLineCenter(String s) {
        StringBuilder sb = new StringBuilder();
        // Extra space goes to the right: "12:30" on 20 columns gets 7 spaces before and 8 after. A
        // string longer than the width gives a negative pad, so no padding is added and it is
        // returned uncut.
        final int padLeft = (getCols() - s.length()) / 2;
        for (int i = 0; i < padLeft; i++) {
            sb.append(' ');
        }
        sb.append(s);
        while (sb.length() < getCols()) {
            sb.append(' ');
        }

        return sb.toString();
    }

    private void writeLines(String[] lines) throws DisplayException {
        write(CLR);

        // Integer halving centres the block vertically and rounds the top margin down: 1 line on 4
        // rows gives 1 blank row above. Margin rows hold only spaces, whose UTF-8 bytes match
        // every listed code page.
        final int marginTopRows = (getRows() - lines.length) / 2;
        for (int i = 0; i < marginTopRows; i++) {
            write(renderLine("").getBytes(StandardCharsets.UTF_8));
        }

        for (var line : lines) {
            // Only the three names from getAvailableCodePages are matched; for any other
            // configured value the text lines are not sent. CP1250 and ASCII turn Cyrillic into
            // Latin first, and CP1251 turns Latin into Cyrillic. ASCII also passes the line
            // through latinToLatinAscii before encoding.
            switch (getCodePage()) {
                case CP1250 -> {
                    String convertedLine = Converter.cyrillicToLatin(line);
                    write(Converter.utf8ToCp1250(convertedLine));
                }
                case CP1251 -> {
                    String convertedLine = Converter.latinToCyrillic(line);
                    write(Converter.utf8ToCp1251(convertedLine));
                }
                case ASCII -> {
                    String convertedLine = Converter.cyrillicToLatin(line);
                    convertedLine = Converter.latinToLatinAscii(convertedLine);
                    write(Converter.utf8ToAscii(convertedLine));
                }
            }
        }
    }

    private int getCols() {
        return configService.settings.displayTextCols != null ? configService.settings.displayTextCols : DEFAULT_TEXT_COLS;
    }

    private int getRows() {
        return configService.settings.displayTextRows != null ? configService.settings.displayTextRows : DEFAULT_TEXT_ROWS;
    }

    private String getCodePage() {
        return configService.settings.displayTextCodePage != null ? configService.settings.displayTextCodePage : DEFAULT_TEXT_CODE_PAGE;
    }

    /**
     * Subclasses send the bytes to the device; each call carries either the clear byte or one
     * rendered line, and a DisplayException aborts the current screen.
     */
    protected abstract void write(byte[] data) throws DisplayException;
    /**
     * Lists the code page names that writeLines can encode.
     */
    protected String[] getAvailableCodePages() {
        return new String[] { ASCII, CP1250, CP1251 };
    }
}
