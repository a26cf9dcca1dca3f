package rs.sydador.esir.middleware.model.system;

import java.util.LinkedList;
import java.util.List;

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

    // ---------------------------------------------------------------------------------------------------------------------

    public boolean useVpfr() {
        // Enabled alone is not enough: the certificate, password and PAC must all be non-empty.
        // Otherwise calls fall back to lpfrUrl.
        return vpfrEnabled && !Utils.isNullOrEmpty(vpfrClientCertificateBase64) && !Utils.isNullOrEmpty(vpfrClientCertificatePassword) && !Utils.isNullOrEmpty(vpfrPac);
    }

    public enum PrinterType {
        EscPos,
        Cpcl,
        System
    }

    /**
     * A named subclass gives Jackson a concrete type for the integer list.
     */
    public static class AllowedPaymentTypes extends LinkedList<Integer> { }
    public AllowedPaymentTypes allowedPaymentTypes;
}
