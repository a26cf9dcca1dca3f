/*
 * Renders a receipt into an in-memory grayscale bitmap and turns that bitmap into PNG, a paged
 * PDF, or the raster bytes of ESC/POS and CPCL printers. A print starts with begin, which clears
 * the canvas and draws the header. The text, column, QR code and image methods then draw below one
 * another at the running cursor y, growing the canvas when it runs out. end draws the footer and
 * crops the canvas to the used height. Every drawing method reads and moves the shared fields
 * image, graphics and y, so results depend on that call order; the finished bitmap is read through
 * getImage or the Base64 exporters, or handed to the protected ESC/POS and CPCL writers.
 */
package rs.sydador.esir.middleware.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.FisService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Receipt width, font sizes, printerSettings, printerType and the current print request are
 * inherited from Printer and read here.
 */
public abstract class PrinterImage extends Printer {
    private static final Logger logger = LoggerFactory.getLogger(PrinterImage.class);
    /**
     * Starting canvas height in pixels, not a cap: resizeImageIfNeeded doubles the canvas whenever
     * drawing would reach the bottom.
     */
    private static final int MAX_HEIGHT = 10000;
    /**
     * Dots per inch that getDpi falls back to when the settings give none; the CPCL header always
     * uses the thermal value.
     */
    private static final int DEFAULT_DPI_THERMAL = 203;
    private static final int DEFAULT_DPI_SYSTEM = 300;
    /**
     * One gray byte per pixel; imageToBytes reads the low byte of getRGB as the gray level.
     */
    private static final int IMAGE_TYPE = BufferedImage.TYPE_BYTE_GRAY;

    /**
     * Fixed command sequences that the escPos methods write verbatim.
     */
    private static final byte[] RESET_PRINTER = new byte[]{(byte) 0x1B, '@'};
    private static final byte[] FEED_AND_CUT_PAPER = new byte[]{29, 86, 65, 0};
    private static final byte[] CUT_PAPER = new byte[]{29, 86, 48};
    private static final byte[] NEW_LINE = new byte[]{13, 10};
    private static final byte[] OPEN_CASH_DRAWER_1_EPSON = {27, 112, 0};
    private static final byte[] OPEN_CASH_DRAWER_2_EPSON = {27, 112, 1};
    private static final byte[] OPEN_CASH_DRAWER_1_M80 = {27, 120, 0x01};
    private static final byte[] OPEN_CASH_DRAWER_2_M80 = {27, 120, 0x02};

    /**
     * Header or footer text lines starting with this prefix, after trimming, carry a barcode
     * description for printBarcodeCode instead of text.
     */
    private static final String PLACEHOLDER_QRCODE_PREFIX = "BARCODE:";
    /**
     * Barcode value that printBarcodeCode swaps for the invoice number of the current print
     * request.
     */
    private static final String FIELD_PFR_NUMBER = "PFR-BROJ";

    private final ConfigService configService;
    private final FisService fisService;

    /**
     * Only stored by renderHtml and returned by getHtml; nothing in this class draws it.
     */
    private String html;
    private BufferedImage image;
    private Graphics2D graphics;
    /**
     * Drawing cursor: y minus the current font height is the top of the first free pixel row.
     * begin sets it to one font height, so the top is row 0, and each drawing method advances it
     * by the height it used.
     */
    private float y;

    /**
     * Loaded once from the classpath and shared by all instances; it stays null when loading
     * fails, so fonts fall back to monospaced and the next constructor tries again.
     */
    private static Font customFont;
    /**
     * Derived once per instance; letter spacing is applied later on the graphics font and is not
     * part of these.
     */
    private final Font fontNormal, fontNormalBold, fontLarge, fontLargeBold;

    public PrinterImage(Context context, int printerId) {
        super(context, printerId);

        if (customFont == null) {
            try {
                try (final InputStream is = PrinterImage.class.getResourceAsStream("/printer_font.ttf")) {
                    // getResourceAsStream gives null for a missing resource; turning that into an
                    // IOException sends it to the same fallback as an unreadable font file.
                    if (is == null) {
                        throw new IOException("Unable to load font resource file");
                    }
                    customFont = Font.createFont(Font.TRUETYPE_FONT, is);
                    logger.info("Using custom font for printing: " + customFont.getFontName());
                }
            } catch (IOException | FontFormatException e) {
                logger.warn("Error loading custom font, using default fonts");
            }
        }
        configService = context.configService;
        fisService = context.fisService;

        // The canvas starts at the receipt width and MAX_HEIGHT; begin still has to clear it and
        // set the font before anything is drawn.
        image = new BufferedImage(getReceiptWidth(), MAX_HEIGHT, IMAGE_TYPE);
        graphics = image.createGraphics();

        // Without the custom font each variant falls back to the logical monospaced font at the
        // same size and style.
        fontNormal = customFont != null ? customFont.deriveFont(Font.PLAIN, getReceiptFontSizeNormal()) : new Font(Font.MONOSPACED, Font.PLAIN, getReceiptFontSizeNormal());
        fontNormalBold = customFont != null ? customFont.deriveFont(Font.BOLD, getReceiptFontSizeNormal()) : new Font(Font.MONOSPACED, Font.BOLD, getReceiptFontSizeNormal());
        fontLarge = customFont != null ? customFont.deriveFont(Font.PLAIN, getReceiptFontSizeLarge()) : new Font(Font.MONOSPACED, Font.PLAIN, getReceiptFontSizeLarge());
        fontLargeBold = customFont != null ? customFont.deriveFont(Font.BOLD, getReceiptFontSizeLarge()) : new Font(Font.MONOSPACED, Font.BOLD, getReceiptFontSizeLarge());
    }

