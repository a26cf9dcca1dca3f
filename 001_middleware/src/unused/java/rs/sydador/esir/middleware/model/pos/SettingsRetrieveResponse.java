/*
 * Reports the current settings, a subset of Settings, together with the printers and printer types
 * a client may choose from. Flags and sizes use primitives, so an unset value reads as false or
 * zero, not null.
 */
package rs.sydador.esir.middleware.model.pos;

import java.util.List;

import rs.sydador.esir.middleware.model.system.Settings;

public class SettingsRetrieveResponse {
    public String lpfrUrl;

    public boolean vpfrEnabled = false;
    public String vpfrClientCertificateBase64;
    public String vpfrClientCertificatePassword;
    public String vpfrPac;

    public boolean runUi;
    public String posName;
    public boolean authorizeRemoteClients;
    public boolean authorizeLocalClients;
    public String apiKey;

    public String printerName;
    public Settings.PrinterType printerType;
    public Integer printerDpi;
    public Float paperWidth;
    public Float paperHeight;
    public Float paperMargin;

    public String receiptHeaderImage;
    public List<String> receiptHeaderTextLines;

    public String receiptFooterImage;
    public List<String> receiptFooterTextLines;

    public String receiptDiscountText;
    public Integer receiptSplitMaxHeight;

    public int receiptWidth;
    public int receiptFontSizeNormal;
    public int receiptFontSizeLarge;
    public float receiptLetterSpacingNormal;
    public float receiptLetterSpacingCondensed;

    public Integer qrCodeSize;

    /**
     * Neither list is a Settings field; each is filled alongside the copied settings.
     */
    public List<String> availablePrinters;
    public List<String> availablePrinterTypes;

    public Settings.AllowedPaymentTypes allowedPaymentTypes;
}
