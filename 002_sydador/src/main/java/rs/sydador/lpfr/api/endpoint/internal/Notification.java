package rs.sydador.lpfr.api.endpoint.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.service.ApiService;

/**
 * Sets the custom notification that the tray shows instead of the LPFR state, e.g. the ESIR's
 * "VPFR in use"; a null message clears it.
 */
@Secured
@Path("/api/internal/notification")
public class Notification {
    private static final Logger logger = LoggerFactory.getLogger(Notification.class);

    static {
        ApiService.registerHandler(Notification.class);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationRequest {
        public String message;
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response post(NotificationRequest notificationRequest) {
        // A missing body, a null message or a blank one such as "   " all clear the notification.
        String message = notificationRequest != null ? notificationRequest.message : null;
        if (message != null && message.trim().isEmpty())
            message = null;

        logger.info("Custom notification: {}", message);
        // A non-blank message is passed on as sent, without trimming.
        context.notificationService.setCustomNotification(message);

        return Response.ok().build();
    }
}
