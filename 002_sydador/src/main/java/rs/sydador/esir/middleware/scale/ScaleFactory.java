/*
 * Global registry of Scale implementations, chosen by priority. Implementations call register, for
 * example from a static initializer. getInstance then builds a new instance of the handler with
 * the lowest priority number, through its constructor that takes Context. A class must therefore
 * be loaded, so that its registration has run, before getInstance is called.
 */
package rs.sydador.esir.middleware.scale;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class ScaleFactory {

    private static final Logger logger = LoggerFactory.getLogger(ScaleFactory.class);

    /**
     * Lower numbers win in getBestHandler, so PRIORITY_HIGH (1) is preferred over PRIORITY_LOW
     * (9).
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 9;

    private static class Handler {

        final Class<? extends Scale> clazz;
        final int priority;

        public Handler(Class<? extends Scale> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }

    }

    /**
     * Keyed by class name, so registering the same class again replaces its priority.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends Scale> clazz, int priority) {
        logger.debug("Registered scale handler {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    public static Scale getInstance(Context context) {
        Handler handler = getBestHandler();
        if (handler != null) {
            try {
                logger.info(String.format("Using scale handler: %s", handler.clazz.getName()));
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("No device handler registered");
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;

        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            Handler handler = entry.getValue();
            // The strict comparison keeps the first handler seen on a tie, and HashMap iteration
            // order decides which one that is.
            if ((bestHandler == null) || (bestHandler.priority > handler.priority)) {
                bestHandler = handler;
            }
        }

        return bestHandler;
    }

}
