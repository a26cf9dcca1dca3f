/*
 * Picks one notification handler implementation at run time. Handler classes register themselves
 * with a priority, and getInstance constructs the registered class with the lowest priority value,
 * passing the Context to its constructor. Registrations live in a static map, so getInstance can
 * choose only classes that are already registered when it runs.
 */
package rs.sydador.lpfr.notification;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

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

    // Map of available notification handlers
    private static final Map<String, Handler> handlers = new HashMap<>();

    // Register service
    public static void register(Class<? extends NotificationHandler> clazz, int priority) {
        logger.debug("Registered notification handler {}", clazz.getName());
        // The map is keyed by class name, so registering the same class again replaces its earlier
        // priority.
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    // Get plugin instance
    public static NotificationHandler getInstance(Context context) {
        var handler = getBestHandler();
        if (handler != null) {
            try {
                logger.info(String.format("Using notification handler: %s", handler.clazz.getName()));
                // Each call builds a new instance. The class needs a constructor that takes
                // exactly a Context, and any reflection failure is rethrown wrapped in a
                // RuntimeException.
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            }
            catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("No notification handler found");
    }

    // Lowest priority value wins
    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for (var entry : handlers.entrySet()) {
            var handler = entry.getValue();
            // The strict comparison keeps the first handler seen among equal priorities, and
            // HashMap order decides which one that is. With values 1 and 9 registered, the handler
            // with 1 is returned.
            if (bestHandler == null || bestHandler.priority > handler.priority) {
                bestHandler = handler;
            }
        }
        return bestHandler;
    }
}
