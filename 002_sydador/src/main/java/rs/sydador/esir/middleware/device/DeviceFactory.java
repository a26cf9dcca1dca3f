/*
 * Builds the single device handler the application uses. Each handler class registers itself here
 * with a priority, and getInstance picks the registered class with the lowest priority number and
 * constructs it through its (Context) constructor. A handler is only known after its class has
 * been initialized, because registration happens in the handler's static initializer, as DevicePC
 * does.
 */
package rs.sydador.esir.middleware.device;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class DeviceFactory {
    private static final Logger logger = LoggerFactory.getLogger(DeviceFactory.class);

    /**
     * Lower numbers win in getBestHandler, so PRIORITY_HIGH (1) beats PRIORITY_LOW (9).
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

    /**
     * Keyed by class name, so registering the same class twice replaces the earlier entry and its
     * priority.
     */
    private final static Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends DeviceHandler> clazz, int priority) {
        logger.debug("Registered device handler {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    public static DeviceHandler getInstance(Context context) {
        final Handler handler = getBestHandler();

        if (handler != null) {
            try {
                logger.info(String.format("Using device handler: %s", handler.clazz.getName()));
                // The handler must declare a constructor taking exactly a Context; any reflection
                // failure is rethrown unchecked, so the caller never gets a null handler.
                return handler.clazz.getDeclaredConstructor(new Class[]{Context.class}).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("No device handler registered");
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            final Handler handler = entry.getValue();
            // The strict comparison keeps the first handler met on equal priority, and that
            // depends on the HashMap's iteration order.
            if (bestHandler == null || bestHandler.priority > handler.priority) {
                bestHandler = handler;
            }
        }

        return bestHandler;
    }

}
