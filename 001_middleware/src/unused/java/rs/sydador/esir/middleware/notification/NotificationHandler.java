package rs.sydador.esir.middleware.notification;

/**
 * Application notification icon handler
 */
public abstract class NotificationHandler {
}
