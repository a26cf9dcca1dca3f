package rs.sydador.lpfr.api.endpoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.smartcard.SmartCardException;

/**
 * ESDC PIN entry. The plain route takes the PIN as the raw request body and answers with the
 * status code as a JSON string ("0100", "2100", ...); the internal route also reports the secure
 * element status word and the PIN attempts left.
 */
@Secured
@Path("/api/v3/{pin : (?i)pin}")
public class Pin {
    private static final Logger logger = LoggerFactory.getLogger(Pin.class);

    @Context
    rs.sydador.lpfr.system.Context context;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VerifyPinRequest {
        /**
         * Filled from a JSON body such as {"pin":"1234"}; other properties are ignored.
         */
        public String pin;
    }

    /**
     * secureElementStatusCode is the card's status word in hex (e.g. "9000", "6302"); it and
     * attemptsLeft stay null when the card was not asked.
     */
    public static class VerifyPinResponse {
        public String statusCode;
        public String secureElementStatusCode;
        public Integer attemptsLeft;
    }

    @POST
    @Consumes({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public String post(String pin) {
        logger.debug("Post");

        // The PIN may come bare (1234) or as a JSON string ("1234")
        if (pin != null) {
            pin = pin.trim();
            // The length check keeps a lone quote from being cut; it stays as is and then fails
            // the format check.
            if (pin.length() >= 2 && pin.startsWith("\"") && pin.endsWith("\""))
                pin = pin.substring(1, pin.length() - 1).trim();
        }

        // Quoted by hand so the body is a JSON string, e.g. "0100".
        return '"' + verifyPin(pin).statusCode + '"';
    }

    @POST
    @Path("/internal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VerifyPinResponse postInternal(VerifyPinRequest verifyPinRequest) {
        logger.debug("Post internal");

        // A missing body or pin field reaches verifyPin as null and yields FIELD_REQUIRED.
        return verifyPin(verifyPinRequest != null && verifyPinRequest.pin != null ? verifyPinRequest.pin.trim() : null);
    }

    private VerifyPinResponse verifyPin(String pin) {
        SecureElementService secureElementService = context.secureElementService;
        VerifyPinResponse response = new VerifyPinResponse();

        // The card check comes first, so without a card even an empty PIN answers
        // SMART_CARD_NOT_PRESENT.
        if (!context.smartCardService.isCardPresent() || !secureElementService.isReady()) {
            logger.warn("Smart card is not present or not ready");
            response.statusCode = StatusCodes.SMART_CARD_NOT_PRESENT;
            return response;
        }

        if (pin == null || pin.isEmpty()) {
            response.statusCode = StatusCodes.FIELD_REQUIRED;
            return response;
        }

        // Older applets take the PIN as digit values, so only the 4 digits of the ESDC PIN are sent
        if (!pin.matches("^[0-9]{4}$")) {
            logger.warn("Invalid PIN format");
            response.statusCode = StatusCodes.INVALID_DATA_FORMAT;
            return response;
        }

        // Held across the verify and the attempts read so no other card command runs in between;
        // released in finally on every path.
        secureElementService.lock();
        try {
            int sw = secureElementService.verifyPin(pin, true);
            // Set before the attempts read, e.g. 0x9000 becomes "9000", so it is reported even if
            // that read fails.
            response.secureElementStatusCode = String.format("%04X", sw);

            if (secureElementService.hasGetPinAttemptsLeft()) {
                try {
                    response.attemptsLeft = secureElementService.getPinAttemptsLeft();
                } catch (SmartCardException e) {
                    logger.warn("Unable to read PIN attempts left: {}", e.toString());
                }
            }

            // A lock wins over a wrong PIN: zero attempts left gives CARD_LOCKED even for 0x6302
            // or 0x6303.
            if (sw == 0x9000) {
                response.statusCode = StatusCodes.PIN_OK;
            } else if (sw == 0x6310 || (response.attemptsLeft != null && response.attemptsLeft <= 0)) {
                response.statusCode = StatusCodes.CARD_LOCKED;
            } else if (sw == 0x6302 || sw == 0x6303) {
                response.statusCode = StatusCodes.PIN_NOT_OK;
            } else {
                // Any other status word is treated as a communication failure.
                response.statusCode = StatusCodes.SE_COMMUNICATION_FAILED;
            }
        } catch (SmartCardException e) {
            logger.error("Exception", e);
            response.statusCode = StatusCodes.SE_COMMUNICATION_FAILED;
        } finally {
            secureElementService.unlock();
        }

        logger.info("PIN verification result: {} (secure element {})", response.statusCode, response.secureElementStatusCode);
        return response;
    }
}
