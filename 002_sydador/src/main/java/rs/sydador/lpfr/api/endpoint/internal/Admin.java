package rs.sydador.lpfr.api.endpoint.internal;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.ApiService;

/**
 * Serves the administration pages (/admin/status.html, with ?pin also PIN entry, and
 * /admin/settings.html) that the tray menu opens. The pages are static and work through the JSON
 * API (/api/v3/status, /api/v3/pin/internal, /api/internal/status, /api/internal/settings).
 */
@Path("/admin")
public class Admin {
    private static final Logger logger = LoggerFactory.getLogger(Admin.class);

    static {
        // Registration runs once, when the class is first loaded.
        ApiService.registerHandler(Admin.class);
    }

    @GET
    public Response root() {
        // /admin itself serves the status page.
        return Doc.resource("admin", "status.html");
    }

    @GET
    @Path("{path : (.*)?}")
    public Response get(@PathParam("path") String path) {
        logger.debug("Get {}", path);
        // The optional pattern lets /admin/ arrive with an empty path, which falls back to the
        // status page.
        if (path == null || path.isEmpty())
            path = "status.html";
        return Doc.resource("admin", path);
    }
}
