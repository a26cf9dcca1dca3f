/*
 * Maps configured protocol names to handler classes and builds the handler for the name stored in
 * the settings. The static block fills the registry when the class is initialized. register can
 * also be called later, and a repeated name replaces the earlier class because the map keeps one
 * entry per key. getInstance creates the handler by reflection through a constructor that takes a
 * Context, so every registered class needs such a constructor.
 */
package rs.sydador.esir.middleware.eftpos.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class EftPosProtocolFactory {
    private static final Logger logger = LoggerFactory.getLogger(EftPosProtocolFactory.class);

    private static class Handler {
        final Class<? extends EftPosProtocol> clazz;

        public Handler(Class<? extends EftPosProtocol> clazz) {
            this.clazz = clazz;
        }
    }

    /**
     * Keyed by the exact, case-sensitive protocol name that the settings must contain.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    /**
     * This name is left out of getAvailableProtocols but can still be chosen through getInstance.
     */
    private static final String TEST_PROTOCOL = "Test";

    static {
        register(EftPosProtocolIngenico.class, "Ingenico");
        register(EftPosProtocolPayten.class, "Payten");
        register(EftPosProtocolPaytenAPos.class, EftPosProtocolPaytenAPos.PROTOCOL_NAME);
        register(EftPosProtocolTest.class, TEST_PROTOCOL);
    }

    public static void register(Class<? extends EftPosProtocol> clazz, String name) {
        logger.debug("Registered EftPos protocol handler {}", clazz.getName());
        handlers.put(name, new Handler(clazz));
    }

    public static EftPosProtocol getInstance(Context context) {
        // A null or unregistered name finds no handler and falls through to the exception at the
        // end.
        Handler handler = handlers.get(context.configService.settings.eftPosProtocol);
        if (handler != null) {
            try {
                logger.info(String.format("Using EftPos protocol handler: %s", handler.clazz.getName()));
                // Builds a new instance on every call; nothing is cached.
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                    | NoSuchMethodException e) {
                // Reflection failures are rethrown unchecked. This includes an exception thrown
                // inside the handler's constructor, which arrives wrapped as
                // InvocationTargetException.
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("EftPos protocol handler '" + context.configService.settings.eftPosProtocol
                + "' not found");
    }

    public static List<String> getAvailableProtocols() {
        List<String> result = new LinkedList<>(handlers.keySet());
        // Sorts in natural String order and then drops the test entry, so keys {"B", "Test", "A"}
        // give [A, B].
        result.sort(Comparator.comparing(protocol -> protocol));
        result.removeIf(protocol -> protocol.equals(TEST_PROTOCOL));
        return result;
    }
}
