package rs.sydador.lpfr.api.endpoint.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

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
import rs.sydador.lpfr.device.DeviceHandler;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.FisService;
import rs.sydador.lpfr.system.Utils;

/**
 * Licence of this LPFR as the vendor backend last answered it, and the device serial number the
 * licence is bound to. Nothing here grants a licence: the state only comes from the backend.
 */
@Secured
@Path("/api/internal/licence")
public class Licence {
    private static final Logger logger = LoggerFactory.getLogger(Licence.class);

    static {
        ApiService.registerHandler(Licence.class);
    }

    /**
     * canChangeSerialNumber lets the client know beforehand whether POST /serial-number will be
     * refused.
     */
    public static class LicenceResponse {
        public String serialNumber;
        public boolean canChangeSerialNumber;
        public boolean licensed;
        public FisService.LicenceStatus licenceStatus;
        public FisService.Licence activeLicence;
        public List<FisService.Licence> licences;
    }

    /**
     * Unknown properties are ignored, so extra client fields do not reject the request.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SerialNumberRequest {
        public String serialNumber;
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public LicenceResponse get() {
        logger.debug("Get");

        DeviceHandler deviceHandler = context.deviceService.getDeviceHandler();
        FisService fisService = context.fisService;

        LicenceResponse response = new LicenceResponse();
        response.serialNumber = deviceHandler.getSerialNumber();
        response.canChangeSerialNumber = deviceHandler.canChangeSerialNumber();
        response.licensed = fisService.isLicensed();
        response.licenceStatus = fisService.getLicenceStatus();
        response.activeLicence = fisService.getActiveLicence();
        response.licences = fisService.getLicences();
        return response;
    }

    /**
     * Asks the vendor backend again; without an answer the state known so far stays.
     */
    @POST
    @Path("/refresh")
    @Produces(MediaType.APPLICATION_JSON)
    public LicenceResponse refresh() {
        logger.info("Refresh licence");

        // false answers 503; on success the refreshed state comes from get().
        if (!context.fisService.refreshLicence())
            Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError(StatusCodes.UNDEFINED_WARNING,
                    "No answer from the licence server"));

        return get();
    }

    /**
     * Sets the device serial number (32 characters; the dashes and spaces of the grouped form are
     * dropped) where the device allows changing it. The licence is then asked for anew.
     */
    @POST
    @Path("/serial-number")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LicenceResponse setSerialNumber(SerialNumberRequest request) {
        DeviceHandler deviceHandler = context.deviceService.getDeviceHandler();

        // The device is asked first, so a device with a fixed serial number never reaches the
        // parsing below.
        if (!deviceHandler.canChangeSerialNumber())
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.UNDEFINED_WARNING,
                    "The serial number of this device cannot be changed"));

        // A missing body or field becomes "", and setSerialNumber decides whether to reject it.
        // Whitespace and dashes are removed: "ABCD-1234 ..." keeps only the letters and digits.
        String serialNumber = request != null && request.serialNumber != null ?
                request.serialNumber.replaceAll("[\\s-]", "") : "";

        logger.info("Set serial number {}", serialNumber);

        // Any exception from the device becomes a 400 INVALID_FIELD_VALUE carrying its message,
        // and the licence is then not refreshed.
        try {
            deviceHandler.setSerialNumber(serialNumber);
        } catch (Exception e) {
            logger.warn("Unable to set serial number: {}", e.toString());
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.INVALID_FIELD_VALUE, e.getMessage()));
        }
        // The result is not checked: the new serial number stays set even when the backend gives
        // no answer, and the response shows the last known licence.
        context.fisService.refreshLicence();

        return get();
    }
}
