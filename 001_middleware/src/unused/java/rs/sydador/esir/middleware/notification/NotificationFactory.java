/*
 * Picks and builds the notification handler by priority. Handler classes register under their
 * class name with a priority, and getInstance takes the smallest priority number and calls that
 * class's Context constructor reflectively. The registry is shared static state, so a handler must
 * have registered before getInstance runs.
 */
package rs.sydador.esir.middleware.notification;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class NotificationFactory {
    private static final Logger logger = LoggerFactory.getLogger(NotificationFactory.class);

    /**
     * Smaller numbers win, so a handler at 1 is chosen over one at 9.
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 9;

    private static class Handler {
        final Class<? extends NotificationHandler> clazz;
        final int priority;

        public Handler(Class<? extends NotificationHandler> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }
    }

    /**
     * Keyed by class name, so registering the same class again replaces its earlier priority.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends NotificationHandler> clazz, int priority) {
        logger.debug("Registered notification handler {}", priority);
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    public static NotificationHandler getInstance(Context context) {
        var handler = getBestHandler();
        if (handler == null) {
            throw new RuntimeException("No notification handler registered");
        }

        try {
            // A missing or inaccessible Context constructor, or one that throws, is rethrown
            // wrapped in a RuntimeException.
            return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for (var entry : handlers.entrySet()) {
            var currentHandler = entry.getValue();
            // Strict comparison keeps the first of equal priorities, and HashMap order is
            // unspecified, so ties have no fixed winner.
            if (bestHandler == null || bestHandler.priority > currentHandler.priority) {
                bestHandler = currentHandler;
            }
        }

        return bestHandler;
    }

}
