package rs.sydador.lpfr.api.endpoint.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.system.Utils;

/**
 * Reads and changes the LPFR settings (the ESIR relays them as its "lpfr" settings, and
 * admin/settings.html uses them). The saved secure element PIN is never returned: a set PIN reads
 * as MASKED_VALUE, and posting that value back leaves it unchanged.
 */
@Secured
@Path("/api/internal/settings")
public class Settings {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    /**
     * A valid PIN must be 4 digits, so "****" can never be a real PIN and is safe to use as the
     * "unchanged" marker.
     */
    public static final String MASKED_VALUE = "****";

    static {
        ApiService.registerHandler(Settings.class);
    }

    public static class SettingsRetrieveResponse {
        public String webserverAddress;
        public boolean archiveAuditPackages;
        public String externalStorageFolder;
        public String smartCardReaderName;
        public boolean authorizeRemoteClients;
        public boolean authorizeLocalClients;
        public int qrCodeWidth;
        public int qrCodeHeight;
        public int journalWidth;
        public String language;
        public String applicationLanguage;
        public String secureElementUid;
        public String secureElementPin;
    }

    /**
     * Every field is boxed: a property left out (null) keeps the setting; an empty string clears
     * a text setting.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SettingsChangeRequest {
        public String webserverAddress;
        public Boolean archiveAuditPackages;
        public String externalStorageFolder;
        public String smartCardReaderName;
        public Boolean authorizeRemoteClients;
        public Boolean authorizeLocalClients;
        public Integer qrCodeWidth;
        public Integer qrCodeHeight;
        public Integer journalWidth;
        public String language;
        public String applicationLanguage;
        public String secureElementUid;
        public String secureElementPin;
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SettingsRetrieveResponse get() {
        logger.debug("Get");

        var settings = context.configService.settings;
        SettingsRetrieveResponse response = new SettingsRetrieveResponse();

        response.webserverAddress = settings.webserverAddress;
        response.archiveAuditPackages = settings.archiveAuditPackages;
        response.externalStorageFolder = settings.externalStorageFolder;
        response.smartCardReaderName = settings.smartCardReaderName;
        response.authorizeRemoteClients = settings.authorizeRemoteClients;
        response.authorizeLocalClients = settings.authorizeLocalClients;
        response.qrCodeWidth = settings.qrCodeWidth;
        response.qrCodeHeight = settings.qrCodeHeight;
        response.journalWidth = settings.journalWidth;
        response.language = settings.language;
        response.applicationLanguage = settings.applicationLanguage;
        response.secureElementUid = settings.secureElementUid;
        // Only whether a PIN is set is revealed, never its digits.
        response.secureElementPin = settings.secureElementPin != null ? MASKED_VALUE : null;

        return response;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SettingsRetrieveResponse post(SettingsChangeRequest request) {
        logger.debug("Post");

        // A missing body answers 400 FIELD_REQUIRED; an empty object is accepted and changes
        // nothing.
        if (request == null)
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.FIELD_REQUIRED, "Settings are required"));

        validate(request);

        var settings = context.configService.settings;

        // The web server binds its address on start, so a new one needs a restart
        boolean restart = request.webserverAddress != null && !request.webserverAddress.equals(settings.webserverAddress);
        if (request.webserverAddress != null)
            settings.webserverAddress = request.webserverAddress;
        if (request.archiveAuditPackages != null)
            settings.archiveAuditPackages = request.archiveAuditPackages;
        // Only text settings can be cleared with ""; boolean and number settings keep their value
        // unless given one.
        if (request.externalStorageFolder != null)
            settings.externalStorageFolder = emptyToNull(request.externalStorageFolder);
        if (request.smartCardReaderName != null)
            settings.smartCardReaderName = emptyToNull(request.smartCardReaderName);
        if (request.authorizeRemoteClients != null)
            settings.authorizeRemoteClients = request.authorizeRemoteClients;
        if (request.authorizeLocalClients != null)
            settings.authorizeLocalClients = request.authorizeLocalClients;
        if (request.qrCodeWidth != null)
            settings.qrCodeWidth = request.qrCodeWidth;
        if (request.qrCodeHeight != null)
            settings.qrCodeHeight = request.qrCodeHeight;
        if (request.journalWidth != null)
            settings.journalWidth = request.journalWidth;
        if (request.language != null)
            settings.language = emptyToNull(request.language);
        if (request.applicationLanguage != null)
            settings.applicationLanguage = emptyToNull(request.applicationLanguage);

        // The PIN is saved for one secure element: the given uid, else the inserted card's
        if (request.secureElementPin != null && !MASKED_VALUE.equals(request.secureElementPin)) {
            if (request.secureElementPin.isEmpty()) {
                settings.secureElementUid = null;
                settings.secureElementPin = null;
            } else {
                String uid = !Utils.isNullOrEmpty(request.secureElementUid) ?
                        request.secureElementUid : context.secureElementService.getSerialNumber();
                // With neither a uid in the request nor a card inserted, the PIN cannot be bound
                // to a card and is refused.
                if (uid == null)
                    Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.SMART_CARD_NOT_PRESENT,
                            "Secure element uid is required when no smart card is present"));
                settings.secureElementUid = uid;
                settings.secureElementPin = request.secureElementPin;
            }
        } else if (request.secureElementUid != null && request.secureElementUid.isEmpty()) {
            settings.secureElementUid = null;
            settings.secureElementPin = null;
        }

        // Saving also applies a changed language and tells the listeners (tray, ...)
        context.configService.saveSettings();
        logger.info("Settings saved");
        // stop runs only after saving, so the new address is already stored when the server goes
        // down.
        if (restart)
            context.lpfr.stop();

        // The answer is built by get(), so a PIN that was just set comes back as MASKED_VALUE.
        return get();
    }

    /**
     * Checks the whole request before anything changes, so a bad value changes nothing.
     */
    private void validate(SettingsChangeRequest request) {
        if (request.webserverAddress != null && !request.webserverAddress.matches("^https?://[^/:]+:[0-9]{1,5}/?$"))
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.INVALID_DATA_FORMAT,
                    "webserverAddress must look like http://0.0.0.0:3565/"));
        // && binds tighter than ||, so each field is checked only when given; zero and negative
        // values are rejected.
        if (request.qrCodeWidth != null && request.qrCodeWidth <= 0 ||
                request.qrCodeHeight != null && request.qrCodeHeight <= 0 ||
                request.journalWidth != null && request.journalWidth <= 0)
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.FIELD_OUT_OF_RANGE,
                    "qrCodeWidth, qrCodeHeight and journalWidth must be positive"));
        // "" (clear) and MASKED_VALUE skip the format check; anything else must be exactly 4
        // digits, e.g. "0123".
        if (request.secureElementPin != null && !request.secureElementPin.isEmpty() &&
                !MASKED_VALUE.equals(request.secureElementPin) && !request.secureElementPin.matches("^[0-9]{4}$"))
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.INVALID_DATA_FORMAT,
                    "secureElementPin must be 4 digits"));
        // "" is allowed because it clears the uid; any other value has the same 8-character shape
        // as the uid in Download paths.
        if (!Utils.isNullOrEmpty(request.secureElementUid) && !request.secureElementUid.matches("^[A-Z0-9]{8}$"))
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.INVALID_DATA_FORMAT,
                    "secureElementUid must be 8 capital letters or digits"));
    }

    /**
     * value must not be null; callers pass only fields already checked for null.
     */
    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }
}
