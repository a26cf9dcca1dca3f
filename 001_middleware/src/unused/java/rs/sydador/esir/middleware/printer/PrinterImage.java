/*
 * Renders a receipt into one grayscale bitmap and offers it as base64 PNG, or as ESC/POS or CPCL
 * raster bytes that subclasses can send. A caller brackets the drawing calls between begin and
 * end. begin clears the canvas and draws the header, and end draws the footer and crops the canvas
 * to the height used. All drawing methods share the canvas, its Graphics2D and the vertical cursor
 * y, which they keep one font height below the top of the next free strip; each draws at ceil(y)
 * minus that height and then advances y. The canvas doubles in height when a strip would reach its
 * bottom.
 */
package rs.sydador.esir.middleware.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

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
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public abstract class PrinterImage extends Printer {
  private static final Logger logger = LoggerFactory.getLogger(PrinterImage.class);

  /**
   * Only the starting canvas height in pixels, since resizeImageIfNeeded doubles it on demand and
   * end crops it back.
   */
  private static final int MAX_HEIGHT = 10000;
  /**
   * One gray byte per pixel; imageToBytes later thresholds each pixel to one bit.
   */
  private static final int IMAGE_TYPE = BufferedImage.TYPE_BYTE_GRAY;
  private static final byte[] RESET_PRINTER = new byte[] { 27, 64 };
  private static final byte[] CUT_PAPER = new byte[] { 29, 86, 65, 0 };

  private final ConfigService configService;

  private BufferedImage image;
  private Graphics2D graphics;
  /**
   * Kept as a float and rounded up only when placing images and columns.
   */
  private float y;

  /**
   * Shared by all instances. While it is still null, because the resource is missing or
   * unreadable, each new instance tries loading it again and otherwise uses the monospaced system
   * font.
   */
  private static Font customFont;
  private final Font fontNormal;
  private final Font fontLarge;

  public PrinterImage(final Context context) {
    super(context);

    if (customFont == null) {
      try (final InputStream is = PrinterImage.class.getResourceAsStream("/printer_font.ttf")) {
        if (is == null) {
          throw new IOException("Unable to load font resource file");
        }
        customFont = Font.createFont(Font.TRUETYPE_FONT, is);
        logger.info("Using custom font for printing: " + customFont.getFontName());
      } catch (final IOException | FontFormatException ignore) {
        logger.warn("Error loading custom font, using default fonts");
      }
    }

    configService = context.configService;
    // The canvas exists from here, but begin must still paint it white and set the font before
    // anything is drawn.
    image = new BufferedImage(getReceiptWidth(), MAX_HEIGHT, IMAGE_TYPE);
    graphics = image.createGraphics();

    fontNormal = customFont != null ?
        customFont.deriveFont(Font.PLAIN, getReceiptFontSizeNormal()) :
        new Font(Font.MONOSPACED, Font.PLAIN, getReceiptFontSizeLarge());

    fontLarge = customFont != null ?
        customFont.deriveFont(Font.PLAIN, getReceiptFontSizeLarge()) :
        new Font(Font.MONOSPACED, Font.PLAIN, getReceiptFontSizeLarge());
  }

  @Override
  public List<String> getAvailablePrinters() {
    return Collections.singletonList("Internal");
  }

  @Override
  public void checkStatus() throws PrinterException {}

  @Override
  public void begin() throws PrinterException {
    setFontSizeNormal();
    setLetterSpacingCondensed();

    // init graphics
    graphics.setColor(Color.WHITE);
    // With black as the color and white as the XOR color, black drawn over white gives black and
    // black drawn over black gives white, so overlapping marks invert each other instead of
    // stacking.
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setColor(Color.BLACK);
    graphics.setXORMode(Color.WHITE);

    // Puts the top of the first strip at row 0: with a 24-pixel font, y is 24 and the first item
    // is drawn at 24 minus 24.
    y = graphics.getFontMetrics().getHeight();

    // Request values override configured ones item by item, so a null header image in the request
    // falls back to the setting even when the request supplies its own header lines.
    if (!skipHeaderAndFooter) {
      imageBase64(invoicePrintRequest.receiptHeaderImage != null ?
          invoicePrintRequest.receiptHeaderImage :
          configService.settings.receiptHeaderImage);

      textLines(invoicePrintRequest.receiptHeaderTextLines != null ?
          invoicePrintRequest.receiptHeaderTextLines :
          configService.settings.receiptHeaderTextLines);
    }
  }

  @Override
  public void end() throws PrinterException {
    if (!skipHeaderAndFooter) {
      textLines(invoicePrintRequest.receiptFooterTextLines != null ?
          invoicePrintRequest.receiptFooterTextLines :
          configService.settings.receiptFooterTextLines);

      imageBase64(invoicePrintRequest.receiptFooterImage != null ?
          invoicePrintRequest.receiptFooterImage :
          configService.settings.receiptFooterImage);
    }

    graphics.dispose();

    // ceil(y) minus one font height is the top of the next free strip, which equals the height
    // used; with a 24-pixel font and y ending at 500, the receipt is 476 rows tall.
    image = cropImage(image, (int) Math.ceil(y) - graphics.getFontMetrics().getHeight());
  }

  /**
   * Before end this is the full-height canvas; after end it is the cropped receipt that
   * escPosPrintReceipt or cpclPrintReceipt turn into device bytes.
   */
  protected BufferedImage getImage() {
    return image;
  }

  @Override
  public String getImagePngBase64() throws PrinterException {
    try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      ImageIO.write(image, "png", os);
      return Utils.base64encode(os.toByteArray());
    } catch (final IOException e) {
      logger.error("Exception: {}", e.toString());
      throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
    }
  }

  @Override
  public void keyValueLine(String key, String value) throws PrinterException {
    if (value == null || value.isEmpty()) {
      return;
    }

    key = key != null ? key + " " : "";

    final float keyWidth = (float) (100 * textWidth(key)) / image.getWidth();
    columns(new Column[] {
        new Column(key, keyWidth, Align.Left),
        new Column(value, 100 - keyWidth, Align.Right)
    });
  }

  @Override
  public void columns(final Column[] columns) {
    int maxY = 0, x = 0, totalPx = 0;
    for (final Column column : columns) {
      column.widthPx = Math.round(image.getWidth() * column.widthPercent / 100);
      totalPx += column.widthPx;
    }
    // Rounding can leave the pixel widths short of or past the receipt width, so the last column
    // absorbs the difference. On a 100-pixel receipt, three 33.33 percent columns round to 33
    // each, and the last grows to 34.
    columns[columns.length - 1].widthPx += image.getWidth() - totalPx;

    for (final Column column : columns) {
      final BufferedImage columnImage = columnRender(column);

      // Growth is checked against each column's own height before that column is drawn.
      resizeImageIfNeeded(columnImage.getHeight());
      graphics.drawImage(columnImage, x,  (int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), null);

      x += columnImage.getWidth();
      if (columnImage.getHeight() > maxY) {
        maxY = columnImage.getHeight();
      }
    }

    y += maxY;
  }

  /**
   * Scratch canvas for one column: as wide as the column and a fixed 1000 rows tall. It is
   * prepared white in XOR mode like the main canvas and has its own baseline cursor.
   */
  private static class ColumnRender {
    Graphics2D graphics;
    BufferedImage image;
    float y;

    public ColumnRender(final Column column) {
      image = new BufferedImage(column.widthPx, 1000, IMAGE_TYPE);
      graphics = image.createGraphics();
      graphics.setColor(Color.WHITE);
      graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
      graphics.setColor(Color.BLACK);
      graphics.setXORMode(Color.WHITE);
    }
  }

  /**
   * Wraps the text at spaces into lines no wider than the column and draws them on a scratch
   * canvas in the normal, condensed style. The cursor starts at the ascent, which is the first
   * baseline, and each line adds one font height. Subtracting the ascent at the end leaves lines
   * times height, so three lines of a 20-pixel font crop to 60 rows. Empty text still gives one
   * blank line.
   */
  private BufferedImage columnRender(final Column column) {
    final ColumnRender columnRender = new ColumnRender(column);

    String text = column.value;
    setFontSizeNormal(columnRender.graphics);
    setLetterSpacingCondensed(columnRender.graphics);
    columnRender.y = columnRender.graphics.getFontMetrics().getAscent();

    String[] words = text.split(" ");
    String line = "";
    for (int i = 0; i < words.length; i++) {
      final String tmp = line.isEmpty() ? words[i] : line + ' ' + words[i];

      // When the next word would overflow, the line so far is drawn and the word starts a new
      // line. A single word already too wide on its own is kept whole here and split later by
      // columnDrawTextLine.
      if (!textFits(tmp, columnRender.image.getWidth())) {
        line = !line.isEmpty() ?
            columnDrawTextLine(columnRender, column.align, line) + ' ' + words[i] :
            tmp;
      } else {
        line = tmp;
      }
    }

    // Drains what is left after the last word; columnDrawTextLine returns a non-empty remainder
    // only when it had to cut the line.
    line = columnDrawTextLine(columnRender, column.align, line);
    while (!line.isEmpty()) {
      line = columnDrawTextLine(columnRender, column.align, line);
    }

    columnRender.y -= columnRender.graphics.getFontMetrics().getAscent();
    columnRender.graphics.dispose();
    return cropImage(columnRender.image, (int) Math.ceil(columnRender.y));
  }

  /**
   * Draws one line at the column cursor, flush with the column's right edge when right-aligned and
   * at x 0 otherwise, and returns an empty string. A line too wide for the column is cut into the
   * longest prefixes that fit, each drawn by a recursive call, and the uncut rest is returned once
   * it passes the fit check.
   */
  private String columnDrawTextLine(final ColumnRender columnRender, final Align columnAlign, String line) {
    if (!textFits(line, columnRender.image.getWidth())) {
      while (!line.isEmpty()) {
        int i;
        // The loop body is empty; it only counts how many leading characters fit.
        for (i = 0; i < line.length() && textFits(line.substring(0, i + 1), columnRender.image.getWidth()); i++);
        columnDrawTextLine(columnRender, columnAlign, line.substring(0, i));
        line = line.substring(i);
        if (textFits(line)) {
          return line;
        }
      }
      return line;
    }

    if (columnAlign == Align.Right) {
      columnRender.graphics.drawString(line, columnRender.image.getWidth() - textWidth(line), columnRender.y);
    } else {
      columnRender.graphics.drawString(line, 0, columnRender.y);
    }

    columnRender.y += columnRender.graphics.getFontMetrics().getHeight();
    return "";
  }

  /**
   * Encodes the data as a QR code with the lowest error-correction level and no quiet zone. It
   * then copies the bit matrix pixel by pixel into a gray bitmap of the requested size, black for
   * set modules. An encoding failure becomes a PrinterException with the QR-code status.
   */
  private BufferedImage generateQrCodeImage(final String data, final int width, final int height) throws PrinterException {
    final Map<EncodeHintType, String> hints = new HashMap<>();
    hints.put(EncodeHintType.ERROR_CORRECTION, "L");
    hints.put(EncodeHintType.MARGIN, "0");

    try {
      final BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, width, height, hints);

      final BufferedImage qrCodeImage = new BufferedImage(width, height, IMAGE_TYPE);
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          final boolean pixel = matrix.get(x, y);
          qrCodeImage.setRGB(x, y, pixel ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
        }
      }
      return qrCodeImage;
    } catch (final WriterException e) {
      logger.error("Exception: ", e);
      throw new PrinterException(StatusCode.ERROR_QRCODE, "Qrcode generating error");
    }
  }

  @Override
  public void qrCode(final String qrCodeBase64, final String verificationUrl) throws PrinterException {
    final BufferedImage qrCodeImage = Utils.isNullOrEmpty(qrCodeBase64) ?
        generateQrCodeImage(verificationUrl, image.getWidth(), image.getWidth()) :
        readImageFromBase64String(qrCodeBase64);

    // For an image wider than the receipt the offset is negative, so equal amounts are clipped on
    // both sides.
    final int x = (int) ((image.getWidth() - qrCodeImage.getWidth()) / 2f);
    resizeImageIfNeeded(qrCodeImage.getHeight() + graphics.getFontMetrics().getDescent());
    graphics.drawImage(qrCodeImage, x, (int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), null);
    y += qrCodeImage.getHeight() + graphics.getFontMetrics().getDescent();
  }

  @Override
  public String generateQrCodeGifBase64(final String data, final int width, final int height) throws PrinterException {
    try {
      final BufferedImage qrCodeImage = generateQrCodeImage(data, width, height);

      try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
        ImageIO.write(qrCodeImage, "gif", os);
        return Utils.base64encode(os.toByteArray());
      }
    } catch (final IOException e) {
      logger.error("Exception: ", e);
      throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
    }
  }

  @Override
  public void imageBase64(final String dataBase64) throws PrinterException {
    if (Utils.isNullOrEmpty(dataBase64)) {
      return;
    }

    final BufferedImage newImage = readImageFromBase64String(dataBase64);
    final int x = newImage.getWidth() < image.getWidth() ? (image.getWidth() - newImage.getWidth()) / 2 : 0;
    resizeImageIfNeeded(newImage.getHeight() + graphics.getFontMetrics().getDescent());
    // Like text and columns, images are drawn at y minus the font height. An image
    // wider than the receipt is drawn squeezed to the receipt width but keeps its original height.
    graphics.drawImage(newImage, x, (int) Math.ceil(y) - graphics.getFontMetrics().getHeight(), Math.min(image.getWidth(), newImage.getWidth()), newImage.getHeight(), null);
    y += newImage.getHeight() + graphics.getFontMetrics().getDescent();
  }

  /**
   * Base64-decodes the string and reads it with ImageIO; an I/O error becomes a PrinterException.
   */
  private BufferedImage readImageFromBase64String(final String dataBase64) throws PrinterException {
    try (final InputStream is = new ByteArrayInputStream(Utils.base64decode(dataBase64))) {
      return ImageIO.read(is);
    } catch (final IOException e) {
      logger.error("Exception: {}", e.toString());
      throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Exception: " + e);
    }
  }

  /**
   * Returns full-width rows starting at y; BufferedImage.getSubimage shares pixel data with the
   * source rather than copying it, and throws when the rows fall outside the image.
   */
  public BufferedImage cropImage(final BufferedImage image, int y, final int height) {
    return image.getSubimage(0, y, image.getWidth(), height);
  }

  public BufferedImage cropImage(final BufferedImage image, final int height) {
    return cropImage(image, 0, height);
  }

  /**
   * True only when every pixel in row y of the canvas is pure white.
   */
  public boolean isEmptyLine(final int y) {
    for (int x = 0; x < image.getWidth(); x++) {
      if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null list draws nothing. Each entry is centred with a space fill, which matches neither rule
   * style, so no rules are drawn.
   */
  private void textLines(final List<String> textLines) throws PrinterException {
    if (textLines == null) {
      return;
    }
    for (final String l : textLines) {
      textCenterLine(l, " ");
    }
  }

  @Override
  public void textCenterLine(String text, final String fillChar) throws PrinterException {
    if (text == null) {
      text = "";
    }

    String[] words = text.split(" ");
    String line = "";
    for (int i = 0; i < words.length; i++) {
      final String tmp = line.isEmpty() ? words[i] : line + ' ' + words[i];

      if (!textFits(tmp)) {
        line = !line.isEmpty() ?
            drawTextLineCentered(line, fillChar) + ' ' + words[i] :
            tmp;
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
    for (int i = 0; i < words.length; i++) {
      final String tmp = line.isEmpty() ? words[i] : line + ' ' + words[i];

      if (!textFits(tmp)) {
        line = !line.isEmpty() ?
            drawTextLine(line) + ' ' + words[i] :
            tmp;
      } else {
        line = tmp;
      }
    }

    line = drawTextLine(line);
    while (!line.isEmpty()) {
      line = drawTextLine(line);
    }
  }

  public void textLine(final StringBuilder sb) {
    textLine(sb.toString());
  }

  /**
   * Draws one line with its baseline one descent above the cursor, then advances the cursor by one
   * font height in all. Overlong input is cut into the widest prefixes that fit and the rest is
   * returned, as in columnDrawTextLine.
   */
  private String drawTextLine(String line) {
    if (line == null) {
      line = "";
    }

    if (!textFits(line)) {
      while (!line.isEmpty()) {
        int i;
        for (i = 0; i < line.length() && textFits(line.substring(0, i + 1)); i++);
        drawTextLine(line.substring(0, i));
        line = line.substring(i);
        if (textFits(line)) {
          return line;
        }
      }
      return line;
    }

    // The terms sum to one font height, and growth is checked before the cursor moves.
    resizeImageIfNeeded(-graphics.getFontMetrics().getDescent() + graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent());

    // The baseline is the strip top plus the height minus the descent, so descenders end exactly
    // at the strip's bottom edge.
    y += -graphics.getFontMetrics().getDescent();
    graphics.drawString(line,0, y);
    y += graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent();

    return "";
  }

  /**
   * Centres a line on the receipt. A fill of "-" or "=" draws horizontal rules from both edges up
   * to the text; any other fill draws the text only.
   */
  private String drawTextLineCentered(String line, final String fillType)  {
    if (!textFits(line)) {
      while (!line.isEmpty()) {
        int i;
        for (i = 0; i < line.length() && textFits(line.substring(0, i + 1)); i++);
        drawTextLineCentered(line.substring(0, i), fillType);
        line = line.substring(i);
        if (textFits(line)) {
          return line;
        }
      }
      return line;
    }

    // Non-empty text gets a space on each side, so the rules stop one space short of the letters.
    // Empty text makes textX the middle of the receipt, which gives a rule across the full width
    // with a one-pixel gap in the centre.
    line = line.isEmpty() ? line : " " + line + " ";
    // Taken before y moves, this is the vertical middle of the current strip, whose top is y minus
    // the font height; y 48 with a 24-pixel font gives row 36.
    final int lineY = (int) (y - graphics.getFontMetrics().getHeight() / 2);
    final int textX = (image.getWidth() - textWidth(line)) / 2;

    resizeImageIfNeeded(-graphics.getFontMetrics().getDescent() + graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent());

    y += -graphics.getFontMetrics().getDescent();
    graphics.drawString(line, textX, y);
    y += graphics.getFontMetrics().getHeight() + graphics.getFontMetrics().getDescent();

    // "-" draws a two-pixel rule at lineY and the row above it. "=" draws two two-pixel rules at
    // lineY-3 and lineY-2 and at lineY+2 and lineY+3, which for lineY 36 are rows 33, 34, 38 and
    // 39.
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

  private boolean textFits(final String s, final int width) {
    return textWidth(s) <= width;
  }

  private boolean textFits(final String s) {
    return textFits(s, image.getWidth());
  }

  @Override
  public void setFontSizeNormal() {
    setFontSizeNormal(graphics);
  }

  @Override
  public void setFontSizeLarge() {
    setFontSizeLarge(graphics);
  }

  @Override
  public void setLetterSpacingNormal() {
    setLetterSpacingNormal(graphics);
  }

  @Override
  public void setLetterSpacingCondensed() {
    setLetterSpacingCondensed(graphics);
  }

  private void setFontSizeNormal(final Graphics graphics) {
    graphics.setFont(fontNormal);
  }
  private void setFontSizeLarge(final Graphics graphics) {
    graphics.setFont(fontLarge);
  }

  /**
   * Derives the context's current font with a TRACKING attribute: 0 here and TRACKING_TIGHT in the
   * condensed variant, keeping the font's size.
   */
  private void setLetterSpacingNormal(final Graphics graphics) {
    final Map<TextAttribute, Object> attributes = new HashMap<>();
    attributes.put(TextAttribute.TRACKING, 0);
    graphics.setFont(graphics.getFont().deriveFont(attributes));
  }

  private void setLetterSpacingCondensed(final Graphics graphics) {
    final Map<TextAttribute, Object> attributes = new HashMap<>();
    attributes.put(TextAttribute.TRACKING, TextAttribute.TRACKING_TIGHT);
    graphics.setFont(graphics.getFont().deriveFont(attributes));
  }

  @Override
  public int textWidth(final String text) {
    return (int) Math.ceil(graphics.getFont().getStringBounds(text, graphics.getFontRenderContext()).getWidth());
  }

  protected Font getFontNormal() {
    return fontNormal;
  }

  protected Font getFontLarge() {
    return fontLarge;
  }

  /**
   * When drawing n more pixels below the cursor would reach the bottom, copies the canvas onto a
   * new white canvas twice as tall. It doubles only once per call. The new context gets the same
   * XOR mode but only the normal font; a large size or tracking on the old context is not carried
   * over.
   */
  private void resizeImageIfNeeded(final float n) {
    if (y + n >= image.getHeight()) {
      final BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight() * 2, IMAGE_TYPE);
      final Graphics2D newGraphics = newImage.createGraphics();
      newGraphics.setColor(Color.WHITE);
      newGraphics.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
      newGraphics.setColor(Color.BLACK);
      newGraphics.setXORMode(Color.WHITE);
      newGraphics.drawImage(image, 0, 0,image.getWidth(), image.getHeight(), null);
      setFontSizeNormal(newGraphics);

      // The old context is disposed and both fields are replaced together, because every later
      // drawing call reads them.
      graphics.dispose();
      image = newImage;
      graphics = newGraphics;
    }
  }

  /**
   * Writes the bitmap as ESC/POS raster commands: a reset, one GS v 0 block per horizontal band,
   * then a cut. The band height is the receiptSplitMaxHeight setting, and a null, zero or negative
   * value means one band for the whole image. The image parameter and local y shadow the fields of
   * the same names.
   */
  protected void escPosPrintReceipt(final OutputStream os, final BufferedImage image) throws IOException {
    // calculate receipt split max height
    final int receiptSplitMaxHeight = configService.settings.receiptSplitMaxHeight != null ?
        configService.settings.receiptSplitMaxHeight : 0;
    final int maxImageHeight = receiptSplitMaxHeight > 0 ? receiptSplitMaxHeight : Integer.MAX_VALUE;

    final int bitmapWidth = image.getWidth();

    // Number of bytes for a line
    final int bytesByLine = (int) Math.ceil(bitmapWidth / 8F);
    // The row width in bytes is sent as low byte, then high byte: 576 pixels make 72 bytes, so xL
    // is 72 and xH 0; 2100 pixels make 263 bytes, so xL is 7 and xH 1.
    final int xH = bytesByLine / 256;
    final int xL = bytesByLine - (xH * 256);

    // print bits
    os.write(RESET_PRINTER);
    int y = 0;
    while (y < image.getHeight()) {
      // All bands but the last are full; a 1000-row image with a limit of 400 goes out as 400, 400
      // and 200 rows, each with its own header.
      final int height = Math.min(image.getHeight() - y, maxImageHeight);
      final int yH = height / 256;
      final int yL = height - (yH * 256);

      // GS v 0  m xL xH yL yH d1...dk
      final byte[] header = {
          29, 118, 48, 0,
          (byte) xL,
          (byte) xH,
          (byte) yL,
          (byte) yH
      };
      os.write(header);

      os.write(imageToBytes(image, y, y + height));
      y += height;
    }
    os.write(CUT_PAPER);
  }

  /**
   * Writes the bitmap as one CPCL label in a single piece, never split. A header giving the image
   * height is followed by a CG graphic of bytesByLine bytes per row by height rows at position 0
   * 0, then the packed bits and PRINT.
   */
  protected void cpclPrintReceipt(final OutputStream os, final BufferedImage image) throws IOException {
    final int bytesByLine = (int) Math.ceil(image.getWidth() / 8F);

    // init print
    os.write(String.format("! 0 203 203 %s 1\r\nJOURNAL\r\nCG %s %s 0 0 ", image.getHeight(), bytesByLine, image.getHeight()).getBytes(StandardCharsets.UTF_8));

    // print bits
    os.write(imageToBytes(image, 0, image.getHeight()));

    os.write("\r\n".getBytes(StandardCharsets.UTF_8));

    // print request
    os.write("PRINT\r\n".getBytes(StandardCharsets.UTF_8));

    os.write("\r\n".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Packs rows from y1 up to but not including y2, clamped to the image height, at one bit per
   * pixel with the leftmost pixel in the most significant bit. Each row is padded to whole bytes:
   * a 10-pixel row takes two bytes, and the six padding bits count as white. A start at or past
   * the end gives an empty array.
   */
  protected static byte[] imageToBytes(final BufferedImage image, final int y1, final int y2) {
    final int bytesByLine = (int) Math.ceil(image.getWidth() / 8F);
    // only the rows between y1 and y2 are packed
    final int rows = Math.max(0, Math.min(y2, image.getHeight()) - y1);
    final byte[] imageBytes = new byte[bytesByLine * rows];
    int i = 0;
    for (int y = y1; y < Math.min(y2, image.getHeight()); y++) {
      for (int x = 0; x < image.getWidth(); x += 8) {
        byte n = 0;
        for (int k = 0; k < 8; k++){
          n <<= 1;
          final int pixel = x+k < image.getWidth() ? image.getRGB(x + k, y) : Color.WHITE.getRGB();
          // In a gray image the three channels are equal, so the low 8 bits are the gray level;
          // levels up to 128 count as dark and set the bit.
          final int color = pixel & 0xFF;
          if (color <= (128)) {
            n |= 1;
          }
        }
        imageBytes[i++] = n;
      }
    }
    return imageBytes;
  }
}
