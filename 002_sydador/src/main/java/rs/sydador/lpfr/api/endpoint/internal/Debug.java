package rs.sydador.lpfr.api.endpoint.internal;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.LastInvoice;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.se.SignInvoiceResponse;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Utils;

/**
 * Diagnostics: the alerts, the last invoice kept for the inserted secure
 * element (read, delete) and the card's last sign response.
 */
@Secured
@Path("/api/internal/debug")
public class Debug {
    private static final Logger logger = LoggerFactory.getLogger(Debug.class);

    static {
        ApiService.registerHandler(Debug.class);
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/alerts")
    public MessagingWebSocket.AlertsUpdate getAlerts() {
        return new MessagingWebSocket.AlertsUpdate(
                context.alertService.getAlerts(Alert.Severity.Information),
                context.alertService.getAlerts(Alert.Severity.Warning),
                context.alertService.getAlerts(Alert.Severity.Critical));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/last-invoice")
    public LastInvoice getLastInvoice() {
        checkSecureElement();
        LastInvoice lastInvoice = context.taxCoreService.getLastInvoice();
        if (lastInvoice == null)
            throw new NotFoundException();
        return lastInvoice;
    }

    @DELETE
    @Path("/last-invoice")
    public Response deleteLastInvoice() {
        checkSecureElement();
        logger.warn("Deleting last invoice of {}", context.secureElementService.getSerialNumber());
        context.taxCoreService.deleteLastInvoice();
        return Response.ok().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/last-sign-response")
    public SignInvoiceResponse getLastSignResponse() {
        checkSecureElement();
        try {
            return context.secureElementService.getLastSignResponse();
        } catch (SmartCardException e) {
            logger.warn("Exception", e);
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.fromSecureElementError(e));
            return null;
        }
    }

    private void checkSecureElement() {
        if (!context.secureElementService.isReady())
            Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError(StatusCodes.SMART_CARD_NOT_PRESENT));
    }
}
