/*
 * Forwards PIN requests to the service at the configured lpfrUrl, under /api/pin, /api/v3/pin or
 * /api/v3/skidata/pin. The plain endpoint passes the raw body through and echoes the remote status
 * code and text unchanged. The internal endpoint posts a VerifyPinRequest and returns only the
 * parsed VerifyPinResponse. Any exception in either call is turned into an ERROR_OTHER API error
 * through Utils.raiseApiErrorResponse.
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
import rs.sydador.esir.middleware.model.pos.VerifyPinRequest;
import rs.sydador.esir.middleware.model.pos.VerifyPinResponse;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/{ver : (v3/|v3/skidata/)?}pin")
public class Pin {
	
	private static final Logger logger = LoggerFactory.getLogger(Pin.class);
	
	@Context rs.sydador.esir.middleware.system.Context context;

	@POST @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN}) @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
	public Response post(String pin) {
		try {
			logger.debug("Post");
			// The PIN is sent as the body without parsing, so JSON or plain text reach the remote
			// side exactly as received.
			RestClient.Response<Object> response = RestClient.call(context, context.configService.settings.lpfrUrl + "/pin", "POST", pin, null, null);
			return Response.status(response.statusCode).entity(response.responseText).build();
		} catch (Exception e) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
		}
		// Reached only if raiseApiErrorResponse returns instead of throwing.
		return null;
	}

	@POST @Path("/internal") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public VerifyPinResponse verifyPinInternal(VerifyPinRequest verifyPinRequest) {
		try {
			logger.debug("Post");
			RestClient.Response<VerifyPinResponse> response = RestClient.call(context, context.configService.settings.lpfrUrl + "/pin/internal", "POST", verifyPinRequest, null, VerifyPinResponse.class);
			// Only the deserialized body goes back; the remote status code is not passed on to the
			// caller.
			return response.data;
		} catch (Exception e) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "SDC error: " + e);
		}
		return null;
	}
}
