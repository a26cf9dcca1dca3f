package rs.sydador.lpfr.api.endpoint.internal;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.ApiService;

/**
 * Serves the bundled documentation (/doc/...) from the classpath folder /lpfr/doc, with no
 * security annotation, e.g. /doc/user/index.html that the tray menu opens.
 */
@Path("/doc")
public class Doc {
    private static final Logger logger = LoggerFactory.getLogger(Doc.class);

    private static final String ResourceRoot = "/lpfr";
    private static final String DefaultMimeType = "text/html";
    private static final Map<String, String> mimeTypeMap = new HashMap<>();

    static {
        mimeTypeMap.put("css", "text/css");
        mimeTypeMap.put("html", DefaultMimeType);
        mimeTypeMap.put("ico", "image/vnd.microsoft.icon");
        mimeTypeMap.put("jpg", "image/jpeg");
        mimeTypeMap.put("js", "application/javascript");
        mimeTypeMap.put("json", "application/json");
        mimeTypeMap.put("png", "image/png");
        mimeTypeMap.put("svg", "image/svg+xml");
        ApiService.registerHandler(Doc.class);
    }

    @GET
    public Response root() {
        return resource("doc", "user/index.html");
    }

    @GET
    @Path("{path : (.*)?}")
    public Response doc(@PathParam("path") String path) {
        // An empty path or one ending in "/" serves that folder's index.html, e.g. "admin/"
        // becomes "admin/index.html".
        if (path == null || path.isEmpty())
            path = "user/index.html";
        else if (path.endsWith("/"))
            path += "index.html";
        return resource("doc", path);
    }

    /**
     * Looks the file up as /lpfr/folder/path on the classpath; a path that climbs out of the
     * folder or names nothing answers 404. The content type follows the file extension.
     */
    static Response resource(String folder, String path) {
        // A path holding ".." or a backslash could leave /lpfr/folder, so it is refused with the
        // same 404 as a missing file.
        if (path.contains("..") || path.contains("\\")) {
            throw new NotFoundException();
        }
        String filename = String.format("%s/%s/%s", ResourceRoot, folder, path);
        InputStream resource = Doc.class.getResourceAsStream(filename);
        if (resource == null) {
            logger.debug("Resource {} not found", filename);
            throw new NotFoundException();
        }
        // The extension counts only when the last dot comes after the last slash. "v1.2/readme"
        // has none and falls back to text/html; "img/Logo.PNG" gives "png".
        int dotIndex = path.lastIndexOf('.');
        String extension = dotIndex > path.lastIndexOf('/') ? path.substring(dotIndex + 1).toLowerCase() : "";
        String mimeType = mimeTypeMap.getOrDefault(extension, DefaultMimeType);
        // Only text and JavaScript types get a charset, e.g. "text/css; charset=UTF-8"; image
        // types are sent bare.
        if (mimeType.startsWith("text/") || mimeType.equals("application/javascript"))
            mimeType += "; charset=UTF-8";
        return Response.ok().entity(resource).header("Content-Type", mimeType).build();
    }
}
