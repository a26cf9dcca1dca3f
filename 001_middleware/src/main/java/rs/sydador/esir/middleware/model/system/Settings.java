package rs.sydador.esir.middleware.model.system;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rs.sydador.esir.middleware.system.Utils;

public class Settings {

    // System settings -------------------------------------------------------------------------------------------------
    public String webserverAddress = "http://0.0.0.0:3566/";

    // PFR settings ----------------------------------------------------------------------------------------------------
    public String lpfrUrl = "http://127.0.0.1:3565/api/v3";
    public boolean vpfrEnabled = false;
    public String vpfrClientCertificateBase64;
    public String vpfrClientCertificatePassword;
    public String vpfrPac;
    public String vpfrUrl;
    public boolean runUi = true;
    public String posName;
    public boolean authorizeRemoteClients = false;
    public boolean authorizeLocalClients = false;
    public String apiKey = null;

    // Outside services ------------------------------------------------------------------------------------------------
    public String fisUrl = null; // vendor backend base URL (FisService); unset means no backend
    public String taxRatesUrl = null; // tax rates URL (Status); unset means the tax authority's public URL
    public String eFakturaUrl = null; // base URL replacing the SEF hosts (demo and production) and the company register host; unset means those hosts

    // Receipt printer related settings --------------------------------------------------------------------------------
    public String receiptHeaderImage;
    public List<String> receiptHeaderTextLines;
    public String receiptFooterImage;
    public List<String> receiptFooterTextLines;
    public String receiptDiscountText;
    public Integer receiptSplitMaxHeight;

    // Receipt rendering params ----------------------------------------------------------------------------------------
    public int receiptWidth = 386; // [PX]
    public int receiptFontSizeNormal = 19; // [PT]
    public int receiptFontSizeLarge = 24; // [PT]
    public float receiptLetterSpacingNormal = 0f;
    public float receiptLetterSpacingCondensed = -0.05f;

    // Printer options -------------------------------------------------------------------------------------------------
    public String printerName;
    public PrinterType printerType = PrinterType.EscPos;

    // Paper options ---------------------------------------------------------------------------------------------------
    public Float paperWidth; // [MM]
    public Float paperHeight; // [MM]
    public Float paperMargin; // [MM]
    public Integer printerDpi; // [DPI]

    // ---------------------------------------------------------------------------------------------------------------------
    public Integer qrCodeSize;

    // Languages -------------------------------------------------------------------------------------------------------
    public String language = "sr-Cyrl-RS"; // receipts and reports
    public String applicationLanguage = "sr-Cyrl-RS"; // user interface

    // User interface --------------------------------------------------------------------------------------------------
    public boolean enableWebUi = false;
    public Integer pinLength = 4; // digits of a cashier PIN
    public String customTabName;
    public String customTabUrl;
    public String receiptLandingPage;

    // Printers --------------------------------------------------------------------------------------------------------
    // Each role names a printer by its number, a key of printerSettings.
    public Integer receiptsPrinter = 1;
    public Integer paymentPrinter = 1;
    public Integer ordersPrinter = 1;
    public Integer reportsPrinter = 1;
    public Map<Integer, PrinterSettings> printerSettings = new HashMap<>();
    public String invoiceMemorandumImageBase64; // letterhead of the A4 invoice layout

    // Receipts --------------------------------------------------------------------------------------------------------
    public boolean issueCopyOnRefund = false; // issue a copy after a normal refund paid out in cash
    public boolean syncReceipts = false; // send issued receipts to the backend
    public boolean autoResetTotalsAndCash = false; // start a new period with each new day

    // Scale -----------------------------------------------------------------------------------------------------------
    public String scaleDeviceName;
    public String scaleProtocol;
    public Integer scaleDeviceRs232BaudRate;
    public Integer scaleDeviceRs232DataBits;
    public Integer scaleDeviceRs232Parity;
    public Integer scaleDeviceRs232StopBits;
    public Integer scaleDeviceRs232HardwareFlowControl;

    // Bill validator (BNV) --------------------------------------------------------------------------------------------
    public String bnvDeviceName;
    public String bnvProtocol;
    public Integer bnvDeviceRs232BaudRate;
    public Integer bnvDeviceRs232DataBits;
    public Integer bnvDeviceRs232Parity;
    public Integer bnvDeviceRs232StopBits;
    public Integer bnvDeviceRs232HardwareFlowControl;

