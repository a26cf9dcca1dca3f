/*
 * Sends the current settings back as JSON. It holds a field for each field name in
 * SettingsChangeRequest, and adds fields the request lacks: languages and language, the
 * vpfrCertificate details, lists of available devices and protocols for printers, scale, bnv,
 * display and EFTPOS, and receiptLandingPage. Several on/off flags are primitive boolean here, so
 * they always carry true or false. The other scalars stay nullable, as they are in the request.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;
import java.util.Map;

import rs.sydador.esir.middleware.display.DisplayDevice;
import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.receipt.Receipt;

public class SettingsRetrieveResponse {
    /**
     * languages is an array of choices, while language and applicationLanguage are single Strings.
     */
    public String[] languages;
    public String language;
    public String applicationLanguage;
    public String lpfrUrl;
    /**
     * Because this is a primitive, the field is written as false even when nothing set it; the
     * initializer only repeats Java's default.
     */
    public boolean vpfrEnabled = false;
    public String vpfrClientCertificateBase64;
    public String vpfrClientCertificatePassword;
    public String vpfrPac;
    /**
     * These certificate fields have no counterpart in SettingsChangeRequest, so a client cannot
     * set them through that class.
     */
    public String vpfrCertificateBusinessName;
    public String vpfrCertificateShopName;
    public String vpfrCertificateAddress;
    public String vpfrCertificateCity;
    public String vpfrCertificateCountry;
    public String vpfrCertificateSerialNumber;
    /**
     * Written as a string in the given pattern and zone, with milliseconds and a colon offset such
     * as +01:00; vpfrCertificateValidTo below uses the same format.
     */
    public @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade") Date vpfrCertificateValidFrom;
    public @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade") Date vpfrCertificateValidTo;
    /**
     * In the request these four flags are Boolean, but here they are primitives and cannot be
     * null: a flag that was never set reads as false.
     */
    public boolean runUi;
    public boolean enableWebUi;
    public String posName;
    /**
     * pinLength stays an Integer, so unlike the flags above it can come back null.
     */
    public Integer pinLength;
    public boolean authorizeRemoteClients;
    public boolean authorizeLocalClients;
    public String apiKey;
    public String invoiceMemorandumImageBase64;
    public String receiptHeaderImage;
    public List<String> receiptHeaderTextLines;
    public String receiptFooterImage;
    public List<String> receiptFooterTextLines;
    public String receiptDiscountText;
    public Integer receiptsPrinter;
    public Integer paymentPrinter;
    public Integer ordersPrinter;
    public Integer reportsPrinter;
    public Map<Integer, PrinterSettings> printerSettings;
    public String printerName;
    public Settings.PrinterType printerType;
    public Receipt.Layout receiptLayout;
    public Integer receiptWidth;
    public Integer receiptFontSizeNormal;
    public Integer receiptFontSizeLarge;
    public Float receiptLetterSpacingNormal;
    public Float receiptLetterSpacingCondensed;
    public Integer receiptFeedLinesBegin;
    public Integer receiptFeedLinesEnd;
    public Integer receiptSplitMaxHeight;
    public Integer receiptsDelay;
    public Integer receiptPrintDelay;
    public Settings.PrinterCutPaper receiptCutPaper;
    public Settings.PrinterOpenCashDrawer receiptOpenCashDrawer;
    public String receiptCustomCommandBegin;
    public String receiptCustomCommandEnd;
    public Boolean escPosPrinterCheckStatus;
    public Boolean ignorePrintingErrors;
    public Integer usbPrinterWriteBatchSizeKb;
    public Integer usbPrinterWriteTimeoutMs;
    public Integer usbPrinterReadTimeoutMs;

    public Float paperWidth;
    public Float paperHeight;
    public Float paperMargin;
    public Integer printerDpi;

    public Integer qrCodeSize;
    /**
     * These lists offer choices next to the selected values. availablePrinterTypes holds Strings,
     * while the selected printerType uses Settings.PrinterType.
     */
    public List<String> availablePrinters;
    public List<String> availablePrinterTypes;
    public Settings.AllowedPaymentTypes allowedPaymentTypes;
    public String scaleDeviceName;
    public String scaleProtocol;
    public Integer scaleDeviceRs232BaudRate;
    public Integer scaleDeviceRs232DataBits;
    public Integer scaleDeviceRs232Parity;
    public Integer scaleDeviceRs232StopBits;
    public Integer scaleDeviceRs232HardwareFlowControl;

    public List<String> availableScaleDevices;
    public List<String> availableScaleProtocols;

    public String bnvDeviceName;
    public String bnvProtocol;
    public Integer bnvDeviceRs232BaudRate;
    public Integer bnvDeviceRs232DataBits;
    public Integer bnvDeviceRs232Parity;
    public Integer bnvDeviceRs232StopBits;
    public Integer bnvDeviceRs232HardwareFlowControl;
    public List<String> availableBnvDevices;

    public Boolean displayEnabled;
    public String displayHandler;
    public String displayDeviceName;
    public String displayProtocol;
    public Integer displayDeviceRs232BaudRate;
    public Integer displayDeviceRs232DataBits;
    public Integer displayDeviceRs232Parity;
    public Integer displayDeviceRs232StopBits;
    public Integer displayDeviceRs232HardwareFlowControl;
    public Integer displayTextCols;
    public Integer displayTextRows;
    public String displayTextCodePage;
    /**
     * The display choices are DisplayDevice objects, while every other available list is a List of
     * String.
     */
    public List<DisplayDevice> availableDisplayDevices;

    public String eftPosDeviceName;
    public String eftPosProtocol;
    public Integer eftPosDeviceRs232BaudRate;
    public Integer eftPosDeviceRs232DataBits;
    public Integer eftPosDeviceRs232Parity;
    public Integer eftPosDeviceRs232StopBits;
    public Integer eftPosDeviceRs232HardwareFlowControl;
    public String eftPosCredentials;
    public Boolean eftPosPrint;
    public Boolean eftPosInternalPrint;
    public Boolean eftPosKeepAlive;
    public List<String> availableEftPosDevices;
    public List<String> availableEftPosProtocols;

    public String eFakturaApiKey;
    public Boolean eFakturaTest;
    public String eFakturaCompanyName;
    public String eFakturaCompanyAddress;
    public String eFakturaCompanyCity;
    public String eFakturaCompanyEMail;
    public String eFakturaCompanyPhone;
    public String eFakturaCompanyBankAccount;
    public String eFakturaCompanyRegistrationId;
    public String eFakturaCompanyTaxId;

    /**
     * This field is primitive, like issueCopyOnRefund and autoResetTotalsAndCash below, so each of
     * them is always written as true or false.
     */
    public boolean syncReceipts;

    /**
     * The type is LpfrSettingsRetrieveResponse, not the request's LpfrSettingsChangeRequest, so
     * the two nested shapes can differ.
     */
    public LpfrSettingsRetrieveResponse lpfr;

    public boolean issueCopyOnRefund;

    public boolean autoResetTotalsAndCash;

    public String customTabName;
    public String customTabUrl;

    /**
     * This field has no counterpart in SettingsChangeRequest.
     */
    public String receiptLandingPage;
}
