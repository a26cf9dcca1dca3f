/*
 * Serves a REST resource at /api/settings that reads and updates the application configuration
 * held in context.configService.settings. The GET handler copies the stored values into a
 * SettingsRetrieveResponse and replaces secret values with a fixed mask. It adds device and
 * protocol lists from the hardware factories, then enriches the result from either the LPFR
 * endpoint or the stored VPFR client certificate. The POST handler applies each non-null request
 * field to the same shared settings object, validates changed eFaktura and VPFR credentials,
 * persists with saveSettings, forwards LPFR settings, and pushes receipt header, footer and memo
 * data to the fiscal service on a background thread. Private helpers unpack an uploaded ZIP
 * certificate, load a PKCS12 key store to derive the VPFR URL, probe the VPFR status endpoint, and
 * normalize hex command strings.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import rs.sydador.esir.middleware.bnv.BnvComm;
import rs.sydador.esir.middleware.bnv.BnvFactory;
import rs.sydador.esir.middleware.display.DisplayFactory;
import rs.sydador.esir.middleware.eftpos.EftPosFactory;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocolFactory;
import rs.sydador.esir.middleware.model.fis.UpdateDeviceDataRequest;
import rs.sydador.esir.middleware.model.fis.UpdateDeviceDataResponse;
import rs.sydador.esir.middleware.model.pos.LpfrSettingsRetrieveResponse;
import rs.sydador.esir.middleware.model.pos.SettingsChangeRequest;
import rs.sydador.esir.middleware.model.pos.SettingsRetrieveResponse;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.scale.ScaleFactory;
import rs.sydador.esir.middleware.scale.protocol.ScaleProtocolFactory;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Marked with the Secured binding annotation, so whatever filter is bound to it applies to both
 * handlers. Both handlers work on the one settings object reached through context, so a POST
 * changes in place what a later GET reads.
 */
@Secured
@Path("/api/settings")
public class Settings {
	private static final Logger logger = LoggerFactory.getLogger(Settings.class);
	/**
	 * GET returns this string instead of any secret that is set. POST treats an incoming VPFR
	 * certificate, password or PAC equal to it as "unchanged", so a client can send a GET result
	 * back without overwriting those three secrets.
	 */
	private static final String MASKED_VALUE = "****************";

	/**
	 * Injected per request; its configService.settings is the mutable state that every method here
	 * reads and writes, and it also supplies the uiDb, eFaktura, sync and fiscal services used by
	 * POST.
	 */
	@Context
	rs.sydador.esir.middleware.system.Context context;

