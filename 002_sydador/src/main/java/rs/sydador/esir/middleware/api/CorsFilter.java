package rs.sydador.esir.middleware.api;

import java.io.IOException;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Lets browser clients served from other origins (web POS front ends) call the API. Pre-flight
 * OPTIONS requests are answered here, before resource matching and before the API-Key check, since
 * browsers send them without the Authorization header. Every response gets the CORS headers.
 */
@Provider
@PreMatching
public class CorsFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String ALLOWED_METHODS = "GET, POST, PUT, PATCH, DELETE, OPTIONS, HEAD";
    private static final String ALLOWED_HEADERS = "Origin, Content-Type, Accept, Authorization, X-Requested-With";
    private static final String MAX_AGE = "86400"; // [s], how long a browser may cache a pre-flight answer

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Any OPTIONS request ends here, whatever its path, because the filter runs before
        // resource matching, so no resource method ever sees OPTIONS.
        if (HttpMethod.OPTIONS.equalsIgnoreCase(requestContext.getMethod())) {
            Response.ResponseBuilder builder = Response.ok();
            String requestedHeaders = requestContext.getHeaderString("Access-Control-Request-Headers");
            // Whatever headers the browser asks for are allowed back. A missing or empty request
            // header falls back to the fixed list.
            builder.header("Access-Control-Allow-Headers", requestedHeaders != null && !requestedHeaders.isEmpty() ? requestedHeaders : ALLOWED_HEADERS);
            builder.header("Access-Control-Max-Age", MAX_AGE);
            // Aborting still runs the response filter below, which adds the origin and method
            // headers to this pre-flight answer.
            requestContext.abortWith(builder.build());
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        MultivaluedMap<String, Object> headers = responseContext.getHeaders();
        String origin = requestContext.getHeaderString("Origin");

        // The request's own origin is echoed (with Vary), so credentialed requests work too; without
        // an Origin header any origin is allowed.
        if (origin != null && !origin.isEmpty()) {
            headers.putSingle("Access-Control-Allow-Origin", origin);
            headers.putSingle("Access-Control-Allow-Credentials", "true");
            headers.putSingle("Vary", "Origin");
        } else {
            headers.putSingle("Access-Control-Allow-Origin", "*");
        }
        headers.putSingle("Access-Control-Allow-Methods", ALLOWED_METHODS);
        // This keeps the header list the pre-flight answer echoed instead of overwriting it with
        // the fixed list.
        if (!headers.containsKey("Access-Control-Allow-Headers")) {
            headers.putSingle("Access-Control-Allow-Headers", ALLOWED_HEADERS);
        }
    }
}
