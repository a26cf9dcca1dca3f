/*
 * Serves bundled classpath files for the documentation and the web UI, and answers bare API roots
 * with an empty 200. The doc, ui and favicon routes all go through resource. It rejects any path
 * with a ".." segment and builds /scope/brand/path from the lowercased Latin brand of the theme
 * service. It then streams the file with a Content-type chosen from its extension. The ui routes
 * answer 404 while enableWebUi is off, and class initialization registers the class with
 * ApiService.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.ApiService;

@Path("/")
public class Static {

	private static final Logger logger = LoggerFactory.getLogger(Static.class);

	private static final String DEFAULT_MIME_TYPE = "text/html";
	/**
	 * Maps file extensions to MIME types; an unlisted or missing extension falls back to
	 * text/html.
	 */
	private static final Map<String, String> mimeTypeMap = new HashMap<>();

	@Context rs.sydador.esir.middleware.system.Context context;
	
	static {
		mimeTypeMap.put("css", "text/css");
		mimeTypeMap.put("html", DEFAULT_MIME_TYPE);
		mimeTypeMap.put("ico", "image/vnd.microsoft.icon");
		mimeTypeMap.put("jpg", "image/jpeg");
		mimeTypeMap.put("js", "application/javascript");
		mimeTypeMap.put("json", "application/json");
		mimeTypeMap.put("otf", "font/otf");
		mimeTypeMap.put("png", "image/png");
		mimeTypeMap.put("svg", "image/svg+xml");
		mimeTypeMap.put("ttf", "font/ttf");
		mimeTypeMap.put("wasm", "application/wasm");
		ApiService.registerHandler(Static.class);
	}

	/**
	 * Lets GET /api, /api/v3 and /api/v3/skidata succeed with no body.
	 */
	@GET @Path("{ver : (api|api/v3|api/v3/skidata)}")
	public Response empty() {
		return Response.ok().build();
	}

	@GET @Path("doc/{path : (.*)?}")
	public Response doc(@PathParam("path") String path) {
		// An empty path maps to index.html, so /doc/ shows the documentation index.
		if (path == null || path.isEmpty())
			path = "index.html";
		return resource("doc", path);
	}

	@GET @Path("ui")
	public Response uiRoot() {
		if (!context.configService.settings.enableWebUi) {
			logger.debug("WebUI is disabled");
			throw new NotFoundException();
		}
		return resource("ui", "index.html");
	}

	@GET @Path("ui/{path : (.*)?}")
	public Response ui(@PathParam("path") String path) {
		if (!context.configService.settings.enableWebUi) {
			logger.debug("WebUI is disabled");
			throw new NotFoundException();
		}
		if (path == null || path.isEmpty())
			path = "index.html";
		return resource("ui", path);
	}

	@GET @Path("favicon.ico")
	public Response favicon() {
		return resource("doc", "user/favicon.ico");
	}

	private Response resource(String scope, String path) {
		// Splits on both slash and backslash, so a ".." written with either separator is refused
		// with 404 before any lookup.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals(".."))
				throw new NotFoundException();
		}
		// Example: scope ui, brand "Shop" and path "app.js" give /ui/shop/app.js.
		String filename = String.format("/%s/%s/%s", scope, context.themeService.getBrandLatin().toLowerCase(), path);
		InputStream resource = this.getClass().getResourceAsStream(filename);
		if (resource != null) {
			String mimeType = mimeTypeMap.getOrDefault(getFileExtension(filename), DEFAULT_MIME_TYPE);
			return Response.ok().entity(resource).header("Content-type", mimeType).build();
		} else {
			throw new NotFoundException();
		}
	}

	/**
	 * Example: "/ui/shop/app.js" has its last dot after the last slash and yields "js";
	 * "/doc/v1.2/readme" has its last dot before the last slash and yields "", which maps to
	 * text/html.
	 */
	private String getFileExtension(String filename) {
		int dotIndex = filename.lastIndexOf('.');
		int separatorIndex = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return dotIndex > separatorIndex ? filename.substring(dotIndex + 1) : "";
	}
}
