/*
 * Chooses the notification front end for the application. Handler classes register themselves with
 * a priority, and getInstance builds a new instance of the registered class with the smallest
 * priority number through its (Context) constructor. The registry is static and shared, so a class
 * takes part only once its registration has run, and registering the same class again replaces its
 * earlier priority.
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
     * Keyed by class name, so each class holds at most one entry.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends NotificationHandler> clazz, int priority) {
        logger.debug("Registered notification handler {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    public static NotificationHandler getInstance(Context context) {
        Handler handler = getBestHandler();
        if (handler != null) {
            try {
                // Reflection failures, including a missing (Context) constructor, surface as an
                // unchecked RuntimeException.
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("No notification handler registered");
    }

    /**
     * The lower number wins: with entries at 9 and 1 the result is 1. The strict comparison keeps
     * the first one seen on ties, and HashMap order decides which that is. Returns null when
     * nothing is registered.
     */
    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            Handler handler = entry.getValue();
            if (bestHandler == null || bestHandler.priority > handler.priority) {
                bestHandler = handler;
            }
        }
        return bestHandler;
    }

}
