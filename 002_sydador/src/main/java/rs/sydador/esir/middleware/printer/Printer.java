/*
 * Base for printer back ends that lay out printed output and report device status. Each instance
 * is tied to one printer id, and the settings for that id are loaded when it is constructed.
 * Subclasses supply device listing, drawing of text, columns, QR codes and images, and output as
 * PNG or PDF. A job runs between begin and end; before that, callers can set render-only mode,
 * header and footer skipping, a print request, a forced receipt width or raw bytes. checkStatus
 * turns the events a subclass reports into alerts and, for error events, into a PrinterException.
 */
package rs.sydador.esir.middleware.printer;

import java.util.List;
import java.util.Set;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.service.AlertService;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public abstract class Printer {

    public final static String INTERNAL = "Internal";

    private final ConfigService configService;
    private final AlertService alertService;

    /**
     * Selects which entry of the settings this instance uses.
     */
    protected final int printerId;

    public enum Align {
        Left, Right, Center
    }

    /**
     * Device conditions. A non-null error code makes checkStatus throw, and a non-null alert is
     * mirrored into the alert service. NearPaperEnd only raises a warning, while
     * TicketPresentInOutput and Offline are ignored by checkStatus.
     */
    public enum Event {
        OutOfPaper      (StatusCode.ERROR_OUT_OF_PAPER, "Out of paper", new Alert(Alert.Type.OutOfPaper, Alert.Severity.Critical)),
        PaperJam        (StatusCode.ERROR_PRINTER_PAPER_JAM, "Printer paper jam", new Alert(Alert.Type.PaperJam, Alert.Severity.Critical)),
        CoverOpen       (StatusCode.ERROR_PRINTER_COVER_OPEN, "Printer cover open", new Alert(Alert.Type.PrinterCoverOpen, Alert.Severity.Critical)),
        Overheat        (StatusCode.ERROR_OVERHEAT, "Overheat",new Alert(Alert.Type.PrinterOverheat, Alert.Severity.Critical)),
        LowPower        (StatusCode.ERROR_LOW_POWER, "Low power",new Alert(Alert.Type.PrinterLowPower, Alert.Severity.Critical)),
        OtherError      (StatusCode.ERROR_OTHER, null,new Alert(Alert.Type.PrinterOther, Alert.Severity.Critical)),
        NearPaperEnd    (null, null,new Alert(Alert.Type.OutOfPaper, Alert.Severity.Warning)),
        TicketPresentInOutput(null, null, null),
        Offline         (null, null, null);

        Event(Integer errorCode, String errorMessage, Alert alert) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.alert = alert;
        }
        private final Integer errorCode;
        /**
         * Not final: setErrorMessage changes the message on the shared enum constant. That message
         * stays in place for every later use of the constant until it is set again.
         */
        private String errorMessage;
        private final Alert alert;

        public Integer getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Alert getAlert() {
            return alert;
        }

        public Event setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }
    }

    public static class Column {
        public Column(String value, float widthPercent, Align align) {
            // Null or empty text becomes a single space.
            this.value = Utils.isNullOrEmpty(value) ? " " : value;
            this.widthPercent = widthPercent;
            // Pixel width starts at 0; only the percentage is set here.
            this.widthPx = 0;
            this.align = align;
        }
        public String value;
        public float widthPercent;
        public int widthPx;
        public Align align;
    }

    public static class Size {
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        int width;
        int height;
    }

    protected String printerName = null;
    protected Settings.PrinterType printerType = null;
    protected PrinterSettings printerSettings = null;
    protected boolean renderOnly = false;
    protected boolean skipHeaderAndFooter = false;
    protected InvoicePrintRequest invoicePrintRequest = null;
    protected byte[] rawBytes = null;

    /**
     * Overrides the configured receipt width while it is non-null; setting it to null restores the
     * configured width.
     */
    private Integer forceWidth;

    private String memorandumImageBase64;

    protected Printer(Context context, int printerId) {
        this.configService = context.configService;
        this.alertService = context.alertService;
        this.printerId = printerId;
        // Settings must exist for printerId. Their name and type become the defaults, which
        // setPrinter may replace later.
        printerSettings = configService.settings.getSettingsForPrinter(printerId);
        setPrinter(printerSettings.printerName, printerSettings.printerType);
    }

    public abstract void close();

    public PrinterSettings getPrinterSettings() {
        return printerSettings;
    }

    public void setPrinter(String printerName, Settings.PrinterType printerType) {
        this.printerName = printerName;
        // A null type falls back to EscPos.
        this.printerType = printerType != null ? printerType : Settings.PrinterType.EscPos;
    }

    public void setRenderOnly(boolean renderOnly) {
        this.renderOnly = renderOnly;
    }

    public boolean isRenderOnly() {
        return this.renderOnly;
    }

    public void setSkipHeaderAndFooter(boolean skipHeaderAndFooter) {
        this.skipHeaderAndFooter = skipHeaderAndFooter;
    }

    public boolean getSkipHeaderAndFooter() {
        return this.skipHeaderAndFooter;
    }

    public void setInvoicePrintRequest(InvoicePrintRequest invoicePrintRequest) {
        this.invoicePrintRequest = invoicePrintRequest;
    }

    public abstract boolean canHandlePrinter(String printerName);

    public abstract List<String> getAvailablePrinters();

    public abstract List<String> getAvailablePrinterTypes();

    public void setReceiptWidth(Integer width) {
        this.forceWidth = width;
    }

    public int getReceiptWidth() {
        // For example, with a configured width of 32 and setReceiptWidth(48), this returns 48
        // while getMaxWidth still returns 32.
        return forceWidth != null ? forceWidth : printerSettings.receiptWidth;
    }

    public int getMaxWidth() {
        return printerSettings.receiptWidth;
    }

    public int getReceiptFontSizeNormal() {
        return printerSettings.receiptFontSizeNormal;
    }

    public int getReceiptFontSizeLarge() {
        return printerSettings.receiptFontSizeLarge;
    }

    public float getReceiptLetterSpacingNormal() {
        return printerSettings.receiptLetterSpacingNormal;
    }

    public float getReceiptLetterSpacingCondensed() {
        return printerSettings.receiptLetterSpacingCondensed;
    }

    public String getMemorandumImageBase64() {
        return memorandumImageBase64;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Printer setMemorandumImageBase64(String memorandumImageBase64) {
        this.memorandumImageBase64 = memorandumImageBase64;
        return this;
    }

    public abstract int getDpi();

    public String getPrinterName() {
        return printerName;
    }

    public abstract Set<Event> getEvents() throws PrinterException;

    /**
     * Runs in two passes. First, each event that carries an alert switches that alert on or off,
     * depending on whether the event is in the given set, so conditions that have cleared are
     * switched off too. OutOfPaper and NearPaperEnd both use alert type OutOfPaper, and
     * OutOfPaper's is set first. Second, the first event in the set's iteration order that has an
     * error code is thrown. For a set holding NearPaperEnd and CoverOpen, both alerts are set on
     * and a PrinterException with the cover-open code is thrown.
     */
    public void checkStatus(Set<Event> events) throws PrinterException {
        for (Event event : Event.values()) {
            Alert alert = event.getAlert();
            if (alert != null) {
                alertService.setAlert(event.getAlert(), events.contains(event));
            }
        }
        for (Event event : events) {
            if (event.getErrorCode() != null) {
                throw new PrinterException(event.getErrorCode(), event.getErrorMessage());
            }
        }
    }

    public void checkStatus() throws PrinterException {
        // Asks the subclass for the current events and applies the same two passes.
        checkStatus(getEvents());
    }

    public abstract void begin() throws PrinterException;

    public abstract void end(boolean cutPaper) throws PrinterException;

    /**
     * Ends the job without cutting the paper.
     */
    public void end() throws PrinterException {
        end(false);
    }

    public abstract void openCashDrawer() throws PrinterException;

    public abstract String getImagePngBase64() throws PrinterException;

    public abstract String getImagePdfBase64() throws PrinterException;

    public abstract void textCenterLine(String text, String fill) throws PrinterException;

    /**
     * Pads with spaces.
     */
    public void textCenterLine(String text) throws PrinterException {
        textCenterLine(text, " ");
    }

    public abstract void keyValueLine(String key, String value) throws PrinterException;

    public abstract void columns(Column... columns) throws PrinterException;

    public abstract void drawTextAtPosFromLeft(String text, int pos, Align align);

    public abstract void drawTextAtPosFromRight(String text, int pos, Align align);

    public abstract void qrCode(String data, String errorCorrectionLevel) throws PrinterException;

    public abstract String generateQrCodeGifBase64(String data, int width, int height) throws PrinterException;

    public abstract void imageBase64(String imageBase64) throws PrinterException;

    public void rawBase64(String dataBase64) {
        // Only stores the decoded bytes; nothing is sent to the device in this method.
        rawBytes = Utils.base64decode(dataBase64);
    }

    public abstract Size getImageSize(String imageBase64) throws PrinterException;

    public abstract void textLine(String text) throws PrinterException;

    public abstract void setFontSizeNormal();

    public abstract void setFontSizeNormalBold();

    public abstract void setFontSizeLarge();

    public abstract void setFontSizeLargeBold();

    public abstract void setLetterSpacingNormal();

    public abstract void setLetterSpacingCondensed();

    public abstract int textWidth(String text);

    /**
     * By default HTML is unsupported, and renderHtml ignores its input.
     */
    public boolean isHtmlSupported() {
        return false;
    }

    public void renderHtml(String html) {}

}
