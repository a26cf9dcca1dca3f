/*
 * Contract for notification front ends: start, then refresh on locale changes.
 */
package rs.sydador.esir.middleware.notification;

public abstract class NotificationHandler {

    public abstract void start();

    public abstract void localeChanged();

}
