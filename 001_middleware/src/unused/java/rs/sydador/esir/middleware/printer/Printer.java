package rs.sydador.esir.middleware.printer;

import java.util.List;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Generic printer API
 */
public abstract class Printer {
    public enum Align {
        Left,
        Right
    }

    /**
     * Class to store single column information for Printer.columns() method
     */
    public static class Column {
        /**
         * Empty or null values become a single space in the constructor.
         */
        public String value;
        /**
         * Fraction of the full line width, from 0.0 to 1.0.
         */
        public float widthPercent;
        /**
         * Starts at 0; it is left for the concrete printer to fill in from widthPercent.
         */
        public int widthPx;
        public Align align;

        /**
         * Single column attributes
         * @param value Column value
         * @param widthPercent Banner part (0.0 - 1.0) width
         */
        public Column(String value, float widthPercent, Align align) {
            this.value = Utils.isNullOrEmpty(value) ? " " : value;
            this.widthPercent = widthPercent;
            this.widthPx = 0;
            this.align = align;
        }
    }

    protected String printerName = null;
    protected Settings.PrinterType printerType = null;
    protected boolean renderOnly = false;
    protected boolean skipHeaderAndFooter = false;
    protected InvoicePrintRequest invoicePrintRequest = null;

    private final ConfigService configService;

    /**
     * Printer handler
     * @param context Application context
     */
    protected Printer(Context context) {
        this.configService = context.configService;
        // Reads the configured name and type once, when the printer is built. Later changes to the
        // settings are not picked up unless setPrinter is called again.
        setPrinter(configService.settings.printerName, context.configService.settings.printerType);
    }

    /**
     * Select default printer
     */
    public void setPrinter(String name, Settings.PrinterType type) {
        this.printerName = name;
        // A null type falls back to EscPos, so printerType is never null after this call.
        this.printerType = type != null ? type : Settings.PrinterType.EscPos;
    }

    public void setRenderOnly(boolean flag) {
        this.renderOnly = flag;
    }

    public void setSkipHeaderAndFooter(boolean flag) {
        this.skipHeaderAndFooter = flag;
    }

    public void setInvoicePrintRequest(InvoicePrintRequest request) {
        this.invoicePrintRequest = request;
    }

    /**
     * Retrieve a list of available printers
     * @return List of printer names
     */
    public abstract List<String> getAvailablePrinters();

    /**
     * Retrieve a list of available printer types
     * @return List of printer type names
     */
    public abstract List<String> getAvailablePrinterTypes();

    /**
     * Retrieve receipt width
     * @return Receipt width
     */
    public int getReceiptWidth() {
        // These getters read the settings on every call, so they reflect the current values of the
        // settings object rather than a copy taken at construction.
        return configService.settings.receiptWidth;
    }

    /**
     * Retrieve normal font size
     * @return Normal font size
     */
    public int getReceiptFontSizeNormal() {
        return configService.settings.receiptFontSizeNormal;
    }

    /**
     * Retrieve large font size
     * @return Large font size
     */
    public int getReceiptFontSizeLarge() {
        return configService.settings.receiptFontSizeLarge;
    }

    /**
     * Retrieve normal character spacing
     * @return Normal character spacing
     */
    public float getReceiptLetterSpacingNormal() {
        return configService.settings.receiptLetterSpacingNormal;
    }


    /**
     * Retrieve condensed character spacing
     * @return Condensed character spacing
     */
    public float getReceiptLetterSpacingCondensed() {
        return configService.settings.receiptLetterSpacingCondensed;
    }

    /**
     * Retrieve printer DPI
     * @return Printer DPI
     */
    public abstract int getDpi();

    /**
     * Check printer status
     * @throws PrinterException When printer is unavailable
     */
    public abstract void checkStatus() throws PrinterException;

    /**
     * Initialize a new print job
     * @throws PrinterException When printer is unavailable
     */
    public abstract void begin() throws PrinterException;

    /**
     * Finalize the print job
     * @throws PrinterException When printer is unavailable
     */
    public abstract void end() throws PrinterException;

    /**
     * Retrieve last rendered image as base64 string in PNG format
     * @return Base64 encoded PNG string
     */
    public abstract String getImagePngBase64() throws PrinterException;

    /**
     * Prints a single centered line of text
     * @param text Text
     * @param fill Fill left and right of text
     * @throws PrinterException When printer is unavailable
     */
    public abstract void textCenterLine(String text, String fill) throws PrinterException;

    /**
     * Prints a single centered line of text
     * @param text Text
     * @throws PrinterException When printer is unavailable
     */
    public void textCenterLine(String text) throws PrinterException {
        // A single space fills both sides, giving plain centered text.
        textCenterLine(text, " ");
    }

    /**
     * Prints a single line of text with key-value pair (key is left aligned, value right aligned)
     * @param key The key part
     * @param value The value part
     * @throws PrinterException When printer is unavailable
     */
    public abstract void keyValueLine(String key, String value) throws PrinterException;

    /**
     * Prints a line of text with multiple columns
     * @param columns List of columns to print
     * @throws PrinterException When printer is unavailable
     */
    public abstract void columns(Column[] columns) throws PrinterException;

    /**
     * Prints a Qr Code
     * @param qrData QR data content
     * @param qrCaption Optional QR caption
     * @throws PrinterException When printer is unavailable
     */
    public abstract void qrCode(String qrData, String qrCaption) throws PrinterException;

    /**
     * Generates Qr Code Gif image and returns it as a base64 string
     * @param qrData QR data content
     * @param widthDots Image width
     * @param heightDots Image height
     * @return Base64 encoded GIF string
     * @throws PrinterException When printer is unavailable
     */
    public abstract String generateQrCodeGifBase64(String qrData, int widthDots, int heightDots) throws PrinterException;

    /**
     * Print a monochrome image
     * @param imageBase64 Base64 string containing a monochrome bitmap
     * @throws PrinterException When printer is unavailable
     */
    public abstract void imageBase64(String imageBase64) throws PrinterException;

    /**
     * Prints 1 line of text
     * @param text Text
     * @throws PrinterException When printer is unavailable
     */
    public abstract void textLine(String text) throws PrinterException;

    /**
     * Set printer font size to normal
     */
    public abstract void setFontSizeNormal();

    /**
     * Set printer font size to large
     */
    public abstract void setFontSizeLarge();

    /**
     * Set printer letter spacing to normal
     */
    public abstract void setLetterSpacingNormal();

    /**
     * Set printer letter spacing to condensed
     */
    public abstract void setLetterSpacingCondensed();

    /**
     * Retrieve number of pixels needed to draw the specified text
     *
     * @param text Text
     * @return Number of pixels required
     */
    public abstract int textWidth(String text);
}