    // Customer display ------------------------------------------------------------------------------------------------
    public boolean displayEnabled = false;
    public String displayHandler; // full class name of the display handler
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

    // EFT POS terminal ------------------------------------------------------------------------------------------------
    public String eftPosDeviceName;
    public String eftPosProtocol;
    public Integer eftPosDeviceRs232BaudRate;
    public Integer eftPosDeviceRs232DataBits;
    public Integer eftPosDeviceRs232Parity;
    public Integer eftPosDeviceRs232StopBits;
    public Integer eftPosDeviceRs232HardwareFlowControl;
    public String eftPosCredentials;
    public boolean eftPosPrint = false; // the terminal prints its own slip
    public boolean eftPosInternalPrint = false; // the middleware prints the terminal's slip
    public boolean eftPosKeepAlive = false; // keep the connection open between transactions

    // eFaktura (SEF) --------------------------------------------------------------------------------------------------
    public String eFakturaApiKey;
    public boolean eFakturaTest = false; // demo SEF instead of production
    public String eFakturaCompanyName;
    public String eFakturaCompanyAddress;
    public String eFakturaCompanyCity;
    public String eFakturaCompanyEMail;
    public String eFakturaCompanyPhone;
    public String eFakturaCompanyBankAccount;
    public String eFakturaCompanyRegistrationId;
    public String eFakturaCompanyTaxId;

    // ---------------------------------------------------------------------------------------------------------------------

    public boolean useVpfr() {
        // Enabled alone is not enough: the certificate, password and PAC must all be non-empty.
        // Otherwise calls fall back to lpfrUrl.
        return vpfrEnabled && !Utils.isNullOrEmpty(vpfrClientCertificateBase64) && !Utils.isNullOrEmpty(vpfrClientCertificatePassword) && !Utils.isNullOrEmpty(vpfrPac);
    }

    /**
     * Settings of the given printer. A printer without settings gets PrinterSettings.getDefault(),
     * stored in printerSettings, so changes made to the returned object are saved with the rest.
     * Printer 1 then takes over the single-printer fields above, which older settings files hold.
     */
    public synchronized PrinterSettings getSettingsForPrinter(int printerId) {
        if (printerSettings == null) {
            printerSettings = new HashMap<>();
        }
        PrinterSettings settings = printerSettings.get(printerId);
        if (settings == null) {
            settings = PrinterSettings.getDefault();
            if (printerId == 1) {
                settings.printerName = printerName;
                settings.printerType = printerType != null ? printerType : settings.printerType;
                settings.paperWidth = paperWidth;
                settings.paperHeight = paperHeight;
                settings.paperMargin = paperMargin;
                settings.printerDpi = printerDpi;
                settings.qrCodeSize = qrCodeSize;
                settings.receiptSplitMaxHeight = receiptSplitMaxHeight;
                settings.receiptWidth = receiptWidth;
                settings.receiptFontSizeNormal = receiptFontSizeNormal;
                settings.receiptFontSizeLarge = receiptFontSizeLarge;
                settings.receiptLetterSpacingNormal = receiptLetterSpacingNormal;
                settings.receiptLetterSpacingCondensed = receiptLetterSpacingCondensed;
            }
            printerSettings.put(printerId, settings);
        }
        return settings;
    }

    public enum PrinterType {
        EscPos,
        Cpcl,
        System
    }

    /**
     * How a receipt ends: None leaves the paper uncut.
     */
    public enum PrinterCutPaper {
        None,
        FeedAndCutPaper,
        CutPaper
    }

    /**
     * Cash drawer pulse sent after a slip receipt (ESC/POS command and drawer pin): None sends no
     * pulse.
     */
    public enum PrinterOpenCashDrawer {
        None,
        Epson_1,
        Epson_2,
        M80_1,
        M80_2
    }

    /**
     * A named subclass gives Jackson a concrete type for the integer list.
     */
    public static class AllowedPaymentTypes extends LinkedList<Integer> { }
    public AllowedPaymentTypes allowedPaymentTypes;
}
