/*
 * Maps display names to ScaleProtocol classes and builds the one named by the scaleProtocol
 * setting. The static block fills the map when the class loads. getInstance creates a new instance
 * on every call, through a constructor taking Context. getAvailableProtocols supplies the names to
 * choose from.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolFactory {

    private static final Logger logger = LoggerFactory.getLogger(ScaleProtocolFactory.class);

    /**
     * Registered like any other protocol but left out of getAvailableProtocols, so it can still be
     * chosen by name in the settings.
     */
    private static final String TEST_PROTOCOL = "Test";

    private static class Handler {

        final Class<? extends ScaleProtocol> clazz;

        public Handler(Class<? extends ScaleProtocol> clazz) {
            this.clazz = clazz;
        }

    }

    /**
     * Keyed by display name, not class, so registering a name again replaces its class.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    static {
        register(ScaleProtocolAclasPS6XD0.class, "Aclas PS6X D0");
        register(ScaleProtocolApollo.class, "Apollo");
        register(ScaleProtocolBirotehnaOb1Op1.class, "Birotehna OB1/OP1");
        register(ScaleProtocolDialog06.class, "Dialog 06");
        register(ScaleProtocolDollar.class, "Dollar");
        register(ScaleProtocolEcrPosnet.class, "Ecr-Posnet");
        register(ScaleProtocolTisa.class, "Tisa");
        register(ScaleProtocolElicom.class, "Elicom");
        register(ScaleProtocolStream1.class, "Stream 1");
        register(ScaleProtocolTest.class, TEST_PROTOCOL);
    }

    public static void register(Class<? extends ScaleProtocol> clazz, String name) {
        logger.debug("Registered scale protocol handler {}", clazz.getName());
        handlers.put(name, new Handler(clazz));
    }

    public static ScaleProtocol getInstance(Context context) {
        // An unknown or null setting finds no handler, because HashMap returns null for either,
        // and ends in the RuntimeException below.
        Handler handler = handlers.get(context.configService.settings.scaleProtocol);

        if (handler != null) {
            try {
                logger.info(String.format("Using scale protocol handler: %s", handler.clazz.getName()));
                return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("Scale protocol handler '" + context.configService.settings.scaleProtocol + "' not found");
        }
    }

    public static List<String> getAvailableProtocols() {
        // Copies the keys, sorts them in case-sensitive String order and drops the Test entry; for
        // example, "Apollo" comes before "Birotehna OB1/OP1".
        List<String> result = new LinkedList<>(handlers.keySet());
        result.sort(Comparator.comparing(protocol -> protocol));
        result.removeIf(protocol -> protocol.equals(TEST_PROTOCOL));
        return result;
    }

}
