/*
 * CRUD REST endpoints for positions kept in the UI database, under /api/positions, each handing
 * its arguments to the matching context.uiDb call. Lookup, update and both deletes turn a null
 * result into 404. Create turns a null result into 409 with a text message. Listing and search
 * return uiDb's lists as they are.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.GenericFilterQuery;
import rs.sydador.esir.middleware.model.pos.Position;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/positions")
public class Positions {

	private static final Logger logger = LoggerFactory.getLogger(Positions.class);

	@Context rs.sydador.esir.middleware.system.Context context;

	@Path("/{id}") @GET @Produces(MediaType.APPLICATION_JSON)
	public Position getPositionById(@PathParam("id") int id) throws Exception {
		// A null from uiDb means no position with this id and is answered as 404.
		Position position = context.uiDb.getPositionById(id);
		if (position == null)
			throw new NotFoundException();
		return position;
	}

	@GET @Produces(MediaType.APPLICATION_JSON)
	public List<Position> getAllPositions() throws Exception {
		return context.uiDb.getPositions();
	}

	@Path("/search") @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public List<Position> searchPositions(GenericFilterQuery genericFilterQuery) throws Exception {
		return context.uiDb.searchPositions(genericFilterQuery);
	}

	@POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public Response createPosition(Position position) throws Exception {
		// A null from createPosition is taken as the specified position already being in use, so
		// it answers 409 CONFLICT rather than 404.
		position = context.uiDb.createPosition(position);
		return position != null ? Response.ok().entity(position).build() : Response.status(Response.Status.CONFLICT).entity("Specified position is already used").build();
	}

	@Path("/{id}") @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public Position updatePosition(@PathParam("id") int id, @QueryParam("properties") String properties, Position position) throws Exception {
		// The path id overwrites any id in the body, so the update always targets the record named
		// in the URL.
		position.id = id;
		// The optional properties query string is turned into a list by Utils.stringToList and
		// passed with the position; how it shapes the update is decided by updatePosition.
		position = context.uiDb.updatePosition(position, Utils.stringToList(properties));
		if (position == null)
			throw new NotFoundException();
		return position;
	}

	@Path("/{id}") @DELETE @Produces(MediaType.APPLICATION_JSON)
	public Position deletePosition(@PathParam("id") int id) throws Exception {
		Position position = context.uiDb.deletePosition(id);
		if (position == null)
			throw new NotFoundException();
		return position;
	}

	@DELETE @Produces(MediaType.APPLICATION_JSON)
	public Position deletePositionOnPosition(@QueryParam("position") int positionNumber) throws Exception {
		Position position = context.uiDb.deletePositionOnPosition(positionNumber);
		if (position == null)
			throw new NotFoundException();
		return position;
	}

}
