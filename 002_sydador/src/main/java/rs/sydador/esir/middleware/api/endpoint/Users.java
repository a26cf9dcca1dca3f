/*
 * CRUD REST endpoints for users in the UI database under /api/users, each delegating to the
 * matching context.uiDb call. Lookup, update and delete by id turn a null result into 404. Listing
 * and search return uiDb's lists as given, and creation returns createUser's result directly.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.GenericFilterQuery;
import rs.sydador.esir.middleware.model.pos.User;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/users")
public class Users {

	private static final Logger logger = LoggerFactory.getLogger(Users.class);

	@Context rs.sydador.esir.middleware.system.Context context;

	@Path("/{id}") @GET @Produces(MediaType.APPLICATION_JSON)
	public User getUserById(@PathParam("id") int id) throws Exception {
		// A null from uiDb means no user with this id and is answered as 404.
		User user = context.uiDb.getUserById(id);
		if (user == null)
			throw new NotFoundException();
		return user;
	}

	@GET @Produces(MediaType.APPLICATION_JSON)
	public List<User> getAllUsers() throws Exception {
		return context.uiDb.getUsers();
	}

	@Path("/search") @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public List<User> searchUsers(GenericFilterQuery genericFilterQuery) throws Exception {
		return context.uiDb.searchUsers(genericFilterQuery);
	}

	@POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public User createUser(User user) throws Exception {
		// Unlike position creation, a null here gets no conflict mapping; under JAX-RS it goes out
		// as an empty 204 response.
		return context.uiDb.createUser(user);
	}

	@Path("/{id}") @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public User updateUser(@PathParam("id") int id, @QueryParam("properties") String properties, User user) throws Exception {
		// The path id overwrites any id in the body, so the update always targets the user named
		// in the URL.
		user.id = id;
		// The optional properties query string is turned into a list by Utils.stringToList for
		// updateUser; a null result is answered as 404.
		user = context.uiDb.updateUser(user, Utils.stringToList(properties));
		if (user == null)
			throw new NotFoundException();
		return user;
	}

	@Path("/{id}") @DELETE @Produces(MediaType.APPLICATION_JSON)
	public User deleteUser(@PathParam("id") int id) throws Exception {
		// The deleted user returned by uiDb is echoed back; a null means nothing matched the id.
		User user = context.uiDb.deleteUser(id);
		if (user == null)
			throw new NotFoundException();
		return user;
	}

}
