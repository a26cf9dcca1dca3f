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
import rs.sydador.esir.middleware.model.fis.Category;
import rs.sydador.esir.middleware.model.fis.GetCategoriesResponse;
import rs.sydador.esir.middleware.model.pos.CountResponse;
import rs.sydador.esir.middleware.model.pos.GenericFilterQuery;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

/**
 * REST resource for article categories; create, update and delete are queued for the sync service.
 */
@Secured
@Path("/api/articles/categories")
public class ArticlesCategories {
	
	private static final Logger logger = LoggerFactory.getLogger(ArticlesCategories.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public List<Category> getAllCategories() throws Exception {
        return context.uiDb.getCategories();
    }
	
	/**
	 * Returns 404 when no category has this uuid.
	 */
	@Path("/{uuid}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public Category getCategoryByUuid(@PathParam("uuid")String uuid) throws Exception {
		Category category = context.uiDb.getCategoryByUuid(uuid);
		if (category == null) throw new NotFoundException();
		return category;
    }

	@Path("/search")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public List<Category> searchCategories(GenericFilterQuery query) throws Exception {
		return context.uiDb.searchCategories(query);
    }
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Category createCategory(Category category) throws Exception {
		Category result = context.uiDb.createCategory(category);
		context.syncService.queueCategoryUpdate(result);
		return result;
    }
	
	/**
	 * The path uuid overrides the body uuid; an unknown uuid gives 404 and nothing is queued.
	 */
	@Path("/{uuid}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Category updateCategory(@PathParam("uuid") String uuid, @QueryParam("properties")String properties, Category category) throws SQLException {
		category.uuid = uuid;
		Category result = context.uiDb.updateCategory(category, Utils.stringToList(properties));
		if (result == null) throw new NotFoundException();
		context.syncService.queueCategoryUpdate(result);
		return result;
    }
	
	/**
	 * Clears all categories locally only; nothing is queued for the server.
	 */
	@DELETE
    public Response deleteAllCategoriesFromDevice() throws SQLException {
		context.uiDb.deleteCategories();
        return Response.ok().build();
    }
	
	/**
	 * Deletes the category together with every category returned by getCategoriesBelow, and queues
	 * a delete for each one. The response is the list of deleted categories.
	 */
	@Path("/{uuid}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
    public List<Category> deleteCategory(@PathParam("uuid")String uuid) throws SQLException {
		Category category = context.uiDb.getCategoryByUuid(uuid);
		if (category == null) throw new NotFoundException();
		List<Category> deleteCategories = context.uiDb.getCategoriesBelow(category);
		// Each row is deleted and then queued one at a time. A failure partway leaves the earlier
		// deletions done and queued.
		for (Category deleteCategory : deleteCategories) {
			context.uiDb.deleteCategory(deleteCategory.uuid);
			context.syncService.queueCategoryDelete(deleteCategory.uuid);
		}
		return deleteCategories;
    }
	
	@Path("/fetch-all-from-server")
	@Produces(MediaType.APPLICATION_JSON)
	@POST
    public Response fetchCategoriesFromServer(@QueryParam("sync")boolean sync) throws Exception {
		GetCategoriesResponse response = context.fisService.getCategories(sync);
		// Any status other than 200 is returned to the caller with the server message, and local
		// data is left as it is.
		if (response.status == 200) {
			// A null data list leaves the local categories in place and skips the sync
			// confirmation; the count is then 0.
			if (response.data != null) {
				context.uiDb.replaceCategories(response.data);
				context.fisService.confirmSyncCategories();
			}
			CountResponse result = new CountResponse();
			result.count = response.data != null ? response.data.size() : 0;
			return Response.ok(result).build();
		}
		else {
			return Response.status(response.status).entity(response.message).build();
		}
    }
	
	@Path("/send-all-to-server")
	@POST
    public Response sendAllCategoriesToServer() throws SQLException {
		if (!context.syncService.updateCategories(context.uiDb.getCategories()))
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Error occurred while sending data to server");
        return Response.ok().build();
    }
	
}
