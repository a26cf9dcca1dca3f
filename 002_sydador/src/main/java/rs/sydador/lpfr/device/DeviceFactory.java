/*
 * Keeps a static registry of device handler classes and builds one handler on demand.
 * Implementations register themselves with a priority, keyed by class name. getInstance picks the
 * registered class with the smallest priority number and calls its Context constructor by
 * reflection.
 */
package rs.sydador.lpfr.device;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public class DeviceFactory {
    private static final Logger logger = LoggerFactory.getLogger(DeviceFactory.class);

    /**
     * Lower numbers win, so PRIORITY_HIGH (1) is chosen over PRIORITY_LOW (9).
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 9;

    private static class Handler {
        final Class<? extends DeviceHandler> clazz;
        final int priority;

        public Handler(Class<? extends DeviceHandler> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }
    }

    private final static Map<String, Handler> handlers = new HashMap<>();


    public static void register(Class<? extends DeviceHandler> clazz, int priority) {
        logger.debug("Registered device handler {}", clazz.getName());
        // Keying by class name means registering the same class again replaces its earlier
        // priority instead of adding a second entry.
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }


    public static DeviceHandler getInstance(Context context) {
        Handler handler = getBestHandler();

        if (handler != null) {
            try {
                logger.info (String.format("Using device handler: %s", handler.clazz.getName()));
                // The chosen class must declare a constructor taking exactly a Context; reflection
                // failures are rethrown as unchecked exceptions.
                return (DeviceHandler) handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        // Reached only when no handler class has registered before this call.
        throw new RuntimeException("No device handler found");
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;

        for(Map.Entry<String, Handler> entry : handlers.entrySet()) {
            Handler handler = entry.getValue();
            // Strict greater-than keeps the first handler seen on a tie, and HashMap iteration
            // order is unspecified, so which of two equal-priority handlers wins is not fixed.
            if (bestHandler == null || bestHandler.priority > handler.priority)
                bestHandler = handler;
        }

        return bestHandler;
    }
}
