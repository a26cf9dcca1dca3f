/*
 * Relays a PIN posted by the client as a raw string to the LPFR at the configured lpfrUrl plus
 * "/pin", and returns the LPFR's status code and response text unchanged.
 */
package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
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
@Path("/api/pin")
public class Pin {
    private static final Logger logger = LoggerFactory.getLogger(Pin.class);

    /**
     * The type is fully qualified because the imported JAX-RS Context annotation has the same
     * simple name.
     */
    @Context rs.sydador.esir.middleware.system.Context context;

    @POST
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response post(String pin) {
        try {
            logger.debug("Post");
            RestClient.Response<Object> response = RestClient.call(context, context.configService.settings.lpfrUrl + "/pin", "POST", pin, null, null);
            return Response.status(response.statusCode).entity(response.responseText).build();
        }
        catch (Exception e) {
            // Any exception from the call becomes an API error with ERROR_OTHER and the
            // exception's text after "LPFR error: ".
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
            return null;
        }
    }
}
