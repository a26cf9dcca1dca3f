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
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.ArticleShortcut;
import rs.sydador.esir.middleware.system.Utils;

/**
 * REST resource for article shortcuts, kept locally only; nothing here goes to the sync service.
 */
@Secured
@Path("/api/articles/shortcuts")
public class ArticlesShortcuts {
	
	private static final Logger logger = LoggerFactory.getLogger(ArticlesShortcuts.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<ArticleShortcut> getArticleShortcuts(@QueryParam("parentId")Integer parentId) throws Exception {
		List<ArticleShortcut> articleShortcuts = context.uiDb.getArticlesShortcuts(parentId);
		// A null list from the database becomes 404.
		if (articleShortcuts == null) throw new NotFoundException();
		return articleShortcuts;
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createArticleShortcut(ArticleShortcut articleShortcut) throws Exception {
		// A null result means the requested position is already taken, so the response is 409.
		ArticleShortcut result = context.uiDb.createArticleShortcut(articleShortcut);
		return result != null ?
				Response.ok().entity(result).build() :
				Response.status(Status.CONFLICT).entity("Specified position is already used").build();
	}
	
	@Path("/{id}")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ArticleShortcut updateArticleShortcut(@PathParam("id") int id, @QueryParam("properties")String properties, ArticleShortcut articleShortcut) throws Exception {
		// The path id overrides any id in the body.
		articleShortcut.id = id;
		ArticleShortcut result = context.uiDb.updateArticleShortcut(articleShortcut, Utils.stringToList(properties));
		if (result == null) throw new NotFoundException();
		return result;
	}
	
	@Path("/{id}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public ArticleShortcut deleteArticleShortcut(@PathParam("id") int id) throws Exception {
		ArticleShortcut result = context.uiDb.deleteArticleShortcut(id);
		if (result == null) throw new NotFoundException();
		return result;
	}
	
	/**
	 * Without a path id, deletes by parent and position instead. Position is a primitive int, so
	 * if it is omitted it arrives as 0.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public ArticleShortcut deleteArticleShortcutOnPosition(@QueryParam("parentId")Integer parentId, @QueryParam("position") int position) throws Exception {
		ArticleShortcut result = context.uiDb.deleteArticleShortcutOnPosition(parentId, position);
		if (result == null) throw new NotFoundException();
		return result;
	}
		
}