	/**
	 * Builds a snapshot of the current configuration plus live device and protocol lists. It
	 * returns the response even when the LPFR call or the certificate parsing fails; in that case
	 * only the fields that branch would fill are left unset.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public SettingsRetrieveResponse get() {
		logger.debug("Get");
		// The scale, BNV and EFT POS objects are obtained here only so their getAvailableDevices
		// results can be added further down.
		rs.sydador.esir.middleware.scale.Scale scale = ScaleFactory.getInstance(context);
		BnvComm bnvComm = BnvFactory.getInstance(context);
		rs.sydador.esir.middleware.eftpos.EftPos eftPos = EftPosFactory.getInstance(context);

		SettingsRetrieveResponse response = new SettingsRetrieveResponse();
		response.languages = ConfigService.LANGUAGES;
		response.language = context.configService.settings.language;
		response.applicationLanguage = context.configService.settings.applicationLanguage;
		response.lpfrUrl = context.configService.settings.lpfrUrl;
		response.vpfrEnabled = context.configService.settings.vpfrEnabled;
		// Secret fields only report whether a value exists: MASKED_VALUE when set, null when not.
		// The stored certificate, password, PAC, EFT POS credentials and eFaktura key are
		// therefore not copied into the response.
		response.vpfrClientCertificateBase64 = (context.configService.settings.vpfrClientCertificateBase64 != null) ? MASKED_VALUE : null;
		response.vpfrClientCertificatePassword = (context.configService.settings.vpfrClientCertificatePassword != null) ? MASKED_VALUE : null;
		response.vpfrPac = (context.configService.settings.vpfrPac != null) ? MASKED_VALUE : null;
		response.runUi = context.configService.settings.runUi;
		response.enableWebUi = context.configService.settings.enableWebUi;
		response.posName = context.configService.settings.posName;
		response.pinLength = context.configService.settings.pinLength;
		response.authorizeRemoteClients = context.configService.settings.authorizeRemoteClients;
		response.authorizeLocalClients = context.configService.settings.authorizeLocalClients;
		// Holds whatever POST last stored, which is the Utils.hash result of the submitted key
		// rather than the submitted text.
		response.apiKey = context.configService.settings.apiKey;
		response.invoiceMemorandumImageBase64 = context.configService.settings.invoiceMemorandumImageBase64;
		response.receiptHeaderImage = context.configService.settings.receiptHeaderImage;
		response.receiptHeaderTextLines = context.configService.settings.receiptHeaderTextLines;
		response.receiptFooterImage = context.configService.settings.receiptFooterImage;
		response.receiptFooterTextLines = context.configService.settings.receiptFooterTextLines;
		response.receiptDiscountText = context.configService.settings.receiptDiscountText;
		response.receiptsPrinter = context.configService.settings.receiptsPrinter;
		response.paymentPrinter = context.configService.settings.paymentPrinter;
		response.ordersPrinter = context.configService.settings.ordersPrinter;
		response.reportsPrinter = context.configService.settings.reportsPrinter;
		response.printerSettings = context.configService.settings.printerSettings;
		// Printer number 1 is treated as the default printer. Its settings are flattened into the
		// top-level printer fields, while printerSettings above carries the full per-printer map.
		PrinterSettings defaultPrinterSettings = context.configService.settings.getSettingsForPrinter(1);
		response.printerName = defaultPrinterSettings.printerName;
		response.printerType = defaultPrinterSettings.printerType;
		response.receiptLayout = defaultPrinterSettings.receiptLayout;
		response.receiptWidth = defaultPrinterSettings.receiptWidth;
		response.receiptFontSizeNormal = defaultPrinterSettings.receiptFontSizeNormal;
		response.receiptFontSizeLarge = defaultPrinterSettings.receiptFontSizeLarge;
		response.receiptLetterSpacingNormal = defaultPrinterSettings.receiptLetterSpacingNormal;
		response.receiptLetterSpacingCondensed = defaultPrinterSettings.receiptLetterSpacingCondensed;
		response.receiptFeedLinesBegin = defaultPrinterSettings.receiptFeedLinesBegin;
		response.receiptFeedLinesEnd = defaultPrinterSettings.receiptFeedLinesEnd;
		response.receiptSplitMaxHeight = defaultPrinterSettings.receiptSplitMaxHeight;
		response.receiptsDelay = defaultPrinterSettings.receiptsDelay;
		response.receiptPrintDelay = defaultPrinterSettings.receiptPrintDelay;
		response.receiptCutPaper = defaultPrinterSettings.receiptCutPaper;
		response.receiptOpenCashDrawer = defaultPrinterSettings.receiptOpenCashDrawer;
		response.receiptCustomCommandBegin = defaultPrinterSettings.receiptCustomCommandBegin;
		response.receiptCustomCommandEnd = defaultPrinterSettings.receiptCustomCommandEnd;
		response.escPosPrinterCheckStatus = defaultPrinterSettings.escPosPrinterCheckStatus;
		response.ignorePrintingErrors = defaultPrinterSettings.ignorePrintingErrors;
		response.usbPrinterWriteBatchSizeKb = defaultPrinterSettings.usbPrinterWriteBatchSizeKb;
		response.usbPrinterWriteTimeoutMs = defaultPrinterSettings.usbPrinterWriteTimeoutMs;
		response.usbPrinterReadTimeoutMs = defaultPrinterSettings.usbPrinterReadTimeoutMs;
		response.paperWidth = defaultPrinterSettings.paperWidth;
		response.paperHeight = defaultPrinterSettings.paperHeight;
		response.paperMargin = defaultPrinterSettings.paperMargin;
		response.printerDpi = defaultPrinterSettings.printerDpi;
		response.qrCodeSize = defaultPrinterSettings.qrCodeSize;
		// Available printers, printer types, devices and protocols are computed on each GET from
		// the factories rather than read from stored settings.
		response.availablePrinters = PrinterFactory.getAvailablePrinters(context);
		response.availablePrinterTypes = PrinterFactory.getAvailablePrinterTypes(context);
		response.allowedPaymentTypes = context.configService.settings.allowedPaymentTypes;
		response.scaleDeviceName = context.configService.settings.scaleDeviceName;
		response.scaleProtocol = context.configService.settings.scaleProtocol;
		response.scaleDeviceRs232BaudRate = context.configService.settings.scaleDeviceRs232BaudRate;
		response.scaleDeviceRs232DataBits = context.configService.settings.scaleDeviceRs232DataBits;
		response.scaleDeviceRs232Parity = context.configService.settings.scaleDeviceRs232Parity;
		response.scaleDeviceRs232StopBits = context.configService.settings.scaleDeviceRs232StopBits;
		response.scaleDeviceRs232HardwareFlowControl = context.configService.settings.scaleDeviceRs232HardwareFlowControl;
		response.availableScaleDevices = scale.getAvailableDevices();
		response.availableScaleProtocols = ScaleProtocolFactory.getAvailableProtocols();
		response.bnvDeviceName = context.configService.settings.bnvDeviceName;
		response.bnvProtocol = context.configService.settings.bnvProtocol;
		response.bnvDeviceRs232BaudRate = context.configService.settings.bnvDeviceRs232BaudRate;
		response.bnvDeviceRs232DataBits = context.configService.settings.bnvDeviceRs232DataBits;
		response.bnvDeviceRs232Parity = context.configService.settings.bnvDeviceRs232Parity;
		response.bnvDeviceRs232StopBits = context.configService.settings.bnvDeviceRs232StopBits;
		response.bnvDeviceRs232HardwareFlowControl = context.configService.settings.bnvDeviceRs232HardwareFlowControl;
		response.availableBnvDevices = bnvComm.getAvailableDevices();
		response.displayEnabled = context.configService.settings.displayEnabled;
		response.displayHandler = context.configService.settings.displayHandler;
		response.displayDeviceName = context.configService.settings.displayDeviceName;
		response.displayProtocol = context.configService.settings.displayProtocol;
		response.displayDeviceRs232BaudRate = context.configService.settings.displayDeviceRs232BaudRate;
		response.displayDeviceRs232DataBits = context.configService.settings.displayDeviceRs232DataBits;
		response.displayDeviceRs232Parity = context.configService.settings.displayDeviceRs232Parity;
		response.displayDeviceRs232StopBits = context.configService.settings.displayDeviceRs232StopBits;
		response.displayDeviceRs232HardwareFlowControl = context.configService.settings.displayDeviceRs232HardwareFlowControl;
		response.displayTextCols = context.configService.settings.displayTextCols;
		response.displayTextRows = context.configService.settings.displayTextRows;
		response.displayTextCodePage = context.configService.settings.displayTextCodePage;
		response.availableDisplayDevices = DisplayFactory.getAvailableDevices(context);
		response.eftPosDeviceName = context.configService.settings.eftPosDeviceName;
		response.eftPosProtocol = context.configService.settings.eftPosProtocol;
		response.eftPosDeviceRs232BaudRate = context.configService.settings.eftPosDeviceRs232BaudRate;
		response.eftPosDeviceRs232DataBits = context.configService.settings.eftPosDeviceRs232DataBits;
		response.eftPosDeviceRs232Parity = context.configService.settings.eftPosDeviceRs232Parity;
		response.eftPosDeviceRs232StopBits = context.configService.settings.eftPosDeviceRs232StopBits;
		response.eftPosDeviceRs232HardwareFlowControl = context.configService.settings.eftPosDeviceRs232HardwareFlowControl;
		// Uses the same mask-or-null rule as the VPFR secrets.
		response.eftPosCredentials = (context.configService.settings.eftPosCredentials != null) ? MASKED_VALUE : null;
		response.eftPosPrint = context.configService.settings.eftPosPrint;
		response.eftPosInternalPrint = context.configService.settings.eftPosInternalPrint;
		response.eftPosKeepAlive = context.configService.settings.eftPosKeepAlive;
		response.availableEftPosDevices = eftPos.getAvailableDevices();
		response.availableEftPosProtocols = EftPosProtocolFactory.getAvailableProtocols();
		response.eFakturaApiKey = (context.configService.settings.eFakturaApiKey != null) ? MASKED_VALUE : null;
		response.eFakturaTest = context.configService.settings.eFakturaTest;
		response.eFakturaCompanyName = context.configService.settings.eFakturaCompanyName;
		response.eFakturaCompanyAddress = context.configService.settings.eFakturaCompanyAddress;
		response.eFakturaCompanyCity = context.configService.settings.eFakturaCompanyCity;
		response.eFakturaCompanyEMail = context.configService.settings.eFakturaCompanyEMail;
		response.eFakturaCompanyPhone = context.configService.settings.eFakturaCompanyPhone;
		response.eFakturaCompanyBankAccount = context.configService.settings.eFakturaCompanyBankAccount;
		response.eFakturaCompanyRegistrationId = context.configService.settings.eFakturaCompanyRegistrationId;
		response.eFakturaCompanyTaxId = context.configService.settings.eFakturaCompanyTaxId;
		response.syncReceipts = context.configService.settings.syncReceipts;
		response.issueCopyOnRefund = context.configService.settings.issueCopyOnRefund;
		response.autoResetTotalsAndCash = context.configService.settings.autoResetTotalsAndCash;
		response.customTabName = context.configService.settings.customTabName;
		response.customTabUrl = context.configService.settings.customTabUrl;
		response.receiptLandingPage = context.configService.settings.receiptLandingPage;

		// Exactly one of two enrichments runs. With VPFR disabled, the LPFR's own settings are
		// fetched over HTTP; with VPFR enabled, details are read from the stored client
		// certificate.
		if (!response.vpfrEnabled) {
			try {
				// The URL appends "/../internal/settings" to lpfrUrl. Under standard dot-segment
				// resolution the ".." drops the last segment, so a base ending in /api/v3 points
				// at /api/internal/settings.
				RestClient.Response<LpfrSettingsRetrieveResponse> lpfrResponse = RestClient.call(
					context,
					context.configService.settings.lpfrUrl + "/../internal/settings",
					"GET",
					null,
					null,
					LpfrSettingsRetrieveResponse.class
				);
				// Only a 200 status fills response.lpfr; any other status leaves it null and is
				// not logged.
				if (lpfrResponse.statusCode == 200) {
					response.lpfr = lpfrResponse.data;
				}
			} catch (Exception ex) {
				// Any failure, such as an unreachable LPFR, is logged at warn level and swallowed
				// so the rest of the settings still reach the client.
				logger.warn("Unable to get LPFR settings: {}", ex.toString());
			}
		} else {
			try {
				// Returns null when no certificate is stored. As a side effect it rewrites
				// settings.vpfrUrl in memory from the certificate, so even a GET updates that
				// field.
				X509Certificate x509cert = processVpfrClientCertificate();
				if (x509cert != null) {
					// The validity window comes straight from the certificate's notBefore and
					// notAfter dates.
					response.vpfrCertificateValidFrom = x509cert.getNotBefore();
					response.vpfrCertificateValidTo = x509cert.getNotAfter();

					// The subject DN string is split on commas into KEY=value parts. For example,
					// "CN=x, O=Shop Ltd, L=City" gives the key "O" with value "Shop Ltd" after
					// trimming.
					String subject = x509cert.getSubjectDN().toString();
					String[] subjectParts = subject.split(",");
					for (String subjectPart : subjectParts) {
						int delim = subjectPart.indexOf('=');
						// The bounds require a non-empty key and at least one character after '='.
						// For example, "=abc" (delim 0) and "O=" (delim at the last index) are
						// both skipped.
						if (delim >= 1 && delim < subjectPart.length() - 1) {
							String key = subjectPart.substring(0, delim).trim();
							String val = subjectPart.substring(delim + 1).trim();
							// Keys are matched case-insensitively and unrecognized keys such as CN
							// are ignored. If a key appears twice, the later value overwrites the
							// earlier one.
							if (key.equalsIgnoreCase("O")) {
								response.vpfrCertificateBusinessName = val;
							} else if (key.equalsIgnoreCase("OU")) {
								response.vpfrCertificateShopName = val;
							} else if (key.equalsIgnoreCase("STREET")) {
								response.vpfrCertificateAddress = val;
							} else if (key.equalsIgnoreCase("L")) {
								response.vpfrCertificateCity = val;
							} else if (key.equalsIgnoreCase("C")) {
								response.vpfrCertificateCountry = val;
							} else if (key.equalsIgnoreCase("SERIALNUMBER")) {
								response.vpfrCertificateSerialNumber = val;
							}
						}
					}
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		return response;
	}

	/**
	 * Applies a partial update. A null field means "leave as is"; for many string fields an empty
	 * string clears the value to null; for several numeric fields zero, or any non-positive
	 * number, clears it. Changes go into the shared settings object in place before saveSettings
	 * runs. An exception thrown partway, such as an SQLException from the PIN-length update,
	 * therefore leaves earlier in-memory changes applied but not yet saved.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response post(SettingsChangeRequest settingsChangeRequest) throws SQLException {
		logger.debug("Post");

		// Set when the certificate, its password or the PAC changes, so the combined VPFR
		// validation runs once near the end, after all three have been applied.
		boolean vpfrClientCertificateChanged = false;

		// The locale is switched through configService before the stored language field is
		// updated.
		if (settingsChangeRequest.applicationLanguage != null) {
			context.configService.setApplicationLocale(settingsChangeRequest.applicationLanguage);
			context.configService.settings.applicationLanguage = settingsChangeRequest.applicationLanguage;
		}

		if (settingsChangeRequest.lpfrUrl != null) {
			context.configService.settings.lpfrUrl = settingsChangeRequest.lpfrUrl;
		}

		if (settingsChangeRequest.vpfrEnabled != null) {
			context.configService.settings.vpfrEnabled = settingsChangeRequest.vpfrEnabled;
		}

		// A null or masked value leaves the certificate untouched and an empty string removes it.
		// Any other value goes through getVpfrCertificate, which pulls the .p12 out of an uploaded
		// ZIP or keeps the input as it is.
		if (settingsChangeRequest.vpfrClientCertificateBase64 != null
				&& !MASKED_VALUE.equals(settingsChangeRequest.vpfrClientCertificateBase64)) {
			vpfrClientCertificateChanged = true;
			context.configService.settings.vpfrClientCertificateBase64 = settingsChangeRequest.vpfrClientCertificateBase64.isEmpty()
				? null
				: getVpfrCertificate(settingsChangeRequest.vpfrClientCertificateBase64);
		}

		// Follows the same null, mask and empty rules as the certificate; a real change marks the
		// certificate as changed so the pair is validated together.
		if (settingsChangeRequest.vpfrClientCertificatePassword != null
				&& !MASKED_VALUE.equals(settingsChangeRequest.vpfrClientCertificatePassword)) {
			vpfrClientCertificateChanged = true;
			context.configService.settings.vpfrClientCertificatePassword = settingsChangeRequest.vpfrClientCertificatePassword.isEmpty()
				? null
				: settingsChangeRequest.vpfrClientCertificatePassword;
		}

		// A changed PAC also sets the flag, so the VPFR status probe is repeated after a PAC-only
		// edit.
		if (settingsChangeRequest.vpfrPac != null
				&& !MASKED_VALUE.equals(settingsChangeRequest.vpfrPac)) {
			vpfrClientCertificateChanged = true;
			context.configService.settings.vpfrPac = settingsChangeRequest.vpfrPac.isEmpty()
				? null
				: settingsChangeRequest.vpfrPac;
		}

		if (settingsChangeRequest.runUi != null) {
			context.configService.settings.runUi = settingsChangeRequest.runUi;
		}

		if (settingsChangeRequest.enableWebUi != null) {
			context.configService.settings.enableWebUi = settingsChangeRequest.enableWebUi;
		}

		// An empty name clears the stored value to null.
		if (settingsChangeRequest.posName != null) {
			context.configService.settings.posName = settingsChangeRequest.posName.isEmpty()
				? null
				: settingsChangeRequest.posName;
		}

		// Accepted only when it lies within 4..10 and differs from the current length. For
		// example, 3, 11 or the current value are silently ignored.
		if (settingsChangeRequest.pinLength != null
				&& settingsChangeRequest.pinLength >= 4 && settingsChangeRequest.pinLength <= 10
				&& settingsChangeRequest.pinLength.intValue() != context.configService.settings.pinLength.intValue()) {
			logger.info("Changing PIN length to {}", settingsChangeRequest.pinLength);
			// The user database is updated before the in-memory value, so if it throws an
			// SQLException the stored pinLength keeps its old value and the request ends there.
			context.uiDb.setUsersPinLength(settingsChangeRequest.pinLength);
			context.configService.settings.pinLength = settingsChangeRequest.pinLength;
		}

		if (settingsChangeRequest.authorizeRemoteClients != null) {
			context.configService.settings.authorizeRemoteClients = settingsChangeRequest.authorizeRemoteClients;
		}

		if (settingsChangeRequest.authorizeLocalClients != null) {
			context.configService.settings.authorizeLocalClients = settingsChangeRequest.authorizeLocalClients;
		}

		// The key is stored as Utils.hash of the submitted text; an empty string removes it.
		if (settingsChangeRequest.apiKey != null) {
			context.configService.settings.apiKey = settingsChangeRequest.apiKey.isEmpty()
				? null
				: Utils.hash(settingsChangeRequest.apiKey);
		}

		// Printer role assignments are stored exactly as given, with no empty-string clearing.
		if (settingsChangeRequest.receiptsPrinter != null) {
			context.configService.settings.receiptsPrinter = settingsChangeRequest.receiptsPrinter;
		}

		if (settingsChangeRequest.paymentPrinter != null) {
			context.configService.settings.paymentPrinter = settingsChangeRequest.paymentPrinter;
		}

		if (settingsChangeRequest.ordersPrinter != null) {
			context.configService.settings.ordersPrinter = settingsChangeRequest.ordersPrinter;
		}

		if (settingsChangeRequest.reportsPrinter != null) {
			context.configService.settings.reportsPrinter = settingsChangeRequest.reportsPrinter;
		}

		// The flat printer fields of the request are written onto the settings object returned for
		// printer 1, the same printer GET flattens.
		PrinterSettings defaultPrinterSettings = context.configService.settings.getSettingsForPrinter(1);
		if (settingsChangeRequest.printerName != null) {
			defaultPrinterSettings.printerName = settingsChangeRequest.printerName.isEmpty()
				? null
				: settingsChangeRequest.printerName;
		}

		if (settingsChangeRequest.printerType != null) {
			defaultPrinterSettings.printerType = settingsChangeRequest.printerType;
		}

		// A positive DPI is kept and zero or a negative value clears it. For example, 203 is
		// stored while 0 or -1 becomes null; the paper width, height and margin below follow the
		// same rule.
		if (settingsChangeRequest.printerDpi != null) {
			defaultPrinterSettings.printerDpi = settingsChangeRequest.printerDpi > 0
				? settingsChangeRequest.printerDpi
				: null;
		}

		if (settingsChangeRequest.paperWidth != null) {
			defaultPrinterSettings.paperWidth = settingsChangeRequest.paperWidth > 0
				? settingsChangeRequest.paperWidth
				: null;
		}

		if (settingsChangeRequest.paperHeight != null) {
			defaultPrinterSettings.paperHeight = settingsChangeRequest.paperHeight > 0
				? settingsChangeRequest.paperHeight
				: null;
		}

		if (settingsChangeRequest.paperMargin != null) {
			defaultPrinterSettings.paperMargin = settingsChangeRequest.paperMargin > 0
				? settingsChangeRequest.paperMargin
				: null;
		}

		if (settingsChangeRequest.receiptLayout != null) {
			defaultPrinterSettings.receiptLayout = settingsChangeRequest.receiptLayout;
		}

		// Only exactly 0 clears this value. A negative number is stored as given, unlike the paper
		// sizes, which clear on any non-positive value.
		if (settingsChangeRequest.receiptSplitMaxHeight != null) {
			defaultPrinterSettings.receiptSplitMaxHeight = settingsChangeRequest.receiptSplitMaxHeight == 0
				? null
				: settingsChangeRequest.receiptSplitMaxHeight;
		}

		if (settingsChangeRequest.receiptWidth != null) {
			defaultPrinterSettings.receiptWidth = settingsChangeRequest.receiptWidth;
		}

		if (settingsChangeRequest.receiptFontSizeNormal != null) {
			defaultPrinterSettings.receiptFontSizeNormal = settingsChangeRequest.receiptFontSizeNormal;
		}

		if (settingsChangeRequest.receiptFontSizeLarge != null) {
			defaultPrinterSettings.receiptFontSizeLarge = settingsChangeRequest.receiptFontSizeLarge;
		}

		if (settingsChangeRequest.receiptLetterSpacingNormal != null) {
			defaultPrinterSettings.receiptLetterSpacingNormal = settingsChangeRequest.receiptLetterSpacingNormal;
		}

		if (settingsChangeRequest.receiptLetterSpacingCondensed != null) {
			defaultPrinterSettings.receiptLetterSpacingCondensed = settingsChangeRequest.receiptLetterSpacingCondensed;
		}

		if (settingsChangeRequest.receiptFeedLinesBegin != null) {
			defaultPrinterSettings.receiptFeedLinesBegin = settingsChangeRequest.receiptFeedLinesBegin;
		}

		if (settingsChangeRequest.receiptFeedLinesEnd != null) {
			defaultPrinterSettings.receiptFeedLinesEnd = settingsChangeRequest.receiptFeedLinesEnd;
		}

		// Stored as given, including 0. The print delay below instead turns zero or negative
		// values into null.
		if (settingsChangeRequest.receiptsDelay != null) {
			defaultPrinterSettings.receiptsDelay = settingsChangeRequest.receiptsDelay;
		}

		if (settingsChangeRequest.receiptPrintDelay != null) {
			defaultPrinterSettings.receiptPrintDelay = settingsChangeRequest.receiptPrintDelay > 0
				? settingsChangeRequest.receiptPrintDelay
				: null;
		}

		if (settingsChangeRequest.receiptCutPaper != null) {
			defaultPrinterSettings.receiptCutPaper = settingsChangeRequest.receiptCutPaper;
		}

		if (settingsChangeRequest.receiptOpenCashDrawer != null) {
			defaultPrinterSettings.receiptOpenCashDrawer = settingsChangeRequest.receiptOpenCashDrawer;
		}

		// normalizeHexString returns null for an absent or invalid string, so bad input is
		// silently ignored. Input that is empty after removing whitespace clears the command.
		// Valid input is reformatted; for example, "1b40" is stored as "1B 40".
		String receiptCustomCommandBegin = normalizeHexString(settingsChangeRequest.receiptCustomCommandBegin);
		if (receiptCustomCommandBegin != null) {
			defaultPrinterSettings.receiptCustomCommandBegin = receiptCustomCommandBegin.isEmpty() ? null
					: receiptCustomCommandBegin;
		}

		String receiptCustomCommandEnd = normalizeHexString(settingsChangeRequest.receiptCustomCommandEnd);
		if (receiptCustomCommandEnd != null) {
			defaultPrinterSettings.receiptCustomCommandEnd = receiptCustomCommandEnd.isEmpty() ? null
					: receiptCustomCommandEnd;
		}

		if (settingsChangeRequest.escPosPrinterCheckStatus != null) {
			defaultPrinterSettings.escPosPrinterCheckStatus = settingsChangeRequest.escPosPrinterCheckStatus;
		}

		if (settingsChangeRequest.ignorePrintingErrors != null) {
			defaultPrinterSettings.ignorePrintingErrors = settingsChangeRequest.ignorePrintingErrors;
		}

		if (settingsChangeRequest.usbPrinterWriteBatchSizeKb != null) {
			defaultPrinterSettings.usbPrinterWriteBatchSizeKb = settingsChangeRequest.usbPrinterWriteBatchSizeKb;
		}

		if (settingsChangeRequest.usbPrinterWriteTimeoutMs != null) {
			defaultPrinterSettings.usbPrinterWriteTimeoutMs = settingsChangeRequest.usbPrinterWriteTimeoutMs;
		}

		if (settingsChangeRequest.usbPrinterReadTimeoutMs != null) {
			defaultPrinterSettings.usbPrinterReadTimeoutMs = settingsChangeRequest.usbPrinterReadTimeoutMs;
		}

		// A positive size is kept and zero or a negative value clears it.
		if (settingsChangeRequest.qrCodeSize != null) {
			defaultPrinterSettings.qrCodeSize = settingsChangeRequest.qrCodeSize > 0
					? settingsChangeRequest.qrCodeSize
					: null;
		}

		// Processes the per-printer map. A null value deletes that printer's entry. A printer with
		// no entry gets one built from PrinterSettings.getDefault() and placed in the map before
		// fields are copied, so an update to a new printer starts from defaults.
		if (settingsChangeRequest.printerSettings != null) {
			for (Map.Entry<Integer, PrinterSettings> entry : settingsChangeRequest.printerSettings.entrySet()) {
				Integer printer = entry.getKey();
				PrinterSettings ps = entry.getValue();
				// The continue skips the field copying below, since there is no source object to
				// read from.
				if (ps == null) {
					context.configService.settings.printerSettings.remove(printer);
					continue;
				}

				// Looked up from the map itself, so the edits below change the stored per-printer
				// object directly.
				PrinterSettings p = context.configService.settings.printerSettings.get(printer);
				if (p == null) {
					p = PrinterSettings.getDefault();
					context.configService.settings.printerSettings.put(printer, p);
				}

				// The copy rules below match those for the flat printer-1 fields: empty names
				// clear, non-positive sizes and delays clear, a split height of 0 clears, and
				// other values pass through.
				if (ps.printerName != null) {
					p.printerName = ps.printerName.isEmpty()
						? null
						: ps.printerName;
				}

				if (ps.printerType != null) {
					p.printerType = ps.printerType;
				}

				if (ps.printerDpi != null) {
					p.printerDpi = ps.printerDpi > 0
						? ps.printerDpi
						: null;
				}

				if (ps.paperWidth != null) {
					p.paperWidth = ps.paperWidth > 0
						? ps.paperWidth
						: null;
				}

				if (ps.paperHeight != null) {
					p.paperHeight = ps.paperHeight > 0
						? ps.paperHeight
						: null;
				}

				if (ps.paperMargin != null) {
					p.paperMargin = ps.paperMargin > 0
						? ps.paperMargin
						: null;
				}

				if (ps.receiptLayout != null) {
					p.receiptLayout = ps.receiptLayout;
				}

				if (ps.receiptSplitMaxHeight != null) {
					p.receiptSplitMaxHeight = ps.receiptSplitMaxHeight == 0
						? null
						: ps.receiptSplitMaxHeight;
				}

				if (ps.receiptWidth != null) {
					p.receiptWidth = ps.receiptWidth;
				}

				if (ps.receiptFontSizeNormal != null) {
					p.receiptFontSizeNormal = ps.receiptFontSizeNormal;
				}

				if (ps.receiptFontSizeLarge != null) {
					p.receiptFontSizeLarge = ps.receiptFontSizeLarge;
				}

				if (ps.receiptLetterSpacingNormal != null) {
					p.receiptLetterSpacingNormal = ps.receiptLetterSpacingNormal;
				}

				if (ps.receiptLetterSpacingCondensed != null) {
					p.receiptLetterSpacingCondensed = ps.receiptLetterSpacingCondensed;
				}

				if (ps.receiptFeedLinesBegin != null) {
					p.receiptFeedLinesBegin = ps.receiptFeedLinesBegin;
				}

				if (ps.receiptFeedLinesEnd != null) {
					p.receiptFeedLinesEnd = ps.receiptFeedLinesEnd;
				}

				if (ps.receiptsDelay != null) {
					p.receiptsDelay = ps.receiptsDelay;
				}

				if (ps.receiptPrintDelay != null) {
					p.receiptPrintDelay = ps.receiptPrintDelay > 0
						? ps.receiptPrintDelay
						: null;
				}

				if (ps.receiptCutPaper != null) {
					p.receiptCutPaper = ps.receiptCutPaper;
				}

				if (ps.receiptOpenCashDrawer != null) {
					p.receiptOpenCashDrawer = ps.receiptOpenCashDrawer;
				}

				// Reuses the locals from the flat fields and recomputes them for each map entry,
				// so one printer's command never leaks into the next.
				receiptCustomCommandBegin = normalizeHexString(ps.receiptCustomCommandBegin);
				if (receiptCustomCommandBegin != null) {
					p.receiptCustomCommandBegin = receiptCustomCommandBegin.isEmpty() ? null
							: receiptCustomCommandBegin;
				}

				receiptCustomCommandEnd = normalizeHexString(ps.receiptCustomCommandEnd);
				if (receiptCustomCommandEnd != null) {
					p.receiptCustomCommandEnd = receiptCustomCommandEnd.isEmpty() ? null
							: receiptCustomCommandEnd;
				}

				if (ps.escPosPrinterCheckStatus != null) {
					p.escPosPrinterCheckStatus = ps.escPosPrinterCheckStatus;
				}

				if (ps.ignorePrintingErrors != null) {
					p.ignorePrintingErrors = ps.ignorePrintingErrors;
				}

				if (ps.usbPrinterWriteBatchSizeKb != null) {
					p.usbPrinterWriteBatchSizeKb = ps.usbPrinterWriteBatchSizeKb;
				}

				if (ps.usbPrinterWriteTimeoutMs != null) {
					p.usbPrinterWriteTimeoutMs = ps.usbPrinterWriteTimeoutMs;
				}

				if (ps.usbPrinterReadTimeoutMs != null) {
					p.usbPrinterReadTimeoutMs = ps.usbPrinterReadTimeoutMs;
				}

				if (ps.qrCodeSize != null) {
					p.qrCodeSize = ps.qrCodeSize > 0
							? ps.qrCodeSize
							: null;
				}
			}
		}

		// Images are stored as given, and an empty string removes the image.
		if (settingsChangeRequest.invoiceMemorandumImageBase64 != null) {
			context.configService.settings.invoiceMemorandumImageBase64 = settingsChangeRequest.invoiceMemorandumImageBase64.isEmpty()
				? null
				: settingsChangeRequest.invoiceMemorandumImageBase64;
		}

		if (settingsChangeRequest.receiptHeaderImage != null) {
			context.configService.settings.receiptHeaderImage = settingsChangeRequest.receiptHeaderImage.isEmpty()
				? null
				: settingsChangeRequest.receiptHeaderImage;
		}

		// Text lines are stored as given, with no conversion of an empty value to null.
		if (settingsChangeRequest.receiptHeaderTextLines != null) {
			context.configService.settings.receiptHeaderTextLines = settingsChangeRequest.receiptHeaderTextLines;
		}

		if (settingsChangeRequest.receiptFooterImage != null) {
			context.configService.settings.receiptFooterImage = settingsChangeRequest.receiptFooterImage.isEmpty()
				? null
				: settingsChangeRequest.receiptFooterImage;
		}

		if (settingsChangeRequest.receiptFooterTextLines != null) {
			context.configService.settings.receiptFooterTextLines = settingsChangeRequest.receiptFooterTextLines;
		}

		// An empty discount text clears the stored value.
		if (settingsChangeRequest.receiptDiscountText != null) {
			context.configService.settings.receiptDiscountText = settingsChangeRequest.receiptDiscountText.isEmpty()
				? null
				: settingsChangeRequest.receiptDiscountText;
		}

		if (settingsChangeRequest.receiptDiscountText != null) {
			context.configService.settings.receiptDiscountText = settingsChangeRequest.receiptDiscountText.isEmpty()
				? null
				: settingsChangeRequest.receiptDiscountText;
		}

		// Replaced as a whole when present; there is no merging with the previous value.
		if (settingsChangeRequest.allowedPaymentTypes != null) {
			context.configService.settings.allowedPaymentTypes = settingsChangeRequest.allowedPaymentTypes;
		}

		// Scale, BNV and display device names and protocols clear on an empty string, while their
		// RS232 parameters are stored exactly as sent.
		if (settingsChangeRequest.scaleDeviceName != null) {
			context.configService.settings.scaleDeviceName = settingsChangeRequest.scaleDeviceName.isEmpty()
				? null
				: settingsChangeRequest.scaleDeviceName;
		}

		if (settingsChangeRequest.scaleProtocol != null) {
			context.configService.settings.scaleProtocol = settingsChangeRequest.scaleProtocol.isEmpty()
				? null
				: settingsChangeRequest.scaleProtocol;
		}

		if (settingsChangeRequest.scaleDeviceRs232BaudRate != null) {
			context.configService.settings.scaleDeviceRs232BaudRate = settingsChangeRequest.scaleDeviceRs232BaudRate;
		}

		if (settingsChangeRequest.scaleDeviceRs232DataBits != null) {
			context.configService.settings.scaleDeviceRs232DataBits = settingsChangeRequest.scaleDeviceRs232DataBits;
		}

		if (settingsChangeRequest.scaleDeviceRs232Parity != null) {
			context.configService.settings.scaleDeviceRs232Parity = settingsChangeRequest.scaleDeviceRs232Parity;
		}

		if (settingsChangeRequest.scaleDeviceRs232StopBits != null) {
			context.configService.settings.scaleDeviceRs232StopBits = settingsChangeRequest.scaleDeviceRs232StopBits;
		}

		if (settingsChangeRequest.scaleDeviceRs232HardwareFlowControl != null) {
			context.configService.settings.scaleDeviceRs232HardwareFlowControl = settingsChangeRequest.scaleDeviceRs232HardwareFlowControl;
		}

		if (settingsChangeRequest.bnvDeviceName != null) {
			context.configService.settings.bnvDeviceName = settingsChangeRequest.bnvDeviceName.isEmpty()
				? null
				: settingsChangeRequest.bnvDeviceName;
		}

		if (settingsChangeRequest.bnvProtocol != null) {
			context.configService.settings.bnvProtocol = settingsChangeRequest.bnvProtocol.isEmpty()
				? null
				: settingsChangeRequest.bnvProtocol;
		}

		if (settingsChangeRequest.bnvDeviceRs232BaudRate != null) {
			context.configService.settings.bnvDeviceRs232BaudRate = settingsChangeRequest.bnvDeviceRs232BaudRate;
		}

		if (settingsChangeRequest.bnvDeviceRs232DataBits != null) {
			context.configService.settings.bnvDeviceRs232DataBits = settingsChangeRequest.bnvDeviceRs232DataBits;
		}

		if (settingsChangeRequest.bnvDeviceRs232Parity != null) {
			context.configService.settings.bnvDeviceRs232Parity = settingsChangeRequest.bnvDeviceRs232Parity;
		}

		if (settingsChangeRequest.bnvDeviceRs232StopBits != null) {
			context.configService.settings.bnvDeviceRs232StopBits = settingsChangeRequest.bnvDeviceRs232StopBits;
		}

		if (settingsChangeRequest.bnvDeviceRs232HardwareFlowControl != null) {
			context.configService.settings.bnvDeviceRs232HardwareFlowControl = settingsChangeRequest.bnvDeviceRs232HardwareFlowControl;
		}

		if (settingsChangeRequest.displayEnabled != null) {
			context.configService.settings.displayEnabled = settingsChangeRequest.displayEnabled;
		}

		if (settingsChangeRequest.displayHandler != null) {
			context.configService.settings.displayHandler = settingsChangeRequest.displayHandler.isEmpty()
				? null
				: settingsChangeRequest.displayHandler;
		}

		if (settingsChangeRequest.displayDeviceName != null) {
			context.configService.settings.displayDeviceName = settingsChangeRequest.displayDeviceName.isEmpty()
				? null
				: settingsChangeRequest.displayDeviceName;
		}

		if (settingsChangeRequest.displayProtocol != null) {
			context.configService.settings.displayProtocol = settingsChangeRequest.displayProtocol.isEmpty()
				? null
				: settingsChangeRequest.displayProtocol;
		}

		if (settingsChangeRequest.displayDeviceRs232BaudRate != null) {
			context.configService.settings.displayDeviceRs232BaudRate = settingsChangeRequest.displayDeviceRs232BaudRate;
		}

		if (settingsChangeRequest.displayDeviceRs232DataBits != null) {
			context.configService.settings.displayDeviceRs232DataBits = settingsChangeRequest.displayDeviceRs232DataBits;
		}

		if (settingsChangeRequest.displayDeviceRs232Parity != null) {
			context.configService.settings.displayDeviceRs232Parity = settingsChangeRequest.displayDeviceRs232Parity;
		}

		if (settingsChangeRequest.displayDeviceRs232StopBits != null) {
			context.configService.settings.displayDeviceRs232StopBits = settingsChangeRequest.displayDeviceRs232StopBits;
		}

		if (settingsChangeRequest.displayDeviceRs232HardwareFlowControl != null) {
			context.configService.settings.displayDeviceRs232HardwareFlowControl = settingsChangeRequest.displayDeviceRs232HardwareFlowControl;
		}

		// A column or row count of 0 clears the value; other numbers, including negatives, are
		// kept.
		if (settingsChangeRequest.displayTextCols != null) {
			context.configService.settings.displayTextCols = settingsChangeRequest.displayTextCols == 0
				? null
				: settingsChangeRequest.displayTextCols;
		}

		if (settingsChangeRequest.displayTextRows != null) {
			context.configService.settings.displayTextRows = settingsChangeRequest.displayTextRows == 0
				? null
				: settingsChangeRequest.displayTextRows;
		}

		if (settingsChangeRequest.displayTextCodePage != null) {
			context.configService.settings.displayTextCodePage = settingsChangeRequest.displayTextCodePage.isEmpty()
				? null
				: settingsChangeRequest.displayTextCodePage;
		}

		if (settingsChangeRequest.eftPosDeviceName != null) {
			context.configService.settings.eftPosDeviceName = settingsChangeRequest.eftPosDeviceName.isEmpty()
				? null
				: settingsChangeRequest.eftPosDeviceName;
		}

		if (settingsChangeRequest.eftPosProtocol != null) {
			context.configService.settings.eftPosProtocol = settingsChangeRequest.eftPosProtocol.isEmpty()
				? null
				: settingsChangeRequest.eftPosProtocol;
		}

		if (settingsChangeRequest.eftPosDeviceRs232BaudRate != null) {
			context.configService.settings.eftPosDeviceRs232BaudRate = settingsChangeRequest.eftPosDeviceRs232BaudRate;
		}

		if (settingsChangeRequest.eftPosDeviceRs232DataBits != null) {
			context.configService.settings.eftPosDeviceRs232DataBits = settingsChangeRequest.eftPosDeviceRs232DataBits;
		}

		if (settingsChangeRequest.eftPosDeviceRs232Parity != null) {
			context.configService.settings.eftPosDeviceRs232Parity = settingsChangeRequest.eftPosDeviceRs232Parity;
		}

		if (settingsChangeRequest.eftPosDeviceRs232StopBits != null) {
			context.configService.settings.eftPosDeviceRs232StopBits = settingsChangeRequest.eftPosDeviceRs232StopBits;
		}

		if (settingsChangeRequest.eftPosDeviceRs232HardwareFlowControl != null) {
			context.configService.settings.eftPosDeviceRs232HardwareFlowControl = settingsChangeRequest.eftPosDeviceRs232HardwareFlowControl;
		}

		// The credentials are stored through configService.setEftPosCredentials rather than by
		// assigning the field directly, with an empty string passed on as null.
		if (settingsChangeRequest.eftPosCredentials != null) {
			context.configService.setEftPosCredentials(settingsChangeRequest.eftPosCredentials.isEmpty()
				? null
				: settingsChangeRequest.eftPosCredentials
			);
		}

		if (settingsChangeRequest.eftPosPrint != null) {
			context.configService.settings.eftPosPrint = settingsChangeRequest.eftPosPrint;
		}

		if (settingsChangeRequest.eftPosInternalPrint != null) {
			context.configService.settings.eftPosInternalPrint = settingsChangeRequest.eftPosInternalPrint;
		}

		if (settingsChangeRequest.eftPosKeepAlive != null) {
			context.configService.settings.eftPosKeepAlive = settingsChangeRequest.eftPosKeepAlive;
		}

		// The eFaktura company fields are stored verbatim; an empty string is kept and does not
		// become null.
		if (settingsChangeRequest.eFakturaCompanyName != null) {
			context.configService.settings.eFakturaCompanyName = settingsChangeRequest.eFakturaCompanyName;
		}

		if (settingsChangeRequest.eFakturaCompanyAddress != null) {
			context.configService.settings.eFakturaCompanyAddress = settingsChangeRequest.eFakturaCompanyAddress;
		}

		if (settingsChangeRequest.eFakturaCompanyCity != null) {
			context.configService.settings.eFakturaCompanyCity = settingsChangeRequest.eFakturaCompanyCity;
		}

		if (settingsChangeRequest.eFakturaCompanyEMail != null) {
			context.configService.settings.eFakturaCompanyEMail = settingsChangeRequest.eFakturaCompanyEMail;
		}

		if (settingsChangeRequest.eFakturaCompanyPhone != null) {
			context.configService.settings.eFakturaCompanyPhone = settingsChangeRequest.eFakturaCompanyPhone;
		}

		if (settingsChangeRequest.eFakturaCompanyBankAccount != null) {
			context.configService.settings.eFakturaCompanyBankAccount = settingsChangeRequest.eFakturaCompanyBankAccount;
		}

		if (settingsChangeRequest.eFakturaCompanyRegistrationId != null) {
			context.configService.settings.eFakturaCompanyRegistrationId = settingsChangeRequest.eFakturaCompanyRegistrationId;
		}

		if (settingsChangeRequest.eFakturaCompanyTaxId != null) {
			context.configService.settings.eFakturaCompanyTaxId = settingsChangeRequest.eFakturaCompanyTaxId;
		}

		// The old test flag and key are captured before any change so that both can be restored if
		// the new key fails validation.
		final boolean oldEFakturaTest = context.configService.settings.eFakturaTest;
		final String oldEFakturaApiKey = context.configService.getEFakturaApiKey();
		if (settingsChangeRequest.eFakturaTest != null) {
			context.configService.settings.eFakturaTest = settingsChangeRequest.eFakturaTest;
		}
		// The key block runs only when a key is submitted. A change to eFakturaTest alone is
		// stored without any check, resync or deletion.
		if (settingsChangeRequest.eFakturaApiKey != null) {
			final String newEFakturaApiKey = settingsChangeRequest.eFakturaApiKey.isEmpty()
				? null
				: settingsChangeRequest.eFakturaApiKey;
			// Compares the test flag and key as one string, for example "false-abc" against
			// "true-abc". Switching environment with the same key therefore counts as a change,
			// and a null key is rendered as "null".
			final String oldParams = "" + oldEFakturaTest + "-" + oldEFakturaApiKey;
			final String newParams = "" + context.configService.settings.eFakturaTest + "-" + newEFakturaApiKey;
			if (!oldParams.equals(newParams)) {
				context.configService.setEFakturaApiKey(settingsChangeRequest.eFakturaApiKey.isEmpty()
					? null
					: settingsChangeRequest.eFakturaApiKey
				);
				// A non-empty new key is checked with the service before the resync is started.
				// Clearing the key instead deletes all local eFaktura data through deleteAll.
				if (newEFakturaApiKey != null) {
					if (!context.eFakturaService.checkApiKey()) {
						// Both the test flag and the key are restored before the error response is
						// raised, so a rejected key leaves the previous eFaktura setup in memory.
						context.configService.settings.eFakturaTest = oldEFakturaTest;
						context.configService.setEFakturaApiKey(oldEFakturaApiKey);
						Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Invalid eFaktura API key");
					}
					context.eFakturaService.resyncAllInBackground();
				} else {
					context.eFakturaService.deleteAll();
				}
			}
		}

		// Runs only if the certificate, password or PAC changed and VPFR is enabled after this
		// request. The key store is parsed first, which sets vpfrUrl and fails on a wrong file or
		// password before any network call, and then the status endpoint is probed.
		if (vpfrClientCertificateChanged && context.configService.settings.vpfrEnabled) {
			try {
				processVpfrClientCertificate();
				checkVpfrClientCertificate();
			} catch (Exception ex) {
				// VPFR is switched off in memory before the error is raised, so a certificate that
				// fails validation does not remain enabled.
				context.configService.settings.vpfrEnabled = false;
				Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, ex.getMessage());
			}
			logger.info("VPFR certificate is valid");
		}

		// Acts only on a real change of value: it enables or disables the sync service once, and
		// resending the current value does nothing.
		if (settingsChangeRequest.syncReceipts != null
				&& context.configService.settings.syncReceipts != settingsChangeRequest.syncReceipts.booleanValue()) {
			context.configService.settings.syncReceipts = settingsChangeRequest.syncReceipts;
			if (settingsChangeRequest.syncReceipts) {
				context.syncService.enable();
			} else {
				context.syncService.disable();
			}
		}

		if (settingsChangeRequest.issueCopyOnRefund != null) {
			context.configService.settings.issueCopyOnRefund = settingsChangeRequest.issueCopyOnRefund;
		}

		if (settingsChangeRequest.autoResetTotalsAndCash != null) {
			context.configService.settings.autoResetTotalsAndCash = settingsChangeRequest.autoResetTotalsAndCash;
		}

		if (settingsChangeRequest.customTabName != null) {
			context.configService.settings.customTabName = settingsChangeRequest.customTabName.isEmpty()
				? null
				: settingsChangeRequest.customTabName;
		}

		if (settingsChangeRequest.customTabUrl != null) {
			context.configService.settings.customTabUrl = settingsChangeRequest.customTabUrl.isEmpty()
				? null
				: settingsChangeRequest.customTabUrl;
		}

		// Persists every change made above. The LPFR forwarding and device-data update come
		// afterwards, so their failures cannot undo saved settings.
		context.configService.saveSettings();

		// The LPFR part of the request is sent as a POST body to the same derived
		// internal/settings URL. A non-200 status or an exception is only logged, and the client
		// still gets 200.
		if (settingsChangeRequest.lpfr != null) {
			try {
				RestClient.Response<Object> lpfrResponse = RestClient.call(
					context,
					context.configService.settings.lpfrUrl + "/../internal/settings",
					"POST",
					settingsChangeRequest.lpfr,
					null,
					null
				);
				if (lpfrResponse.statusCode != 200) {
					logger.warn("Unable to save LPFR settings: HTTP status code {}", lpfrResponse.statusCode);
				}
			} catch (Exception ex) {
				logger.warn("Unable to save LPFR settings: {}", ex.toString());
			}
		}

		// Runs on every POST, whether or not receipt fields changed, and the handler returns
		// without waiting for it. The thread reads the settings when it runs, so it sees the
		// values just saved; a failure is only logged.
		new Thread(() -> {
			UpdateDeviceDataRequest updateDeviceDataRequest = new UpdateDeviceDataRequest();
			// Text lines are joined with a newline separator, so ["Shop", "Street 1"] becomes
			// "Shop\nStreet 1". Absent lines and absent images are sent as empty strings rather
			// than null.
			updateDeviceDataRequest.headerText = (context.configService.settings.receiptHeaderTextLines != null)
					? Utils.joinStrings("\n", context.configService.settings.receiptHeaderTextLines)
					: "";
			updateDeviceDataRequest.headerImage = context.configService.settings.receiptHeaderImage != null
					? context.configService.settings.receiptHeaderImage
					: "";
			updateDeviceDataRequest.footerText = (context.configService.settings.receiptFooterTextLines != null)
					? Utils.joinStrings("\n", context.configService.settings.receiptFooterTextLines)
					: "";
			updateDeviceDataRequest.footerImage = context.configService.settings.receiptFooterImage != null
					? context.configService.settings.receiptFooterImage
					: "";
			updateDeviceDataRequest.memoImage = context.configService.settings.invoiceMemorandumImageBase64 != null
					? context.configService.settings.invoiceMemorandumImageBase64
					: "";
			try {
				UpdateDeviceDataResponse updateDeviceDataResponse = context.fisService.updateDeviceData(updateDeviceDataRequest);
				logger.debug("Updated device data on server: {}", Utils.toJson(updateDeviceDataResponse));
			} catch (Exception ex) {
				logger.warn("Error updating device data", ex);
			}
		}).start();


		// Returns an empty 200 response, even when LPFR forwarding failed or the device-data
		// update is still pending.
		return Response.status(Response.Status.OK).build();
	}

	/**
	 * Decodes the base64 upload and reads it as a ZIP. It returns the base64 of the first entry
	 * whose full name matches "2_.*\.p12". For example, "2_client.p12" matches, but
	 * "certs/2_client.p12" does not, because String.matches must cover the whole name. If the data
	 * is not a ZIP, no entry matches, or an IOException occurs, the original string is returned
	 * unchanged.
	 */
	private String getVpfrCertificate(String certificateBase64) {
		try {
			try (InputStream is = new ByteArrayInputStream(Utils.base64decode(certificateBase64))) {
				try (ZipInputStream zis = new ZipInputStream(is)) {
					logger.debug("Uploaded certificate is ZIP file");
					ZipEntry entry;
					// Entries are visited in stored order, and the return inside the loop means
					// the first match wins.
					while ((entry = zis.getNextEntry()) != null) {
						if (entry.getName().matches("2_.*\\.p12")) {
							logger.debug("Found file with certificate: {}", entry.getName());
							try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
								byte[] buf = new byte[4096];
								int l;
								// Reads only the current entry in 4096-byte chunks; read returns
								// -1 at the end of that entry, not the end of the archive.
								while ((l = zis.read(buf)) != -1) {
									os.write(buf, 0, l);
								}
								return Utils.base64encode(os.toByteArray());
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			// ignore
		}

		// This fallback lets a plain .p12 upload pass through as the stored certificate.
		return certificateBase64;
	}

	/**
	 * Returns null when no certificate is stored. Otherwise it loads the base64 certificate as a
	 * PKCS12 key store with the stored password, takes the certificate of the first alias, and
	 * derives settings.vpfrUrl from a certificate extension. Any failure, including a null
	 * password or a missing extension, is rethrown as one Exception whose message tells the user
	 * to check the file and password.
	 */
	private X509Certificate processVpfrClientCertificate() throws Exception {
		if (context.configService.settings.vpfrClientCertificateBase64 == null) {
			return null;
		}

		byte[] certificateBytes = Utils.base64decode(context.configService.settings.vpfrClientCertificateBase64);

		try (InputStream is = new ByteArrayInputStream(certificateBytes)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(is, context.configService.settings.vpfrClientCertificatePassword.toCharArray());
			List<String> aliases = Collections.list(keyStore.aliases());
			// An empty key store makes get(0) throw, which surfaces through the same wrapped
			// error.
			String alias = aliases.get(0); // use the first entry in the key store
			X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);

			// Cleared before the search so that a certificate without the extension cannot leave
			// an earlier URL in place.
			context.configService.settings.vpfrUrl = null;
			// Critical and non-critical extension OIDs are merged in a HashSet, whose iteration
			// order is unspecified.
			Set<String> oids = new HashSet<>();
			oids.addAll(certificate.getCriticalExtensionOIDs());
			oids.addAll(certificate.getNonCriticalExtensionOIDs());
			for (String oid : oids) {
				// The whole OID must match: a fixed prefix, any middle part, and ".7" at the end.
				// A prefix followed by ".1.7" matches, while one ending ".1.17" does not.
				if (oid.matches("1\\.3\\.6\\.1\\.4\\.1\\.49952\\..+\\.7")) {
					// getExtensionValue returns the DER-encoded OCTET STRING wrapper.
					// ASN1OctetString unwraps one layer, the bytes become a string in the platform
					// default charset, and "/api/v3" is appended.
					byte[] oidValue = certificate.getExtensionValue(oid);
					context.configService.settings.vpfrUrl = new String(
							ASN1OctetString.getInstance(oidValue).getOctets()) + "/api/v3";
					break;
				}
			}
			if (context.configService.settings.vpfrUrl == null) {
				throw new Exception("missing VPFR url");
			}

			return certificate;
		} catch (Exception ex) {
			logger.warn("Invalid certificate: {}", ex.toString());
			// The wrapped message reaches the client as the POST error text; the GET handler
			// swallows it.
			throw new Exception("Invalid certificate, check certificate file and password (error: " + ex.getMessage() + ")");
		}
	}

	/**
	 * Probes the VPFR "/status" endpoint through callPfr and returns normally only on status 200.
	 * A transport failure throws an exception that points at the internet connection, and any
	 * other status throws one that points at the PAC code.
	 */
	private void checkVpfrClientCertificate() throws Exception {
		RestClient.Response<Object> response;
		try {
			response = RestClient.callPfr(context, "/status", "GET", null, null, null);
		} catch (Exception ex) {
			logger.warn("Unable to verify VPFR certificate: {}", ex.toString());
			throw new Exception("Unable to verify VPFR certificate, check internet connection (error: " + ex.getMessage() + ")");
		}
		if (response.statusCode != 200) {
			logger.warn("Invalid response code from VPFR: {}", response.statusCode);
			throw new Exception("Invalid VPFR certificate, check PAC code (error: status code " + response.statusCode + ")");
		}
	}

	/**
	 * Returns null for a null string or one that is not valid hex, and "" for input that is blank
	 * after whitespace is removed; callers read "" as "clear". Otherwise it uppercases the text
	 * and emits byte pairs separated by single spaces. For example, "1b 40\n0a" gives "1B 40 0A",
	 * while "1b4" (odd length) and "zz" return null.
	 */
	private String normalizeHexString(String s) {
		if (s == null) {
			return null;
		}
		// Whitespace is removed before validation, so spacing and line breaks in the input do not
		// affect the result.
		s = s.toUpperCase().replaceAll("\\s+", "");
		if (s.isEmpty()) {
			return s;
		}
		if (!s.matches("[0-9A-F]+")) {
			return null;
		}
		// An odd digit count cannot form whole bytes, so the value is rejected rather than padded.
		if (s.length() % 2 != 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 2) {
			sb.append(s, i, i + 2);
			sb.append(" ");
		}
		// trim removes the single trailing space added after the last pair.
		return sb.toString().trim();
	}
}
