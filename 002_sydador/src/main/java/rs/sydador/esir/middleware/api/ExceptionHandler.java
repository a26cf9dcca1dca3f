package rs.sydador.esir.middleware.api;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.ErrorResponse;
import rs.sydador.esir.middleware.model.pos.StatusCode;

/**
 * Last resort for exceptions that escape an endpoint. WebApplicationException (raised API errors,
 * 401, 404 and the like) keeps its own response; anything else is logged and answered with HTTP 500
 * and a JSON ErrorResponse, so clients always get a body they can parse.
 */
@Provider
public class ExceptionHandler implements ExceptionMapper<Throwable> {
    private static final Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public Response toResponse(Throwable exception) {
        // Its status and entity are kept as they are, and it is not logged.
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }

        // Only unexpected exceptions are logged, with their stack trace.
        logger.error("Exception", exception);

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ErrorResponse(StatusCode.ERROR_OTHER, exception.toString()))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
}
