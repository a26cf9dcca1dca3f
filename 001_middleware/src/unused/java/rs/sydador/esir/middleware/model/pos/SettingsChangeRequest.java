/*
 * Carries a partial settings update for the point of sale, a subset of Settings fields. Boolean
 * and number fields use wrapper types, so a field absent from the JSON stays null and can be told
 * apart from false or zero.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import rs.sydador.esir.middleware.model.system.Settings;

/**
 * Properties with no matching field are skipped instead of failing the whole request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsChangeRequest {

    public String lpfrUrl;

    public Boolean vpfrEnabled;
    public String vpfrClientCertificateBase64;
    public String vpfrClientCertificatePassword;
    public String vpfrPac;

    public Boolean runUi;
    public String posName;
    public Boolean authorizeRemoteClients;
    public Boolean authorizeLocalClients;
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

    public Integer receiptWidth;
    public Integer receiptFontSizeNormal;
    public Integer receiptFontSizeLarge;
    public Float receiptLetterSpacingNormal;
    public Float receiptLetterSpacingCondensed;

    public Integer qrCodeSize;

    /**
     * Holds fiscal API payment type codes, as returned by PaymentType.getId.
     */
    public Settings.AllowedPaymentTypes allowedPaymentTypes;
}
