/*
 * Exposes two GET endpoints that fetch a status through RestClient and relay the returned status
 * code and body text unchanged. Any exception from either call becomes an ERROR_OTHER API error
 * prefixed with "LPFR error: ".
 */
package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/status")
public class Status {
    private static final Logger logger = LoggerFactory.getLogger(Pin.class);

    @Context rs.sydador.esir.middleware.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        try {
            logger.debug("Get");
            // Unlike getInternal, this method builds no base address; only the "/status" path is
            // passed to RestClient.callPfr.
            RestClient.Response<Object> response = RestClient.callPfr(context, "/status", "GET", null, null, null);
            return Response.status(response.statusCode).entity(response.responseText).build();
        }
        catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/internal")
    public Response getInternal() {
        try {
            logger.debug("Get");
            // The URL is formed by appending "/../internal/status" to lpfrUrl. With standard
            // dot-segment removal, an lpfrUrl ending in /api/v3 would resolve to
            // /api/internal/status, one level above the configured path.
            RestClient.Response<Object> response = RestClient.call(context, context.configService.settings.lpfrUrl + "/../internal/status", "GET", null, null, null);
            return Response.status(response.statusCode).entity(response.responseText).build();
        }
        catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
            return null;
        }
    }
}
