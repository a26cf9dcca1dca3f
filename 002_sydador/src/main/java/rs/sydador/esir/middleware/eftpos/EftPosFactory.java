/*
 * Keeps a static registry of EftPos implementations and creates the one with the lowest priority
 * number. Implementations add themselves with register, keyed by class name, so registering the
 * same class again replaces the earlier entry. getInstance picks the best handler and calls its
 * Context constructor, and it throws if nothing has been registered yet.
 */
package rs.sydador.esir.middleware.eftpos;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class EftPosFactory {
    private final static Logger logger = LoggerFactory.getLogger(EftPosFactory.class);

    /**
     * Lower numbers win in getBestHandler, so PRIORITY_HIGH beats PRIORITY_LOW.
     */
    public final static int PRIORITY_HIGH = 1;
    public final static int PRIORITY_LOW = 9;

    private static class Handler {
        final Class<? extends EftPos> clazz;
        final int priority;
        public Handler(Class<? extends EftPos> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }
    }
    private final static Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends EftPos> clazz, int priority) {
        logger.debug("Registered EftPos handler {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    public static EftPos getInstance(Context context) {
        Handler handler = getBestHandler();
        if (handler != null) {
            try {
                logger.info(String.format("Using EftPos handler: %s", handler.clazz.getName()));
                // Each call builds a new instance by reflection. The class must declare a
                // constructor with a single Context parameter, and any reflection failure is
                // rethrown unchecked.
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            }
            catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            throw new RuntimeException("No device handler registered");
        }
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for(Map.Entry<String, Handler> entry : handlers.entrySet()) {
            Handler handler = entry.getValue();
            if (bestHandler == null) {
                bestHandler = handler;
            }
            else if (bestHandler.priority > handler.priority) {
                bestHandler = handler;
            }
        }
        return bestHandler;
    }
}