    @Override
    public List<String> getAvailablePrinters() {
        return Collections.singletonList("Internal");
    }

    @Override
    public void setReceiptWidth(Integer receiptWidth) {
        super.setReceiptWidth(receiptWidth);

        // A width change replaces the canvas and its graphics, discarding anything drawn, so it
        // has to come before begin, which clears the new canvas and sets its fonts.
        image = new BufferedImage(getReceiptWidth(), MAX_HEIGHT, IMAGE_TYPE);
        graphics = image.createGraphics();
    }

    @Override
    public Set<Event> getEvents() throws PrinterException {
        return new HashSet<>();
    }

    @Override
    public int getDpi() {
        // The result is used by the PDF export to turn pixels into points.
        return printerSettings.printerDpi != null ? printerSettings.printerDpi : printerType == Settings.PrinterType.System ? DEFAULT_DPI_SYSTEM : DEFAULT_DPI_THERMAL;
    }

    @Override
    public void begin() throws PrinterException {
        // Size first, then tracking: the letter-spacing setters derive from the current graphics
        // font, while the size setters replace it with a font that has no tracking, so the reverse
        // order would lose the condensed spacing.
        setFontSizeNormal();
        setLetterSpacingCondensed();

        // Fills white in normal paint mode, then switches to XOR with white: with black as the
        // colour, drawing turns white pixels black and already black pixels white.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setXORMode(Color.WHITE);

        y = graphics.getFontMetrics().getHeight();

        // Values in the print request override the configured header; the header image comes
        // before the header text lines.
        if (!skipHeaderAndFooter) {
            imageBase64(invoicePrintRequest != null && invoicePrintRequest.receiptHeaderImage != null ? invoicePrintRequest.receiptHeaderImage : configService.settings.receiptHeaderImage);
            textLines(invoicePrintRequest != null && invoicePrintRequest.receiptHeaderTextLines != null ? invoicePrintRequest.receiptHeaderTextLines : configService.settings.receiptHeaderTextLines);
        }
    }

    @Override
    public void end(boolean openCashDrawer) throws PrinterException {
        // The footer mirrors the header in reverse order: text lines first, image last.
        if (!skipHeaderAndFooter) {
            textLines(invoicePrintRequest != null && invoicePrintRequest.receiptFooterTextLines != null ? invoicePrintRequest.receiptFooterTextLines : configService.settings.receiptFooterTextLines);
            imageBase64(invoicePrintRequest != null && invoicePrintRequest.receiptFooterImage != null ? invoicePrintRequest.receiptFooterImage : configService.settings.receiptFooterImage);
        }
        graphics.dispose();
        // Crops to the used height, ceil(y) minus the font height, keeping at least one row.
        // Example: y of 1230.5 with a 24-pixel font keeps 1231 - 24 = 1207 rows. The crop shares
        // pixel data with the old canvas.
        image = cropImage(image, Math.max((int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), 1));
    }

    /**
     * Returns whatever renderHtml stored, null until it is called.
     */
    protected String getHtml() {
        return html;
    }

    protected BufferedImage getImage() {
        return image;
    }

