package rs.sydador.esir.middleware.model.system;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import rs.sydador.esir.middleware.receipt.Receipt;

/**
 * Settings of one printer, kept in Settings.printerSettings under the printer's number. Every field
 * is boxed and has no initializer: in a settings change a null field means "leave unchanged", so
 * the defaults come only from getDefault().
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrinterSettings {

    // Printer ---------------------------------------------------------------------------------------------------------
    public String printerName;
    public Settings.PrinterType printerType;
    public Integer printerDpi; // [DPI]

    // Paper -----------------------------------------------------------------------------------------------------------
    public Float paperWidth; // [CM]
    public Float paperHeight; // [CM]
    public Float paperMargin; // [CM]

    // Receipt rendering -----------------------------------------------------------------------------------------------
    public Receipt.Layout receiptLayout;
    public Integer receiptWidth; // [PX]
    public Integer receiptFontSizeNormal; // [PT]
    public Integer receiptFontSizeLarge; // [PT]
    public Float receiptLetterSpacingNormal;
    public Float receiptLetterSpacingCondensed;
    public Integer receiptSplitMaxHeight; // [PX], null means the printer's own band height
    public Integer qrCodeSize; // [PX]

    // Receipt printing ------------------------------------------------------------------------------------------------
    public Integer receiptFeedLinesBegin;
    public Integer receiptFeedLinesEnd;
    public Integer receiptsDelay; // [S], pause between two receipts printed one after the other
    public Integer receiptPrintDelay; // [MS], delay before a receipt is sent to the printer
    public Settings.PrinterCutPaper receiptCutPaper;
    public Settings.PrinterOpenCashDrawer receiptOpenCashDrawer;
    public String receiptCustomCommandBegin; // hex bytes, e.g. "1B 40"
    public String receiptCustomCommandEnd; // hex bytes
    public Boolean escPosPrinterCheckStatus;
    public Boolean ignorePrintingErrors;

    // USB printer -----------------------------------------------------------------------------------------------------
    public Integer usbPrinterWriteBatchSizeKb;
    public Integer usbPrinterWriteTimeoutMs;
    public Integer usbPrinterReadTimeoutMs;

    /**
     * Settings of a newly added printer: an ESC/POS thermal slip printer with a 386 px wide
     * receipt, which feeds and cuts the paper and opens the cash drawer on pin 2. Values the
     * printer code reads as plain numbers or switches on are always set here.
     */
    public static PrinterSettings getDefault() {
        // Fields left null here keep their null meaning: no paper size, DPI, delays, custom
        // commands or USB limits, and receiptSplitMaxHeight falls back to the printer's band
        // height.
        PrinterSettings printerSettings = new PrinterSettings();
        printerSettings.printerType = Settings.PrinterType.EscPos;
        printerSettings.receiptLayout = Receipt.Layout.Slip;
        printerSettings.receiptWidth = 386;
        printerSettings.receiptFontSizeNormal = 19;
        printerSettings.receiptFontSizeLarge = 24;
        printerSettings.receiptLetterSpacingNormal = 0f;
        // A negative spacing draws condensed text tighter than normal text.
        printerSettings.receiptLetterSpacingCondensed = -0.05f;
        printerSettings.receiptFeedLinesBegin = 0;
        printerSettings.receiptFeedLinesEnd = 0;
        printerSettings.receiptCutPaper = Settings.PrinterCutPaper.FeedAndCutPaper;
        printerSettings.receiptOpenCashDrawer = Settings.PrinterOpenCashDrawer.Epson_1;
        printerSettings.escPosPrinterCheckStatus = true;
        printerSettings.ignorePrintingErrors = false;
        return printerSettings;
    }

    /**
     * Status checking is on unless it was switched off.
     */
    @JsonIgnore
    public boolean isEscPosPrinterCheckStatusEnabled() {
        // Null counts as on, so settings saved without this field keep checking the printer
        // status.
        return escPosPrinterCheckStatus == null || escPosPrinterCheckStatus;
    }

    /**
     * Printing errors fail the request unless ignoring them was switched on.
     */
    @JsonIgnore
    public boolean isIgnorePrintingErrorsEnabled() {
        // Null counts as off, the opposite default to the status check.
        return ignorePrintingErrors != null && ignorePrintingErrors;
    }
}
