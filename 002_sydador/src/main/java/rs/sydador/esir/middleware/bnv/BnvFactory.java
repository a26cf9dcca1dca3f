/*
 * Picks and builds the BnvComm implementation to use. Implementations add themselves to a static
 * map through register, and getInstance takes the entry with the lowest priority number and calls
 * its constructor that takes a Context, by reflection.
 */
package rs.sydador.esir.middleware.bnv;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class BnvFactory {
    private static final Logger logger = LoggerFactory.getLogger(BnvFactory.class);

    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 9;

    private static class Handler {
        final Class<? extends BnvComm> clazz;
        final int priority;

        public Handler(Class<? extends BnvComm> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }
    }

    /**
     * Keyed by class name, so registering the same class again replaces its earlier priority.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends BnvComm> clazz, int priority) {
        logger.debug("Registered Bnv handler {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    /**
     * Needs an accessible constructor taking exactly one Context; reflection failures come back
     * wrapped in a RuntimeException, as does an empty registry.
     */
    public static BnvComm getInstance(Context context) {
        Handler handler = getBestHandler();
        if (handler != null) {
            try {
                logger.info(String.format("Using BNV handler: %s", handler.clazz.getName()));
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        throw new RuntimeException("No BNV device handler registered");
    }

    /**
     * Lower number wins, so PRIORITY_HIGH (1) beats PRIORITY_LOW (9); on equal priorities the
     * strict comparison keeps whichever HashMap iteration reaches first.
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
