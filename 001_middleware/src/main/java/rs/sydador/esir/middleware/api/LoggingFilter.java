/*
 * Writes one debug log line per REST request with its method, absolute URI path and final HTTP
 * status; it changes nothing in the request or the response.
 */
package rs.sydador.esir.middleware.api;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter prints a log for every REST API request
 * */
public class LoggingFilter implements ContainerResponseFilter {

    private static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) throws IOException {

        // Running as a response filter lets a single line carry both the request and the status
        // chosen for it.
        logger.debug("Request: {} {} - HTTP {}", requestContext.getMethod(),
                requestContext.getUriInfo().getAbsolutePath(),
                responseContext.getStatus());
    }
}
