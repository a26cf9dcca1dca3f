package rs.sydador.esir.middleware.api.endpoint;

import java.sql.SQLException;
import java.util.List;

import javax.ws.rs.BadRequestException;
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
import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.GetArticlesResponse;
import rs.sydador.esir.middleware.model.fis.GetCategoriesResponse;
import rs.sydador.esir.middleware.model.pos.CountResponse;
import rs.sydador.esir.middleware.model.pos.GenericFilterQuery;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

/**
 * REST resource for articles held in the local database; create, update and single delete also
 * queue the change for the sync service.
 */
@Secured
@Path("/api/articles")
public class Articles {
	
	private static final Logger logger = LoggerFactory.getLogger(Articles.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;

	/**
	 * Returns 404 when no article has this uuid.
	 */
	@Path("/{uuid}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public Article getArticleByUuid(@PathParam("uuid")String uuid) throws Exception {
		Article article = context.uiDb.getArticleByUuid(uuid);
		if (article == null) throw new NotFoundException();
		return article;
    }

	@Path("/search")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public List<Article> searchArticles(GenericFilterQuery query) throws Exception {
		return context.uiDb.searchArticles(query);
    }

	/**
	 * Suggests the next free article id as the current maximum plus one, e.g. max 41 gives 42; an
	 * empty table gives 1. Nothing is reserved, so two callers can get the same value.
	 */
	@Path("/nextId")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public int nextArticleId() throws Exception {
		Integer maxArticleId = context.uiDb.getMaxArticleId();
		return maxArticleId != null ? maxArticleId + 1 : 1; 
    }
	
	/**
	 * At least one of articleId and gtin is required; having both is allowed.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Article createArticle(Article article) throws Exception {
		if (article.articleId == null && article.gtin == null)
			throw new BadRequestException("Both articleId and gtin are missing");
		Article result = context.uiDb.createArticle(article);
		// Queued only after the database insert returns, so the sync service gets the stored
		// article rather than the request body.
		context.syncService.queueArticleUpdate(result);
		return result;
    }
	
	/**
	 * The uuid from the path overrides any uuid in the body; properties is a list string passed to
	 * the database update, which returns null for an unknown uuid.
	 */
	@Path("/{uuid}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Article updateArticle(@PathParam("uuid") String uuid, @QueryParam("properties")String properties, Article article) throws SQLException {
		article.uuid = uuid;
		Article result = context.uiDb.updateArticle(article, Utils.stringToList(properties));
		if (result == null) throw new NotFoundException();
		context.syncService.queueArticleUpdate(result);
		return result;
    }
	
	/**
	 * Clears all articles locally only; nothing is queued for the server.
	 */
	@DELETE
    public Response deleteAllArticlesFromDevice() throws SQLException {
		context.uiDb.deleteArticles();
        return Response.ok().build();
    }
	
	@Path("/{uuid}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
    public Article deleteArticle(@PathParam("uuid") String uuid) throws SQLException {
		Article result = context.uiDb.deleteArticle(uuid);
		if (result == null) throw new NotFoundException();
		// Only the uuid is queued, because the row is already gone.
		context.syncService.queueArticleDelete(uuid);
		return result;
    }
	
	/**
	 * Fetches categories and articles first, before any local change, so a failure of either
	 * leaves the local data untouched.
	 */
	@Path("/fetch-all-from-server")
	@Produces(MediaType.APPLICATION_JSON)
	@POST
    public Response fetchArticlesFromServer(@QueryParam("sync")boolean sync) throws Exception {
		GetCategoriesResponse responseCategories = context.fisService.getCategories(sync);
		GetArticlesResponse responseArticles = context.fisService.getArticles(sync);
		if (responseCategories.status != 200) return Response.status(responseCategories.status).entity(responseCategories.message).build();
		if (responseArticles.status != 200) return Response.status(responseArticles.status).entity(responseArticles.message).build();
		// Categories are replaced before articles, and each sync is confirmed only after its
		// replace has run.
		if (responseCategories.data != null) {
			context.uiDb.replaceCategories(responseCategories.data);
			context.fisService.confirmSyncCategories();
		}
		if (responseArticles.data != null) {
			context.uiDb.replaceArticles(responseArticles.data);
			context.fisService.confirmSyncArticles();
		}
		CountResponse result = new CountResponse();
		// The count covers articles only, not categories.
		result.count = responseArticles.data != null ? responseArticles.data.size() : 0;
		return Response.ok(result).build();
    }
	
	/**
	 * Categories are sent before articles; a category failure raises an error and articles are not
	 * sent.
	 */
	@Path("/send-all-to-server")
	@POST
    public Response sendAllArticlesToServer() throws SQLException {
		if (!context.syncService.updateCategories(context.uiDb.getCategories()))
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Error occurred while sending data to server");
		if (!context.syncService.updateArticles(context.uiDb.getArticles()))
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Error occurred while sending data to server");
        return Response.ok().build();
    }
	
}
