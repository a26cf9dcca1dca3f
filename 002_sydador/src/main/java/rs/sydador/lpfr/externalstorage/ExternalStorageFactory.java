/*
 * Holds a single external storage handler class and builds instances of it by reflection. Each
 * registration replaces the previous one, so the last class registered wins. getInstance creates a
 * fresh instance on every call through the class's Context constructor.
 */
package rs.sydador.lpfr.externalstorage;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public class ExternalStorageFactory {
    private static final Logger logger = LoggerFactory.getLogger(ExternalStorageFactory.class);

    private static class Handler {
        String name;
        Class<? extends ExternalStorageHandler> clazz;

        public Handler(Class<? extends ExternalStorageHandler> clazz) {
            this.clazz = clazz;
        }
    }

    private static Handler handler;


    public static void register(Class<? extends ExternalStorageHandler> clazz) {
        logger.debug("Registered external storage handler {}", clazz.getName());
        // Overwrites any earlier registration; unlike DeviceFactory there is no priority.
        ExternalStorageFactory.handler = new Handler(clazz);
    }


    public static ExternalStorageHandler getInstance(Context context) {
        try {
            // Requires register to have run first; reflection failures are rethrown as unchecked
            // exceptions.
            return (ExternalStorageHandler) handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
