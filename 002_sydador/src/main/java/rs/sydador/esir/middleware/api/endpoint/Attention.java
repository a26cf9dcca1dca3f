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
 * Relays attention checks to the fiscal processor through RestClient.
 */
@Secured
@Path("/")
public class Attention {
	
	private static final Logger logger = LoggerFactory.getLogger(Attention.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;
	
	@GET
	@Path("/api/{ver : (v3/)?}attention")
	@Produces(MediaType.APPLICATION_JSON)
    public Response get() {
		try {
			logger.debug("Get");
			RestClient.Response<Object> response = RestClient.callPfr(context, "/attention", "GET", null, null, null);
			return Response.status(response.statusCode).entity(response.responseText).build();
		} catch (Exception e) {
			// Any exception, including connection failures, is turned into an API error response;
			// the return after it only satisfies the compiler.
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
			return null;
		}
	}
	
	@GET
	@Path("/api/v3/skidata/attention")
	@Produces(MediaType.APPLICATION_JSON)
    public Response getSkiDataApi() {
		try {
			logger.debug("Get");
			RestClient.Response<Object> response = RestClient.callPfr(context, "/attention", "GET", null, null, null);
			// This variant sends an empty JSON object on success instead of the processor's body;
			// other status codes keep the original text.
			if (response.statusCode == 200) response.responseText = "{}";
			return Response.status(response.statusCode).entity(response.responseText).build();
		} catch (Exception e) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
			return null;
		}
	}
	
	@GET
	@Path("/api/attention/internal")
	@Produces(MediaType.APPLICATION_JSON)
    public Response getInternal() {
        return Response.ok().build();
    }
	
}
