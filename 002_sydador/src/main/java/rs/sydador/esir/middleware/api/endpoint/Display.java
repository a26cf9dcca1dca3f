/*
 * Relays customer-display events posted by a client to the display service. The handler returns a
 * null Response, which JAX-RS answers with 204 No Content.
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
import rs.sydador.esir.middleware.model.pos.DisplayEvent;

@Secured
@Path("/api/display")
public class Display {
    private static final Logger logger = LoggerFactory.getLogger(Display.class);

    /**
     * Injected by JAX-RS; only its displayService is used here.
     */
    @Context
    rs.sydador.esir.middleware.system.Context context;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/event")
    public Response event(final DisplayEvent displayEvent) {
        logger.debug("Post");
        context.displayService.processEvent(displayEvent);
        return null;
    }

}
