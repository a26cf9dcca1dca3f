/*
 * Answers GET /api/scale with the current weight read from context.scaleService, wrapped in a
 * ScaleResponse and logged at debug level.
 */
package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.ScaleResponse;

@Secured
@Path("/api/scale")
public class Scale {
	
	private static final Logger logger = LoggerFactory.getLogger(Scale.class);
	
	@Context rs.sydador.esir.middleware.system.Context context;

	@GET @Produces(MediaType.APPLICATION_JSON)
	public ScaleResponse get() {
		ScaleResponse scaleResponse = new ScaleResponse();
		// The weight is read fresh on each request; nothing is cached in this class.
		scaleResponse.weight = context.scaleService.getWeight();	
		logger.debug("Scale: {}", scaleResponse.weight);
		return scaleResponse;
	}
}
