/*
 * Forwards GET /api/attention to the LPFR /attention service through RestClient.callPfr, and
 * returns the LPFR status code and response text unchanged. Any exception raised during the call
 * becomes an ERROR_OTHER API error prefixed with "LPFR error".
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
 * This endpoint passes calls to the LPFR /attention service
 * */
@Secured
@Path("/api/attention")
public class Attention {

    private static final Logger logger = LoggerFactory.getLogger(Attention.class);

    @Context
    rs.sydador.esir.middleware.system.Context context;


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        try {
            logger.debug("Get");

            // Call LPFR REST API /attention and return response as-is
            RestClient.Response<Object> response = RestClient.callPfr(context, "/attention",
                "GET", null, null, null);
            // No response type is passed to callPfr, and only the raw responseText is used, so the
            // LPFR body goes out as-is.
            return Response.status(response.statusCode).entity(response.responseText).build();
        }
        catch(Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
            return null;
        }
    }

}
