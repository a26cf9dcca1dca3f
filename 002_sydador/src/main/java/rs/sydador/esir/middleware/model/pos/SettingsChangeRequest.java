/*
 * Receives a settings change as JSON: application language, lpfr and vpfr connection, UI and
 * client authorization, receipt layout and printing, paper size, scale, bnv, display and EFTPOS
 * devices, eFaktura company data, sync and a custom tab. Jackson binds each public field by its
 * own name and drops JSON properties that have no field here. No field is a primitive, so a
 * property left out of the JSON stays null and can be told apart from false or zero.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.receipt.Receipt;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsChangeRequest {
    public String applicationLanguage;
    public String lpfrUrl;
    public Boolean vpfrEnabled;
    /**
     * The certificate arrives as Base64 text in a String, next to its password and pac; nothing in
     * this class decodes or checks it.
     */
    public String vpfrClientCertificateBase64;
    public String vpfrClientCertificatePassword;
    public String vpfrPac;
    public Boolean runUi;
    public Boolean enableWebUi;
    public String posName;
    public Integer pinLength;
    public Boolean authorizeRemoteClients;
    public Boolean authorizeLocalClients;
    public String apiKey;
    /**
     * Like the certificate, the memorandum image is Base64 text held as a plain String.
     */
    public String invoiceMemorandumImageBase64;
    public String receiptHeaderImage;
    /**
     * Each element is one header line. An absent property leaves the list null, not empty; the
     * footer list works the same way.
     */
    public List<String> receiptHeaderTextLines;
    public String receiptFooterImage;
    public List<String> receiptFooterTextLines;
    public String receiptDiscountText;
    /**
     * The four printer selections are Integer values and are null when the JSON does not send
     * them.
     */
    public Integer receiptsPrinter;
    public Integer paymentPrinter;
    public Integer ordersPrinter;
    public Integer reportsPrinter;
    /**
     * JSON object keys are always strings, so each key must parse as an Integer for this map to
     * bind; each value binds as a PrinterSettings object.
     */
    public Map<Integer, PrinterSettings> printerSettings;
    public String printerName;
    public Settings.PrinterType printerType;
    public Receipt.Layout receiptLayout;
    public Integer receiptWidth;
    public Integer receiptFontSizeNormal;
    public Integer receiptFontSizeLarge;
    /**
     * Letter spacing and the three paper sizes are Float, and these five are the only fractional
     * fields in the class.
     */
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
    /**
     * The units are in the names: kilobytes for the write batch size, milliseconds for both
     * timeouts.
     */
    public Integer usbPrinterWriteBatchSizeKb;
    public Integer usbPrinterWriteTimeoutMs;
    public Integer usbPrinterReadTimeoutMs;
    public Float paperWidth;
    public Float paperHeight;
    public Float paperMargin;
    public Integer printerDpi;
    public Integer qrCodeSize;
    public Settings.AllowedPaymentTypes allowedPaymentTypes;
    public String scaleDeviceName;
    public String scaleProtocol;
    /**
     * The scale, bnv, display and eftPos groups each repeat the same five Rs232 Integer fields:
     * baud rate, data bits, parity, stop bits and hardware flow control. Parity and flow control
     * are numbers here, not names.
     */
    public Integer scaleDeviceRs232BaudRate;
    public Integer scaleDeviceRs232DataBits;
    public Integer scaleDeviceRs232Parity;
    public Integer scaleDeviceRs232StopBits;
    public Integer scaleDeviceRs232HardwareFlowControl;
    public String bnvDeviceName;
    public String bnvProtocol;
    public Integer bnvDeviceRs232BaudRate;
    public Integer bnvDeviceRs232DataBits;
    public Integer bnvDeviceRs232Parity;
    public Integer bnvDeviceRs232StopBits;
    public Integer bnvDeviceRs232HardwareFlowControl;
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
    public String eftPosDeviceName;
    public String eftPosProtocol;
    public Integer eftPosDeviceRs232BaudRate;
    public Integer eftPosDeviceRs232DataBits;
    public Integer eftPosDeviceRs232Parity;
    public Integer eftPosDeviceRs232StopBits;
    public Integer eftPosDeviceRs232HardwareFlowControl;
    /**
     * The credentials travel as one String, and this class sets no format for them.
     */
    public String eftPosCredentials;
    public Boolean eftPosPrint;
    public Boolean eftPosInternalPrint;
    public Boolean eftPosKeepAlive;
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

    public Boolean syncReceipts;

    /**
     * Binds from a nested JSON object under lpfr; its fields are declared in
     * LpfrSettingsChangeRequest.
     */
    public LpfrSettingsChangeRequest lpfr;

    public Boolean issueCopyOnRefund;

    public Boolean autoResetTotalsAndCash;

    public String customTabName;
    public String customTabUrl;
}
