package rs.sydador.lpfr.api.endpoint;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.model.taxcore.TaxRates;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.TaxCoreService;

/**
 * ESDC status: device identity, secure element and TaxCore state, general status codes and the
 * tax rates in force.
 */
@Secured
@Path("/api/v3/{status : (?i)status}")
public class Status {
    private static final Logger logger = LoggerFactory.getLogger(Status.class);

    @Context
    rs.sydador.lpfr.system.Context context;

    /**
     * Fields of the ESDC status response; values that are not known yet (no card, no TaxCore
     * configuration) stay null.
     */
    public static class StatusResponse {
        public Boolean isPinRequired;
        public Boolean auditRequired;
        /**
         * Written in Belgrade time with milliseconds and offset, e.g.
         * 2023-01-31T10:15:30.123+01:00.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        public Date sdcDateTime;
        public String lastInvoiceNumber;
        public String protocolVersion;
        public String secureElementVersion;
        public String hardwareVersion;
        public String softwareVersion;
        public String deviceSerialNumber;
        public String make;
        public String model;
        public List<String> mssc;
        public List<String> gsc;
        public String[] supportedLanguages;
        public String uid;
        public String taxCoreApi;
        public TaxRates currentTaxRates;
        public List<TaxRates> allTaxRates;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public StatusResponse get() {
        logger.debug("Get");

        SecureElementService secureElementService = context.secureElementService;
        TaxCoreService taxCoreService = context.taxCoreService;

        StatusResponse response = new StatusResponse();

        // Taken when the request is served, not read from the card.
        response.sdcDateTime = new Date();
        response.hardwareVersion = context.configService.getHardwareVersion();
        response.softwareVersion = context.configService.getSoftwareVersion();
        response.make = context.configService.getMake();
        response.model = context.configService.getModel();
        response.deviceSerialNumber = context.deviceService.getMrc();

        boolean cardPresent = context.smartCardService.isCardPresent();
        boolean secureElementReady = secureElementService.isReady();

        // Set even without a card, from the service's PIN state.
        response.isPinRequired = !secureElementService.isPinProvided();

        // Card-derived fields are read only while the secure element is ready; otherwise they stay
        // null.
        if (secureElementReady) {
            response.uid = secureElementService.getSerialNumber();
            if (secureElementService.getAppletVersion() != null)
                response.protocolVersion = secureElementService.getAppletVersion().toString();
            if (secureElementService.getSecureElementVersion() != null)
                response.secureElementVersion = secureElementService.getSecureElementVersion().toString();
            response.auditRequired = isAuditRequired();
            // The last invoice number is looked up only for a known card serial number.
            if (response.uid != null)
                response.lastInvoiceNumber = taxCoreService.getLastInvoiceNumber();
        }

        ConfigurationResponse configurationResponse = taxCoreService.getConfigurationResponse();
        if (configurationResponse != null) {
            response.supportedLanguages = configurationResponse.supportedLanguages;
            // The address comes from the configuration only when it lists endpoints; otherwise, or
            // without a configuration, the secure element's base URI is used below.
            response.taxCoreApi = configurationResponse.endpoints != null ? taxCoreService.getTaxCoreApi() : null;
        }
        if (response.taxCoreApi == null)
            response.taxCoreApi = secureElementService.getTaxCoreApiBaseUri();

        response.currentTaxRates = taxCoreService.getCurrentTaxRates();
        response.allTaxRates = taxCoreService.getAllTaxRates();

        // Always sent as an empty list, never null.
        response.mssc = new LinkedList<>();
        // A null audit flag, with the card not ready or removed, counts as no audit here.
        response.gsc = getGeneralStatusCodes(cardPresent, secureElementReady, Boolean.TRUE.equals(response.auditRequired));

        return response;
    }

    /**
     * The amounts are read with the card and cleared when it goes, so a removal in between counts
     * as no audit required.
     */
    private Boolean isAuditRequired() {
        try {
            return context.secureElementService.isAuditRequired();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Warnings first (card, PIN, audit, storage), then the TaxCore link; "0000" when nothing is
     * wrong and TaxCore is reachable.
     */
    private List<String> getGeneralStatusCodes(boolean cardPresent, boolean secureElementReady, boolean auditRequired) {
        List<String> gsc = new LinkedList<>();

        // Exactly one card code always opens the list.
        if (!cardPresent || !secureElementReady) {
            gsc.add(StatusCodes.SMART_CARD_NOT_PRESENT);
        } else if (!context.secureElementService.isPinProvided()) {
            gsc.add(StatusCodes.PIN_REQUIRED);
        } else {
            gsc.add(StatusCodes.PIN_OK);
        }

        if (auditRequired)
            gsc.add(StatusCodes.AUDIT_REQUIRED);

        if (context.storageService.isStorageAlmostFull())
            gsc.add(StatusCodes.STORAGE_90_PERCENT_FULL);

        // Neither internet code is added while TaxCore is not ready.
        if (context.taxCoreService.isReadyAndOnline())
            gsc.add(StatusCodes.INTERNET_AVAILABLE);
        else if (context.taxCoreService.isReady())
            gsc.add(StatusCodes.INTERNET_UNAVAILABLE);

        // Only the exact pair [PIN_OK, INTERNET_AVAILABLE] becomes [ALL_OK, PIN_OK,
        // INTERNET_AVAILABLE]; any warning or missing link prevents it.
        if (gsc.size() == 2 && gsc.contains(StatusCodes.PIN_OK) && gsc.contains(StatusCodes.INTERNET_AVAILABLE))
            gsc.add(0, StatusCodes.ALL_OK);

        return gsc;
    }
}
