/*
 * Chooses and instantiates the printer implementation. Printer classes register under their class
 * name with a priority, and getInstance takes the entry with the smallest number, logs its name
 * and calls its Context constructor reflectively. With nothing registered it throws instead of
 * returning null.
 */
package rs.sydador.esir.middleware.printer;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class PrinterFactory {
    private static final Logger logger = LoggerFactory.getLogger(PrinterFactory.class);

    /**
     * Lower wins: with classes at 1 and 9 registered, getBestHandler returns the one at 1.
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 9;

    private static class Handler {
        final Class<? extends Printer> clazz;
        final int priority;

        public Handler(Class<? extends Printer> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }
    }

    private static final Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends Printer> clazz, int priority) {
        logger.debug("Registered printer handler {}", clazz.getName());
        // Registering a class again overwrites its earlier entry.
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    public static Printer getInstance(Context context) {
        var handler = getBestHandler();
        if (handler != null) {
            try {
                logger.info(String.format("Using printer handler: %s", handler.clazz.getName()));
                // Reflection failures, including a missing Context constructor or one that throws,
                // are rethrown wrapped in a RuntimeException.
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("No device handler registered");
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for (var entry : handlers.entrySet()) {
            var currentHandler = entry.getValue();
            // Among equal priorities, whichever entry the unordered HashMap yields first is kept.
            if (bestHandler == null || bestHandler.priority > currentHandler.priority) {
                bestHandler = currentHandler;
            }
        }

        return bestHandler;
    }

}
