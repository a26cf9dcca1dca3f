/*
 * Registry and selector for display handlers, which register their classes from static
 * initializers. getAvailableDevices builds a throwaway instance of every registered handler to
 * gather the devices it can see, while getInstance builds the handler whose class name is stored
 * in the settings. Wherever no usable handler exists, a DisplayNull is returned instead of null,
 * so callers can always send events.
 */
package rs.sydador.esir.middleware.display;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class DisplayFactory {
    private static final Logger logger = LoggerFactory.getLogger(DisplayFactory.class);

    private static class Handler {
        final Class<? extends DisplayHandler> clazz;
        public Handler(Class<? extends DisplayHandler> clazz) {
            this.clazz = clazz;
        }
    }

    /**
     * Keyed by fully qualified class name, which is also the value expected in
     * settings.displayHandler and the value a DisplayDevice carries in its handler field.
     */
    private final static Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends DisplayHandler> clazz) {
        System.out.println("Registered display handler " + clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz));
    }

    public static List<DisplayDevice> getAvailableDevices(Context context) {
        List<DisplayDevice> devices = new LinkedList<>();
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            final Handler handler = entry.getValue();
            try {
                final DisplayHandler displayHandler = handler.clazz.getDeclaredConstructor(new Class[]{Context.class}).newInstance(context);
                devices.addAll(displayHandler.getAvailableDevices());
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        return devices;
    }

    public static DisplayHandler getInstance(Context context) {
        // A missing setting, an unknown class name and a construction failure all fall back to the
        // no-op DisplayNull instead of throwing.
        if (context.configService.settings.displayHandler == null) {
            logger.warn("Display handler is not configured");
            return new DisplayNull(context);
        }
        final Handler handler = handlers.get(context.configService.settings.displayHandler);
        if (handler == null) {
            logger.warn("Display handler {} does not exist", context.configService.settings.displayHandler);
            return new DisplayNull(context);
        }
        try {
            logger.info(String.format("Using display handler: %s", handler.clazz.getName()));
            return handler.clazz.getDeclaredConstructor(new Class[]{Context.class}).newInstance(context);
        } catch (Exception e) {
            logger.warn("Error instantiating display handler {}: {}", context.configService.settings.displayHandler, e.toString());
            return new DisplayNull(context);
        }
    }

    /**
     * Returns the first device whose connection type is Internal, in the map's iteration order, or
     * null when there is none; DisplayRs232 devices are always Rs232 and never chosen here.
     */
    public static DisplayDevice getDefaultDevice(Context context) {
        try {
            for (DisplayDevice displayDevice : getAvailableDevices(context)) {
                if (displayDevice.connectionType == DisplayDevice.ConnectionType.Internal) {
                    return displayDevice;
                }
            }
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        return null;
    }

}
