package rs.sydador.lpfr.smartcard;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

/**
 * Picks one SmartCard implementation among the classes that registered themselves, preferring the
 * lowest priority number.
 */
public class SmartCardFactory {
    private static final Logger logger = LoggerFactory.getLogger(SmartCardFactory.class);

    /**
     * A lower number wins: PRIORITY_HIGH (1) is preferred over PRIORITY_LOW (9).
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 9;

    private static class Handler {
        final Class<? extends SmartCard> clazz;
        final int priority;

        public Handler(Class<? extends SmartCard> clazz, int priority) {
            this.clazz = clazz;
            this.priority = priority;
        }
    }

    /**
     * Holds only classes whose registration code has run, for example a static block that runs
     * when its class is loaded.
     */
    private final static Map<String, Handler> handlers = new HashMap<>();

    /**
     * Registration is keyed by class name, so registering the same class again replaces its
     * earlier priority.
     */
    public static synchronized void register(Class<? extends SmartCard> clazz, int priority) {
        logger.debug("Registered smart card {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    /**
     * Throws a RuntimeException if nothing has registered or if the chosen class lacks a public
     * constructor taking a Context.
     */
    public static synchronized SmartCard getInstance(Context context) {
        Handler handler = getBestHandler();

        if (handler != null) {
            try {
                logger.info("Using smart card: {}", handler.clazz.getName());
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        throw new RuntimeException("No smart card implementation found");
    }

    private static Handler getBestHandler() {
        Handler bestHandler = null;

        for (Handler handler : handlers.values()) {
            // The comparison is strict, so among equal priorities the first one the HashMap
            // iterates wins, and that order is not defined.
            if (bestHandler == null || bestHandler.priority > handler.priority)
                bestHandler = handler;
        }

        return bestHandler;
    }
}
