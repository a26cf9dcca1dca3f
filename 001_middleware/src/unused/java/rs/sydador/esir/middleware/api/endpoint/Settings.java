/*
 * Reads and updates the middleware's configuration over REST. GET copies each stored setting into
 * a SettingsRetrieveResponse and adds the printers and printer types reported by the printer
 * instance from PrinterFactory. POST applies a partial update directly onto the shared settings
 * object, where a null field means leave unchanged. It then checks the VPFR client certificate, a
 * step that also derives vpfrUrl from the certificate, and writes the settings out only if that
 * check passes. When the check fails, the VPFR fields are restored and the error is passed on.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.bouncycastle.asn1.ASN1OctetString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.SettingsChangeRequest;
import rs.sydador.esir.middleware.model.pos.SettingsRetrieveResponse;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/settings")
public class Settings {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    @Context rs.sydador.esir.middleware.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SettingsRetrieveResponse get() {
        logger.debug("Get");

        Printer printer = PrinterFactory.getInstance(context);
        SettingsRetrieveResponse settingsRetrieveResponse = new SettingsRetrieveResponse();
        settingsRetrieveResponse.lpfrUrl = context.configService.settings.lpfrUrl;
        settingsRetrieveResponse.vpfrEnabled = context.configService.settings.vpfrEnabled;
        settingsRetrieveResponse.vpfrClientCertificateBase64 = context.configService.settings.vpfrClientCertificateBase64;
        settingsRetrieveResponse.vpfrClientCertificatePassword = context.configService.settings.vpfrClientCertificatePassword;
        settingsRetrieveResponse.vpfrPac = context.configService.settings.vpfrPac;
        settingsRetrieveResponse.runUi = context.configService.settings.runUi;
        settingsRetrieveResponse.posName = context.configService.settings.posName;
        settingsRetrieveResponse.authorizeRemoteClients = context.configService.settings.authorizeRemoteClients;
        settingsRetrieveResponse.authorizeLocalClients = context.configService.settings.authorizeLocalClients;
        // apiKey holds whatever post stored, which is the hash of the key that was sent rather
        // than the key itself.
        settingsRetrieveResponse.apiKey = context.configService.settings.apiKey;
        settingsRetrieveResponse.printerName = context.configService.settings.printerName;
        settingsRetrieveResponse.printerType = context.configService.settings.printerType;
        settingsRetrieveResponse.printerDpi = context.configService.settings.printerDpi;
        settingsRetrieveResponse.paperWidth = context.configService.settings.paperWidth;
        settingsRetrieveResponse.paperHeight = context.configService.settings.paperHeight;
        settingsRetrieveResponse.paperMargin = context.configService.settings.paperMargin;
        settingsRetrieveResponse.receiptHeaderImage = context.configService.settings.receiptHeaderImage;
        settingsRetrieveResponse.receiptHeaderTextLines = context.configService.settings.receiptHeaderTextLines;
        settingsRetrieveResponse.receiptFooterImage = context.configService.settings.receiptFooterImage;
        settingsRetrieveResponse.receiptFooterTextLines = context.configService.settings.receiptFooterTextLines;
        settingsRetrieveResponse.receiptDiscountText = context.configService.settings.receiptDiscountText;
        settingsRetrieveResponse.receiptSplitMaxHeight = context.configService.settings.receiptSplitMaxHeight;
        settingsRetrieveResponse.receiptFontSizeNormal = context.configService.settings.receiptFontSizeNormal;
        settingsRetrieveResponse.receiptFontSizeLarge = context.configService.settings.receiptFontSizeLarge;
        settingsRetrieveResponse.receiptLetterSpacingNormal = context.configService.settings.receiptLetterSpacingNormal;
        settingsRetrieveResponse.receiptLetterSpacingCondensed = context.configService.settings.receiptLetterSpacingCondensed;
        settingsRetrieveResponse.receiptWidth = context.configService.settings.receiptWidth;
        settingsRetrieveResponse.qrCodeSize = context.configService.settings.qrCodeSize;
        // The printer lists come from the printer implementation the factory picks for this
        // context, not from the stored settings.
        settingsRetrieveResponse.availablePrinters = printer.getAvailablePrinters();
        settingsRetrieveResponse.availablePrinterTypes = printer.getAvailablePrinterTypes();
        settingsRetrieveResponse.allowedPaymentTypes = context.configService.settings.allowedPaymentTypes;

        return settingsRetrieveResponse;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response post(SettingsChangeRequest settingsChangeRequest) {
        logger.debug("Post");

        // The VPFR fields are saved before any change because the updates below, and
        // validateCertificate when it rewrites vpfrUrl, may alter them. Only these four are
        // restored on failure, so any other field changed below stays changed in memory even
        // though saveSettings is then skipped.
        Boolean oldVpfrEnabled = context.configService.settings.vpfrEnabled;
        String oldVpfrClientCertificateBase64 = context.configService.settings.vpfrClientCertificateBase64;
        String oldVpfrClientCertificatePassword = context.configService.settings.vpfrClientCertificatePassword;
        String oldVpfrUrl = context.configService.settings.vpfrUrl;

        // Each field is applied only when it is present in the request, so a client can send just
        // the fields it wants to change; sending null cannot clear a setting.
        if (settingsChangeRequest.lpfrUrl != null)
            context.configService.settings.lpfrUrl = settingsChangeRequest.lpfrUrl;
        if (settingsChangeRequest.vpfrEnabled != null)
            context.configService.settings.vpfrEnabled = settingsChangeRequest.vpfrEnabled;
        if (settingsChangeRequest.vpfrClientCertificateBase64 != null)
            context.configService.settings.vpfrClientCertificateBase64 = settingsChangeRequest.vpfrClientCertificateBase64;
        if (settingsChangeRequest.vpfrClientCertificatePassword != null)
            context.configService.settings.vpfrClientCertificatePassword = settingsChangeRequest.vpfrClientCertificatePassword;
        if (settingsChangeRequest.vpfrPac != null)
            context.configService.settings.vpfrPac = settingsChangeRequest.vpfrPac;
        if (settingsChangeRequest.runUi != null)
            context.configService.settings.runUi = settingsChangeRequest.runUi;
        // For text fields handled this way an empty string clears the setting: posName "" stores
        // null, while "Till 1" is stored as sent.
        if (settingsChangeRequest.posName != null)
            context.configService.settings.posName = settingsChangeRequest.posName.isEmpty() ? null : settingsChangeRequest.posName;
        if (settingsChangeRequest.authorizeRemoteClients != null)
            context.configService.settings.authorizeRemoteClients = settingsChangeRequest.authorizeRemoteClients;
        if (settingsChangeRequest.authorizeLocalClients != null)
            context.configService.settings.authorizeLocalClients = settingsChangeRequest.authorizeLocalClients;
        // The key is stored only as Utils.hash of the sent value; an empty string removes the key
        // entirely.
        if (settingsChangeRequest.apiKey != null)
            context.configService.settings.apiKey = settingsChangeRequest.apiKey.isEmpty() ? null : Utils.hash(settingsChangeRequest.apiKey);
        if (settingsChangeRequest.printerName != null)
            context.configService.settings.printerName = settingsChangeRequest.printerName.isEmpty() ? null : settingsChangeRequest.printerName;
        if (settingsChangeRequest.printerType != null)
            context.configService.settings.printerType = settingsChangeRequest.printerType;
        // Size fields treat zero or a negative value as a request to clear: printerDpi 0 or -1
        // stores null, while 203 is stored as is.
        if (settingsChangeRequest.printerDpi != null)
            context.configService.settings.printerDpi = settingsChangeRequest.printerDpi > 0 ? settingsChangeRequest.printerDpi: null;
        if (settingsChangeRequest.paperWidth != null)
            context.configService.settings.paperWidth = settingsChangeRequest.paperWidth > 0 ? settingsChangeRequest.paperWidth : null;
        if (settingsChangeRequest.paperHeight != null)
            context.configService.settings.paperHeight = settingsChangeRequest.paperHeight > 0 ? settingsChangeRequest.paperHeight : null;
        if (settingsChangeRequest.paperMargin != null)
            context.configService.settings.paperMargin = settingsChangeRequest.paperMargin > 0 ? settingsChangeRequest.paperMargin : null;
        if (settingsChangeRequest.receiptHeaderImage != null)
            context.configService.settings.receiptHeaderImage = settingsChangeRequest.receiptHeaderImage.isEmpty() ? null : settingsChangeRequest.receiptHeaderImage;
        // Text line lists are assigned as sent, with no emptiness check, so an empty list is
        // stored rather than cleared.
        if (settingsChangeRequest.receiptHeaderTextLines != null)
            context.configService.settings.receiptHeaderTextLines = settingsChangeRequest.receiptHeaderTextLines;
        if (settingsChangeRequest.receiptFooterImage != null)
            context.configService.settings.receiptFooterImage = settingsChangeRequest.receiptFooterImage.isEmpty() ? null : settingsChangeRequest.receiptFooterImage;
        if (settingsChangeRequest.receiptFooterTextLines != null)
            context.configService.settings.receiptFooterTextLines = settingsChangeRequest.receiptFooterTextLines;
        if (settingsChangeRequest.receiptDiscountText != null)
            context.configService.settings.receiptDiscountText = settingsChangeRequest.receiptDiscountText.isEmpty() ? null : settingsChangeRequest.receiptDiscountText;
        // Unlike the size fields above, only exactly 0 clears this field; a negative value such as
        // -5 is stored.
        if (settingsChangeRequest.receiptSplitMaxHeight != null)
            context.configService.settings.receiptSplitMaxHeight = settingsChangeRequest.receiptSplitMaxHeight == 0 ? null : settingsChangeRequest.receiptSplitMaxHeight;
        if (settingsChangeRequest.receiptDiscountText != null)
            context.configService.settings.receiptDiscountText = settingsChangeRequest.receiptDiscountText.isEmpty() ? null : settingsChangeRequest.receiptDiscountText;
        // Width, font sizes and letter spacings are copied as sent, zero and negative values
        // included.
        if (settingsChangeRequest.receiptWidth != null)
            context.configService.settings.receiptWidth = settingsChangeRequest.receiptWidth;
        if (settingsChangeRequest.receiptFontSizeNormal != null)
            context.configService.settings.receiptFontSizeNormal = settingsChangeRequest.receiptFontSizeNormal;
        if (settingsChangeRequest.receiptFontSizeLarge != null)
            context.configService.settings.receiptFontSizeLarge = settingsChangeRequest.receiptFontSizeLarge;
        if (settingsChangeRequest.receiptLetterSpacingNormal != null)
            context.configService.settings.receiptLetterSpacingNormal = settingsChangeRequest.receiptLetterSpacingNormal;
        if (settingsChangeRequest.receiptLetterSpacingCondensed != null)
            context.configService.settings.receiptLetterSpacingCondensed = settingsChangeRequest.receiptLetterSpacingCondensed;
        // qrCodeSize follows the same rule as the paper fields: a value of 0 or less stores null.
        if (settingsChangeRequest.qrCodeSize != null)
            context.configService.settings.qrCodeSize = settingsChangeRequest.qrCodeSize > 0 ? settingsChangeRequest.qrCodeSize : null;
        if (settingsChangeRequest.allowedPaymentTypes != null)
            context.configService.settings.allowedPaymentTypes = settingsChangeRequest.allowedPaymentTypes;

        // Validation runs after all fields are merged, so it checks the combination now in effect;
        // a request that changes only the password, for example, is tested against the stored
        // certificate.
        try {
            validateCertificate();
        }
        catch (RuntimeException e) {
            context.configService.settings.vpfrEnabled = oldVpfrEnabled;
            context.configService.settings.vpfrClientCertificateBase64 = oldVpfrClientCertificateBase64;
            context.configService.settings.vpfrClientCertificatePassword = oldVpfrClientCertificatePassword;
            context.configService.settings.vpfrUrl = oldVpfrUrl;
            throw e;
        }

        // Persistence happens only after validation returns normally.
        context.configService.saveSettings();

        return Response.status(Response.Status.OK).build();
    }

    private void validateCertificate() {
        // When useVpfr() is false, no certificate is checked and vpfrUrl is left as it was.
        if (!context.configService.settings.useVpfr())
            return;

        // The stored base64 text is decoded and loaded as a PKCS12 key store using the stored
        // password.
        byte[] certificateBytes = Utils.base64decode(context.configService.settings.vpfrClientCertificateBase64);

        try (ByteArrayInputStream is = new ByteArrayInputStream(certificateBytes)){
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            // A wrong password or data that is not PKCS12 makes load throw, and a null password
            // throws NullPointerException at toCharArray; both reach the catch below.
            keyStore.load(is, context.configService.settings.vpfrClientCertificatePassword.toCharArray());

            List<String> aliases = Collections.list(keyStore.aliases());
            // Only the first alias is examined; an empty key store throws
            // IndexOutOfBoundsException here, which is also caught below.
            String alias = aliases.get(0);
            X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);

            // vpfrUrl is cleared before the search so that an old URL cannot satisfy the null
            // check below when the new certificate lacks the extension.
            context.configService.settings.vpfrUrl = null;
            // Critical and non-critical extension OIDs are merged into one set and searched for
            // the first OID matching the pattern: the fixed prefix, any middle arcs, and a final
            // .7. HashSet iteration order is unspecified, so if several OIDs match, which one is
            // used is not fixed.
            Set<String> oids = new HashSet<>();
            oids.addAll(certificate.getCriticalExtensionOIDs());
            oids.addAll(certificate.getNonCriticalExtensionOIDs());

            for (String oid : oids) {
                if (oid.matches("1\\.3\\.6\\.1\\.4\\.1\\.49952\\..+\\.7")) {
                    byte[] oidValue = certificate.getExtensionValue(oid);
                    // The extension value arrives wrapped in a DER OCTET STRING. getOctets unwraps
                    // it, the bytes are read as a string in the platform charset, and "/api/v3" is
                    // appended, so octets reading "X" give "X/api/v3".
                    context.configService.settings.vpfrUrl = new String(ASN1OctetString.getInstance(oidValue).getOctets()) + "/api/v3";
                    break;
                }
            }

            // When no extension matches, vpfrUrl stays null and validation fails the same way it
            // does for a malformed certificate.
            if (context.configService.settings.vpfrUrl == null)
                throw new Exception("Missing vpfr url");
        }
        catch (Exception e) {
            // Every failure inside the try is logged at warn level and turned into an ERROR_OTHER
            // API error carrying the exception text.
            logger.warn("Invalid certificate: {}", e.toString());
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Invalid certificate data: " + e);
        }
    }
}
