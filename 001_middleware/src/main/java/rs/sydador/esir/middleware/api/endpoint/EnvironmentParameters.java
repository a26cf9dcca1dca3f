/*
 * Serves GET /api/environment-parameters, behind the authentication filter, by forwarding the call
 * to the LPFR /environment-parameters path through RestClient.callPfr. The LPFR status code and
 * body text are returned unchanged. Any exception raised while calling is reported as an
 * ERROR_OTHER API error.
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

/**
 * This endpoint handles calls to ENVIRONMENT PARAMETERS
 * */
@Secured
@Path("/api/environment-parameters")
public class EnvironmentParameters {

    private static final Logger logger = LoggerFactory.getLogger(EnvironmentParameters.class);

    @Context
    rs.sydador.esir.middleware.system.Context context;


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        try {
            logger.debug("Get");

            // Just call LPFR service (/environment-parameters) and return response
            RestClient.Response<String> response = RestClient.callPfr(context, "/environment-parameters",
                "GET", null, null, String.class);
            // The LPFR status passes through as well, so an LPFR error status reaches the client
            // together with LPFR's own body.
            return Response.status(response.statusCode).entity(response.responseText).build();
        }
        catch(Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
            return null;
        }
    }

}