    @Override
    public String getImagePngBase64() throws PrinterException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", os);
            return Utils.base64encode(os.toByteArray());
        } catch (IOException e) {
            logger.error("Exception", e);
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
        }
    }

    @Override
    public String getImagePdfBase64() throws PrinterException {
        // The paper size is in centimetres converted to the PDF's 72 points per inch. With no
        // paper size set, A4 is used.
        float pageWidth = printerSettings.paperWidth != null ? ((printerSettings.paperWidth / 2.54f) * 72) : PageSize.A4.getWidth();
        float pageHeight = printerSettings.paperHeight != null ? ((printerSettings.paperHeight / 2.54f) * 72) : PageSize.A4.getHeight();
        // Each bitmap pixel becomes 72/dpi points, so the receipt keeps its physical size; at 203
        // dpi a pixel is about 0.355 points.
        float scale = 72f / getDpi();
        final float margin = 28f;
        // Slice height in pixels is the page height inside the top and bottom margins divided by
        // the scale. Example: A4 at 203 dpi gives (842 - 56) / (72/203) ≈ 2216 pixels per slice.
        final List<String> pngsBase64 = getSplitPagesImagePngBase64((int) ((pageHeight - 2 * margin) / scale));
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            final Rectangle rectangle = new Rectangle(pageWidth, pageHeight);
            final Document document = new Document(rectangle, 0f, 0f, 0f, 0f);
            // PdfWriter binds the document to the byte stream; the bytes are complete only after
            // document.close, so toByteArray is read after it.
            PdfWriter.getInstance(document, os);
            document.open();

            float posX = margin;
            // Slices go side by side from the left, each top-aligned one margin below the page
            // top; a slice that would pass the right edge starts a new page. Example: a 576-pixel
            // receipt at 203 dpi is about 204 points wide, so on A4 (595 points) the third slice
            // would start at 492 and end at 696, and goes to the next page.
            for (final String pngBase64 : pngsBase64) {
                final Image image = Image.getInstance(Utils.base64decode(pngBase64));
                image.scalePercent(scale * 100f);
                final float imageHeight = image.getHeight() * scale;
                final float imageWidth = image.getWidth() * scale;
                final float posY = rectangle.getHeight() - imageHeight - margin;

                if (posX + imageWidth > rectangle.getWidth()) {
                    document.newPage();
                    posX = margin;
                }
                image.setAbsolutePosition(posX, posY);
                document.add(image);
                posX += imageWidth + margin;
            }
            document.close();

            final byte[] data = os.toByteArray();
            return Utils.base64encode(data);
        } catch (IOException e) {
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, e.toString());
        }
    }

    /**
     * Same PNG encoding as getImagePngBase64 but for any image; used for each page slice.
     */
    private String imageToPngBase64(final BufferedImage image) throws PrinterException {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", os);
            return Utils.base64encode(os.toByteArray());
        } catch (IOException e) {
            logger.error("Exception", e);
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
        }
    }

    /**
     * Cuts the canvas into slices of at most pageHeightPixels rows and returns each as Base64 PNG,
     * top to bottom; expects a positive page height.
     */
    public List<String> getSplitPagesImagePngBase64(final int pageHeightPixels) throws PrinterException {
        final List<String> images = new LinkedList<>();

        for (int y = 0; y < image.getHeight(); ) {
            int height = Math.min(image.getHeight() - y, pageHeightPixels);

            // Only slices that are not the last one look for a better break.
            if (y + height < image.getHeight()) {
                // break the page on an empty or fully drawn line, if one exists
                for (int h = height; h > 0; h--) {
                    // Row y + h is the first row of the next slice, so that slice starts on a
                    // blank row or a rule from drawTextLineCentered instead of inside text; when
                    // no such row exists the slice keeps its full height.
                    if (isEmptyLine(y + h) || isFullLine(y + h)) {
                        height = h;
                        break;
                    }
                }
            }

            // getSubimage shares pixel data with the canvas; only the encoded PNG leaves this
            // method.
            final BufferedImage pageImage = cropImage(image, y, height);
            images.add(imageToPngBase64(pageImage));

            y += height;
        }

        return images;
    }

    @Override
    public void keyValueLine(String key, String value) throws PrinterException {
        // A pair with no value is skipped entirely, key included.
        if (value == null || value.isEmpty()) {
            return;
        }

        // Key column width is the key's pixel width as a percentage of the canvas. Example: a
        // 120-pixel key on a 576-pixel canvas gets 20.83 percent and the right-aligned value the
        // remaining 79.17. A null key gives an empty 0-percent column.
        key = key != null ? key + " " : "";
        final float keyWidth = (textWidth(key) * 100f) / image.getWidth();
        columns(new Column[]{
                new Column(key, keyWidth, Align.Left),
                new Column(value, 100 - keyWidth, Align.Right)
        });
    }

    /**
     * Each column is rendered with wrapping to its own bitmap, then pasted left to right at the
     * top of the free area; y moves down by the tallest column. Expects at least one column.
     */
    @Override
    public void columns(Column... columns) {
        int maxY = 0;
        int x = 0;

        int totalPx = 0;

        for (Column column : columns) {
            column.widthPx = Math.round((image.getWidth() * column.widthPercent) / 100.0f);
            totalPx += column.widthPx;
        }
        // The rounding remainder goes to the last column so the widths add up to the canvas width.
        // Example: three 33-percent columns on 576 pixels round to 190 each (570), and the last
        // becomes 196.
        columns[columns.length - 1].widthPx += image.getWidth() - totalPx;

        for (Column column : columns) {
            final BufferedImage columnImage = columnRender(column);
            resizeImageIfNeeded(columnImage.getHeight());
            // The canvas is grown first so the paste fits; ceil(y) minus the font height is the
            // top of the free area.
            graphics.drawImage(columnImage, x, (int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), null);
            x += columnImage.getWidth();
            if (columnImage.getHeight() > maxY) {
                maxY = columnImage.getHeight();
            }
        }
        y += maxY;
    }

    /**
     * Scratch canvas for one column: the column's pixel width, 1000 rows tall, white, with the
     * same XOR drawing setup as the main canvas; y is its own baseline cursor.
     */
    private static class ColumnRender {
        Graphics2D graphics;
        BufferedImage image;
        float y;

        public ColumnRender(Column column) {
            this.image = new BufferedImage(column.widthPx, 1000, IMAGE_TYPE);
            this.graphics = this.image.createGraphics();
            this.graphics.setColor(Color.WHITE);
            this.graphics.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
            this.graphics.setColor(Color.BLACK);
            this.graphics.setXORMode(Color.WHITE);
        }
    }

    /**
     * Wraps the column text word by word to the column width in the main canvas font, draws it
     * with the column alignment, and returns only the rows used.
     */
    private BufferedImage columnRender(Column column) {
        ColumnRender columnRender = new ColumnRender(column);

        String text = column.value;

        columnRender.graphics.setFont(graphics.getFont());
        // Starting at the ascent puts the first line's glyph tops at row 0.
        columnRender.y += columnRender.graphics.getFontMetrics().getAscent();

        String[] words = text.split(" ");
        String line = "";
        for (String word : words) {
            // Words are added while the line fits. On overflow a non-empty line is drawn,
            // columnDrawTextLine returning the undrawn remainder (empty when it fitted), and the
            // word follows that remainder after a space; a single word wider than the column is
            // kept and later broken by characters.
            String tmp = line.isEmpty() ? word : line + ' ' + word;
            if (!textFits(tmp, columnRender.image.getWidth())) {
                line = !line.isEmpty() ? columnDrawTextLine(columnRender, column.align, line) + ' ' + word : tmp;
            } else {
                line = tmp;
            }
        }

        // Draws the last line, repeating until no remainder is left.
        line = columnDrawTextLine(columnRender, column.align, line);
        while (!line.isEmpty()) {
            line = columnDrawTextLine(columnRender, column.align, line);
        }

        // Removes the starting ascent so y equals lines drawn times line height. Example: three
        // lines of height 24 keep 72 rows.
        columnRender.y -= columnRender.graphics.getFontMetrics().getAscent();
        columnRender.graphics.dispose();
        return cropImage(columnRender.image, (int) Math.ceil(columnRender.y));
    }

    /**
     * A fitting line is drawn at the baseline with the alignment and y moves one line down,
     * returning "". A line too wide is broken into the longest prefixes that fit, each drawn by a
     * recursive call, until the rest fits; that rest is returned undrawn so the caller can keep
     * adding words to it.
     */
    private String columnDrawTextLine(ColumnRender columnRender, Align columnAlign, String line) {
        if (!textFits(line, columnRender.image.getWidth())) {
            while (!line.isEmpty()) {
                int i;
                for (i = 0; i < line.length() && textFits(line.substring(0, i + 1), columnRender.image.getWidth()); i++) {
                }
                // Not even one character fits: y advances one blank line and the text is dropped.
                if (i == 0) {
                    logger.warn("Text does not fit in column: text={}, width={}", line, columnRender.image.getWidth());
                    columnRender.y += columnRender.graphics.getFontMetrics().getHeight();
                    return "";
                }
                columnDrawTextLine(columnRender, columnAlign, line.substring(0, i));
                line = line.substring(i);
                if (textFits(line, columnRender.image.getWidth())) {
                    break;
                }
            }
            return line;
        } else {
            // Right alignment puts the text end at the right edge; center splits the spare width
            // evenly, rounding down. Example: 60-pixel text in a 200-pixel column starts at 140
            // right-aligned or 70 centered.
            if (columnAlign == Align.Right) {
                columnRender.graphics.drawString(line, columnRender.image.getWidth() - textWidth(line), columnRender.y);
            } else if (columnAlign == Align.Center) {
                columnRender.graphics.drawString(line, (columnRender.image.getWidth() - textWidth(line)) / 2, columnRender.y);
            } else {
                columnRender.graphics.drawString(line, 0, columnRender.y);
            }
        }
        columnRender.y += columnRender.graphics.getFontMetrics().getHeight();
        return "";
    }

    /**
     * Encodes data with ZXing in the given format at the requested size, low error correction and
     * no quiet zone, then copies the bit matrix into a grayscale image pixel by pixel, set bits
     * black. Encoding errors become ERROR_QRCODE.
     */
    private BufferedImage generateQrCodeImage(String data, int width, int height, BarcodeFormat format) throws PrinterException {
        final Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, "L");
        hints.put(EncodeHintType.MARGIN, "0");
        try {
            final BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height, hints);
            final BufferedImage qrCodeImage = new BufferedImage(width, height, IMAGE_TYPE);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final boolean pixel = matrix.get(x, y);
                    qrCodeImage.setRGB(x, y, pixel ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
                }
            }
            return qrCodeImage;
        } catch (WriterException e) {
            logger.error("Exception: ", e);
            throw new PrinterException(StatusCode.ERROR_QRCODE, "Qrcode generating error");
        }
    }

    @Override
    public void qrCode(final String qrCodeBase64, final String verificationUrl) throws PrinterException {
        BufferedImage qrCodeImage;
        // A ready image from the caller takes precedence; otherwise a square QR code of the
        // verification URL is generated, sized by qrCodeSize or the full receipt width.
        if (Utils.isNullOrEmpty(qrCodeBase64)) {
            final int qrCodeSize = printerSettings.qrCodeSize != null ? printerSettings.qrCodeSize : image.getWidth();
            qrCodeImage = generateQrCodeImage(verificationUrl, qrCodeSize, qrCodeSize, BarcodeFormat.QR_CODE);
        } else {
            qrCodeImage = readImageFromBase64String(qrCodeBase64);
        }
        // Centered horizontally; an image wider than the receipt gets a negative x and is clipped
        // on both sides.
        final int x = (int) ((image.getWidth() - qrCodeImage.getWidth()) / 2f);
        resizeImageIfNeeded(qrCodeImage.getHeight() + graphics.getFontMetrics().getDescent());
        graphics.drawImage(qrCodeImage, x, (int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), null);
        // Advances by the image height plus the font descent as spacing below it.
        y += qrCodeImage.getHeight() + graphics.getFontMetrics().getDescent();
    }

    @Override
    public String generateQrCodeGifBase64(String data, int width, int height) throws PrinterException {
        try {
            final BufferedImage qrCodeImage = generateQrCodeImage(data, width, height, BarcodeFormat.QR_CODE);
            try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                ImageIO.write(qrCodeImage, "gif", os);
                return Utils.base64encode(os.toByteArray());
            }
        } catch (IOException e) {
            logger.error("Exception: ", e);
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
        }
    }

    @Override
    public void imageBase64(final String dataBase64) throws PrinterException {
        // Null or empty data draws nothing and leaves y unchanged.
        if (Utils.isNullOrEmpty(dataBase64)) {
            return;
        }

        final BufferedImage newImage = readImageFromBase64String(dataBase64);

        // Narrower images are centered; wider ones start at x 0 and are scaled to the canvas width
        // while keeping their own height.
        final int x = newImage.getWidth() < image.getWidth() ? (image.getWidth() - newImage.getWidth()) / 2 : 0;
        resizeImageIfNeeded(newImage.getHeight() + graphics.getFontMetrics().getDescent());
        // y first moves back one font height so the image top is the top of the free area, then
        // gains the image height and that font height back. Example: font 24, y 48: drawn from row
        // 24; a 100-pixel image leaves y at 148, next free row 124.
        y -= graphics.getFontMetrics().getHeight();
        graphics.drawImage(newImage, x, (int) Math.ceil(y), Math.min(image.getWidth(), newImage.getWidth()), newImage.getHeight(), null);
        y += newImage.getHeight() + graphics.getFontMetrics().getHeight();
    }

    @Override
    public Size getImageSize(final String imageBase64) throws PrinterException {
        final BufferedImage image = readImageFromBase64String(imageBase64);
        return new Size(image.getWidth(), image.getHeight());
    }

    private BufferedImage readImageFromBase64String(final String dataBase64) throws PrinterException {
        try (final InputStream is = new ByteArrayInputStream(Utils.base64decode(dataBase64))) {
            // An IOException while decoding becomes ERROR_PRINTING_OTHER.
            return ImageIO.read(is);
        } catch (IOException e) {
            logger.error("Exception", e);
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
        }
    }

    /**
     * Full-width band of rows y to y + height - 1, which must lie inside the image; getSubimage
     * shares pixel data, so later drawing on the source shows in the band.
     */
    public BufferedImage cropImage(BufferedImage image, int y, int height) {
        return image.getSubimage(0, y, image.getWidth(), height);
    }

    public BufferedImage cropImage(BufferedImage image, int height) {
        return cropImage(image, 0, height);
    }

    /**
     * True when every pixel in row y is pure white; gray edge pixels from text count as content.
     */
    public boolean isEmptyLine(int y) {
        for (int x = 0; x < image.getWidth(); x++) {
            if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when more than 90 percent of the row is non-white, with the percentage rounded down.
     * Example on 576 pixels: 519 dark gives 90, false; 525 gives 91, true.
     */
    public boolean isFullLine(int y) {
        int dots = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                dots++;
            }
        }
        return (dots * 100 / image.getWidth()) > 90;
    }

    /**
     * A null list prints nothing; each other entry is either a barcode line or text centered with
     * a blank fill, so no rules are drawn.
     */
    private void textLines(final List<String> textLines) throws PrinterException {
        if (textLines == null) {
            return;
        }

        for (String l : textLines) {
            if (l.trim().startsWith(PLACEHOLDER_QRCODE_PREFIX)) {
                printBarcodeCode(l.substring(PLACEHOLDER_QRCODE_PREFIX.length()).trim());
            } else {
                textCenterLine(l, " ");
            }
        }
    }

    /**
     * Does nothing unless fisService reports the extra feature. The format is upper-cased with
     * dashes turned into underscores, so "qr-code" becomes QR_CODE. Exactly four comma parts are
     * needed, so the value cannot contain commas, and width and height are parsed untrimmed, so "
     * 200" fails.
     */
    private void printBarcodeCode(String s) {
        if (!fisService.hasFeatureExtra()) {
            return;
        }

        try {
            // expected format: <barcode format>,<width>,<height>,<value>
            final String[] l = s.split(",");
            if (l.length != 4) {
                return;
            }

            final String format = l[0].trim().toUpperCase();
            final BarcodeFormat barcodeFormat = BarcodeFormat.valueOf(format.replaceAll("-", "_"));
            final int width = Integer.parseInt(l[1]);
            final int height = Integer.parseInt(l[2]);
            String value = l[3];
            if (value.equals(FIELD_PFR_NUMBER)) {
                value = invoicePrintRequest.invoiceResponse.invoiceNumber;
            }
            final BufferedImage qrCodeImage = generateQrCodeImage(value, width, height, barcodeFormat);
            final int x = (int) ((image.getWidth() - qrCodeImage.getWidth()) / 2f);
            resizeImageIfNeeded(qrCodeImage.getHeight() + graphics.getFontMetrics().getDescent());
            graphics.drawImage(qrCodeImage, x, (int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), null);
            y += qrCodeImage.getHeight() + graphics.getFontMetrics().getDescent();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    public void textCenterLine(String text, final String fillChar) throws PrinterException {
        if (text == null) {
            text = "";
        }

        final String[] words = text.split(" ");
        String line = "";
        for (String word : words) {
            String tmp = line.isEmpty() ? word : line + ' ' + word;
            if (!textFits(tmp)) {
                line = !line.isEmpty() ? drawTextLineCentered(line, fillChar) + ' ' + word : tmp;
            } else {
                line = tmp;
            }
        }

        line = drawTextLineCentered(line, fillChar);
        while (!line.isEmpty()) {
            line = drawTextLineCentered(line, fillChar);
        }
    }

    @Override
    public void textLine(String text) {
        if (text == null) {
            text = "";
        }
        String[] words = text.split(" ");
        String line = "";
        for (String word : words) {
            String tmp = line.isEmpty() ? word : line + ' ' + word;
            if (!textFits(tmp)) {
                line = !line.isEmpty() ? drawTextLine(line) + ' ' + word : tmp;
            } else {
                line = tmp;
            }
        }

        line = drawTextLine(line);
        while (!line.isEmpty()) {
            line = drawTextLine(line);
        }
    }

    public void textLine(StringBuilder sb) {
        textLine(sb.toString());
    }

    @Override
    public void drawTextAtPosFromLeft(String text, int left, Align align) {
        final int x;
        if (align == Align.Right) {
            x = image.getWidth() - textWidth(text);
        } else if (align == Align.Center) {
            x = (image.getWidth() - textWidth(text)) / 2;
        } else {
            x = left;
        }

        graphics.drawString(text, Math.min(Math.max(x, 0), image.getWidth()), y);
    }

    @Override
    public void drawTextAtPosFromRight(String text, int right, Align align) {
        final int x;
        if (align == Align.Right) {
            x = image.getWidth() - right - textWidth(text);
        } else if (align == Align.Center) {
            x = (image.getWidth() - textWidth(text)) / 2;
        } else {
            x = 0;
        }

        graphics.drawString(text, Math.min(Math.max(x, 0), image.getWidth()), y);
    }

    /**
     * Same splitting as columnDrawTextLine, but on the main canvas and always left-aligned.
     */
    private String drawTextLine(String line) {
        if (line == null) {
            line = "";
        }

        if (!textFits(line)) {
            while (!line.isEmpty()) {
                int i;
                // Finds the longest prefix that fits. If not even one character fits, the line is
                // skipped.
                for (i = 0; i < line.length() && textFits(line.substring(0, i + 1)); i++) {
                }
                if (i == 0) {
                    logger.warn("Text does not fit in line: text={}, width={}", line, image.getWidth());
                    return "";
                }
                drawTextLine(line.substring(0, i));
                line = line.substring(i);
                if (textFits(line)) {
                    break;
                }
            }
            return line;
        }

        // Net advance is one font height: y moves up by the descent to the slot's baseline, the
        // text is drawn, then y moves down by height plus descent. Example: height 24, descent 5,
        // y 24: baseline 19, then y 48.
        resizeImageIfNeeded(-graphics.getFontMetrics().getDescent() + graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent());
        y += -graphics.getFontMetrics().getDescent();
        graphics.drawString(line, 0, y);
        y += graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent();
        return "";
    }

    /**
     * Same splitting as drawTextLine; a fitting line is padded with a space on each side so the
     * fill rules stop short of the text, and drawn centered.
     */
    private String drawTextLineCentered(String line, final String fillType) {
        if (!textFits(line)) {
            while (!line.isEmpty()) {
                int i;
                for (i = 0; i < line.length() && textFits(line.substring(0, i + 1)); i++) {
                }
                if (i == 0) {
                    logger.warn("Text does not fit in line: text={}, width={}", line, image.getWidth());
                    return "";
                }
                drawTextLineCentered(line.substring(0, i), fillType);
                line = line.substring(i);
                if (textFits(line)) {
                    break;
                }
            }
            return line;
        }

        line = line.isEmpty() ? line : " " + line + " ";
        // Vertical middle of the slot, taken before y moves, with integer halving. Example: height
        // 24 and y 48 give 36, the middle of rows 24 to 47.
        final int lineY = (int) (y - (graphics.getFontMetrics().getHeight() / 2));
        final int textX = (image.getWidth() - textWidth(line)) / 2;
        resizeImageIfNeeded(-graphics.getFontMetrics().getDescent() + graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent());
        y += -graphics.getFontMetrics().getDescent();
        graphics.drawString(line, textX, y);
        y += graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent();

        // "-" draws a 2-pixel rule at lineY and lineY - 1 on both sides of the text; "=" draws two
        // such pairs, 2 and 3 pixels above and below lineY; any other fill draws only text. For an
        // empty line textX is half the width, so both halves meet as one full-width rule.
        if (fillType.equals("-")) {
            graphics.drawLine(0, lineY, textX, lineY);
            graphics.drawLine(0, lineY - 1, textX, lineY - 1);

            graphics.drawLine(textX + textWidth(line) + 1, lineY, image.getWidth(), lineY);
            graphics.drawLine(textX + textWidth(line) + 1, lineY - 1, image.getWidth(), lineY - 1);
        } else if (fillType.equals("=")) {
            graphics.drawLine(0, lineY - 2, textX, lineY - 2);
            graphics.drawLine(0, lineY - 3, textX, lineY - 3);

            graphics.drawLine(0, lineY + 2, textX, lineY + 2);
            graphics.drawLine(0, lineY + 3, textX, lineY + 3);

            graphics.drawLine(textX + textWidth(line) + 1, lineY - 2, image.getWidth(), lineY - 2);
            graphics.drawLine(textX + textWidth(line) + 1, lineY - 3, image.getWidth(), lineY - 3);

            graphics.drawLine(textX + textWidth(line) + 1, lineY + 2, image.getWidth(), lineY + 2);
            graphics.drawLine(textX + textWidth(line) + 1, lineY + 3, image.getWidth(), lineY + 3);
        }
        return "";
    }

    /**
     * Width is measured in the main canvas font, also for columns, whose scratch graphics are
     * given the same font.
     */
    private boolean textFits(final String s, final int width) {
        return textWidth(s) <= width;
    }

    private boolean textFits(final String s) {
        return textFits(s, image.getWidth());
    }

    @Override
    public boolean isHtmlSupported() {
        return true;
    }

    @Override
    public void renderHtml(final String html) {
        this.html = html;
    }

    @Override
    public void setFontSizeNormal() {
        // Each size setter replaces the graphics font with a stored font without tracking, so
        // condensed spacing has to be set again afterwards.
        setFontSizeNormal(graphics);
    }

    @Override
    public void setFontSizeLarge() {
        setFontSizeLarge(graphics);
    }

    @Override
    public void setFontSizeNormalBold() {
        setFontSizeNormalBold(graphics);
    }

    @Override
    public void setFontSizeLargeBold() {
        setFontSizeLargeBold(graphics);
    }

    @Override
    public void setLetterSpacingNormal() {
        // Derived from the current font, so size and style are kept and only tracking changes.
        setLetterSpacingNormal(graphics);
    }

    @Override
    public void setLetterSpacingCondensed() {
        setLetterSpacingCondensed(graphics);
    }


    private void setFontSizeNormal(Graphics graphics) {
        graphics.setFont(fontNormal);
    }

    private void setFontSizeLarge(Graphics graphics) {
        graphics.setFont(fontLarge);
    }

    private void setFontSizeNormalBold(Graphics graphics) {
        graphics.setFont(fontNormalBold);
    }

    private void setFontSizeLargeBold(Graphics graphics) {
        graphics.setFont(fontLargeBold);
    }

    private void setLetterSpacingNormal(Graphics graphics) {
        final Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.TRACKING, 0);
        graphics.setFont(graphics.getFont().deriveFont(attributes));
    }

    private void setLetterSpacingCondensed(Graphics graphics) {
        final Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.TRACKING, TextAttribute.TRACKING_TIGHT);
        graphics.setFont(graphics.getFont().deriveFont(attributes));
    }

    @Override
    public int textWidth(String text) {
        // Whole pixels, rounded up, of the text in the current font including its tracking.
        return (int) Math.ceil(graphics.getFont().getStringBounds(text, graphics.getFontRenderContext()).getWidth());
    }

    /**
     * These return the base fonts, without any letter spacing.
     */
    protected Font getFontNormal() {
        return fontNormal;
    }

    protected Font getFontLarge() {
        return fontLarge;
    }

    /**
     * When drawing n more pixels from y would reach the bottom, the canvas is replaced by one of
     * double height, doubled again while still below n, with the old pixels copied to the top.
     * Example: height 10000, y 9990, n 24 gives 20000 rows. Callers invoke it before drawing.
     */
    private void resizeImageIfNeeded(float n) {
        if (y + n >= image.getHeight()) {
            int newHeight = image.getHeight() * 2;
            while (newHeight < n) {
                newHeight *= 2;
            }
            BufferedImage newImage = new BufferedImage(image.getWidth(), newHeight, IMAGE_TYPE);
            Graphics2D newGraphics = newImage.createGraphics();
            // Same white fill and XOR setup as begin; copying in XOR mode onto white keeps black
            // pixels black and white ones white.
            newGraphics.setColor(Color.WHITE);
            newGraphics.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
            newGraphics.setColor(Color.BLACK);
            newGraphics.setXORMode(Color.WHITE);
            newGraphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
            // The new graphics get the normal font with no tracking, whatever size or spacing was
            // active before.
            setFontSizeNormal(newGraphics);
            // image and graphics are swapped together; y stays valid because old content keeps its
            // rows.
            graphics.dispose();
            image = newImage;
            graphics = newGraphics;
        }
    }

    /**
     * Order sent: reset, custom begin command, begin feed lines, image bands, end feed lines, cut,
     * drawer if requested, custom end command.
     */
    protected void escPosPrintReceipt(final OutputStream os, final BufferedImage image, final boolean openCashDrawer) throws IOException {
        final int receiptSplitMaxHeight = printerSettings.receiptSplitMaxHeight != null ? printerSettings.receiptSplitMaxHeight : 0;
        // Band height is receiptSplitMaxHeight when positive, else 2000 rows.
        final int maxImageHeight = receiptSplitMaxHeight > 0 ? receiptSplitMaxHeight : 2000;
        final int bitmapWidth = image.getWidth();
        // Row width in bytes, rounded up, split into low and high bytes. Example: 576 pixels give
        // 72 bytes, xL 72 and xH 0.
        final int bytesByLine = (int) Math.ceil(bitmapWidth / 8f);
        final int xH = bytesByLine / 256;
        final int xL = bytesByLine - xH * 256;

        int y = 0;

        // RESET
        os.write(RESET_PRINTER);

        escPosCustomCommand(os, printerSettings.receiptCustomCommandBegin);

        // FEED LINES BEGIN
        escPosFeedLines(os, printerSettings.receiptFeedLinesBegin);

        // PRINT
        while (y < image.getHeight()) {
            final int height = Math.min(image.getHeight() - y, maxImageHeight);
            final int yH = height / 256;
            final int yL = height - yH * 256;

            // Each band header carries the width in bytes and the band height as low and high
            // bytes. Example: 2000 rows give yH 7 and yL 208, since 7 × 256 + 208 = 2000; a
            // 4500-row image goes out as 2000, 2000 and 500.
            os.write(new byte[]{29, 118, 48, 0, (byte) xL, (byte) xH, (byte) yL, (byte) yH});
            os.write(imageToBytes(image, y, y + height));

            y += height;
        }

        // FEED LINES END
        escPosFeedLines(os, printerSettings.receiptFeedLinesEnd);

        escPosCutPaper(os);

        if (openCashDrawer) {
            escPosOpenDrawer(os);
        }

        escPosCustomCommand(os, printerSettings.receiptCustomCommandEnd);
    }

    /**
     * A zero or negative count writes nothing.
     */
    protected void escPosFeedLines(final OutputStream os, int lines) throws IOException {
        for (int i = 0; i < lines; i++) {
            os.write(NEW_LINE);
        }
    }

    protected void escPosCutPaper(final OutputStream os) throws IOException {
        // Modes not listed write nothing, leaving the paper uncut.
        switch (printerSettings.receiptCutPaper) {
            case FeedAndCutPaper:
                os.write(FEED_AND_CUT_PAPER);
                break;
            case CutPaper:
                os.write(CUT_PAPER);
                break;
        }
    }

    protected void escPosOpenDrawer(final OutputStream os) throws IOException {
        // Each drawer command is followed by CR LF; other values send nothing.
        switch (printerSettings.receiptOpenCashDrawer) {
            case Epson_1:
                os.write(OPEN_CASH_DRAWER_1_EPSON);
                os.write(NEW_LINE);
                break;
            case Epson_2:
                os.write(OPEN_CASH_DRAWER_2_EPSON);
                os.write(NEW_LINE);
                break;
            case M80_1:
                os.write(OPEN_CASH_DRAWER_1_M80);
                os.write(NEW_LINE);
                break;
            case M80_2:
                os.write(OPEN_CASH_DRAWER_2_M80);
                os.write(NEW_LINE);
                break;
        }
    }

    /**
     * The setting is a hex string turned into raw bytes; null sends nothing.
     */
    protected void escPosCustomCommand(final OutputStream os, final String command) throws IOException {
        if (command != null) {
            logger.debug("CMD: {}", Utils.byteArrayToHexString(Utils.hexStringToByteArray(command)));
            os.write(Utils.hexStringToByteArray(command));
        }
    }

    /**
     * Writes the whole image as one CPCL job with no banding: a header with the fixed thermal DPI
     * values and the image height, JOURNAL, a CG command with bytes per row and height, the raw
     * rows, then PRINT.
     */
    protected void cpclPrintReceipt(final OutputStream os, final BufferedImage image) throws IOException {
        final int bytesByLine = (int) Math.ceil(image.getWidth() / 8f);

        os.write(String.format("! 0 %s %s %s 1\r\nJOURNAL\r\nCG %s %s 0 0 ",
                DEFAULT_DPI_THERMAL, DEFAULT_DPI_THERMAL, image.getHeight(),
                bytesByLine, image.getHeight()).getBytes(StandardCharsets.UTF_8));

        os.write(imageToBytes(image, 0, image.getHeight()));

        os.write("\r\n".getBytes(StandardCharsets.UTF_8));
        os.write("PRINT\r\n".getBytes(StandardCharsets.UTF_8));
        os.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Packs rows y1 up to y2, capped at the image height, one bit per pixel with the leftmost
     * pixel in the most significant bit, bytesByLine bytes per row.
     */
    protected static byte[] imageToBytes(final BufferedImage image, final int y1, final int y2) {
        final int maxY = Math.min(y2, image.getHeight());
        final int bytesByLine = (int) Math.ceil(image.getWidth() / 8f);
        final byte[] imageBytes = new byte[bytesByLine * (maxY - y1)];
        int i = 0;
        for (int y = y1; y < maxY; y++) {
            for (int x = 0; x < image.getWidth(); x += 8) {
                // pack 8 pixels into one byte, dark pixels set the bit
                byte n = 0;
                for (int k = 0; k < 8; k++) {
                    n <<= 1;
                    // Pixels past the right edge count as white, so the unused bits of a row's
                    // last byte stay 0. Example: a 578-pixel width gives 73 bytes per row, the
                    // last holding 2 pixels.
                    final int pixel = x + k < image.getWidth() ? image.getRGB(x + k, y) : Color.WHITE.getRGB();
                    // For a gray image the low byte of the ARGB value is the gray level; 128 or
                    // darker sets the bit. Example: a dark first pixel with seven light ones gives
                    // 0x80.
                    final int color = pixel & 0xFF;
                    if (color <= 128) {
                        n |= 0x01;
                    }
                }
                imageBytes[i++] = n;
            }
        }
        return imageBytes;
    }
}
