package rs.sydador.esir.middleware.api.endpoint;

import java.sql.SQLException;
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
import rs.sydador.esir.middleware.model.fis.Client;
import rs.sydador.esir.middleware.model.fis.GetClientsResponse;
import rs.sydador.esir.middleware.model.pos.CountResponse;
import rs.sydador.esir.middleware.model.pos.GenericFilterQuery;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

/**
 * REST resource for clients; create, update and delete are queued for the sync service.
 */
@Secured
@Path("/api/clients")
public class Clients {
	
	private static final Logger logger = LoggerFactory.getLogger(Clients.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;

	@Path("/{uuid}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public Client getClientByUuid(@PathParam("uuid")String uuid) throws Exception {
		Client client = context.uiDb.getClientByUuid(uuid);
		if (client == null) throw new NotFoundException();
		return client;
    }

	@Path("/search")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public List<Client> searchClients(GenericFilterQuery query) throws Exception {
		return context.uiDb.searchClients(query);
    }
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Client createClient(Client client) throws Exception {
		Client result = context.uiDb.createClient(client);
		context.syncService.queueClientUpdate(result);
		return result;
    }
	
	@Path("/{uuid}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Client updateClient(@PathParam("uuid") String uuid, @QueryParam("properties")String properties, Client client) throws SQLException {
		client.uuid = uuid;
		Client result = context.uiDb.updateClient(client, Utils.stringToList(properties));
		if (result == null) throw new NotFoundException();
		context.syncService.queueClientUpdate(result);
		return result;
    }
	
	/**
	 * Clears all clients locally only; nothing is queued for the server.
	 */
	@DELETE
    public Response deleteAllClientsFromDevice() throws SQLException {
		context.uiDb.deleteClients();
        return Response.ok().build();
    }
	
	@Path("/{uuid}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
    public Client deleteClient(@PathParam("uuid") String uuid) throws SQLException {
		Client result = context.uiDb.deleteClient(uuid);
		if (result == null) throw new NotFoundException();
		context.syncService.queueClientDelete(uuid);
		return result;
    }

	@Path("/fetch-all-from-server")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
    public Response fetchClientsFromServer(@QueryParam("sync")boolean sync) throws Exception {
		GetClientsResponse response = context.fisService.getClients(sync);
		if (response.status == 200) {
			// Unlike categories, the sync is confirmed even when data is null, with no local
			// replace; the count is then 0.
			if (response.data != null) context.uiDb.replaceClients(response.data);
			context.fisService.confirmSyncClients();
			CountResponse result = new CountResponse();
			result.count = response.data != null ? response.data.size() : 0;
			return Response.ok(result).build();
		}
		else {
			// On a non-200 status, local clients are left untouched and the server message is
			// passed back.
			return Response.status(response.status).entity(response.message).build();
		}
    }
	
	@Path("/send-all-to-server")
	@POST
    public Response sendAllClientsToServer() throws SQLException {
		if (!context.syncService.updateClients(context.uiDb.getClients()))
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Error occurred while sending data to server");
        return Response.ok().build();
    }
	
}
