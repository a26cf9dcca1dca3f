package rs.sydador.lpfr.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;

/**
 * ESDC attention: answers 200 with no body while the LPFR web server is up, so a client can
 * check that the fiscal processor is reachable.
 */
@Secured
@Path("/api/v3/{attention : (?i)attention}")
public class Attention {
    private static final Logger logger = LoggerFactory.getLogger(Attention.class);

    @GET
    public Response get() {
        logger.debug("Get");
        // No entity and no card or TaxCore access, so only the web server and the API key check
        // must pass.
        return Response.ok().build();
    }
}
