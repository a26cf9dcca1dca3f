package rs.sydador.lpfr.api.endpoint.internal;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.system.CertificateInfo;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.system.Utils;

/**
 * Returns the subject, validity and TaxCore details of the secure element's certificate.
 */
@Secured
@Path("/api/internal/certificate")
public class Certificate {
    private static final Logger logger = LoggerFactory.getLogger(Certificate.class);

    static {
        // Registration runs once, when the class is first loaded.
        ApiService.registerHandler(Certificate.class);
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public CertificateInfo get() {
        logger.debug("Get");

        // Without a ready card the client gets a service-unavailable error with
        // SMART_CARD_NOT_PRESENT instead of a certificate.
        if (!context.secureElementService.isReady()) {
            logger.warn("Secure element is not ready");
            Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError(StatusCodes.SMART_CARD_NOT_PRESENT));
        }

        return context.secureElementService.getCertificateInfo();
    }
}
