/*
 * Keeps a static registry of display handler classes and builds one on request. Implementations
 * call register, as DisplayNull does from its static block. getInstance picks the registered class
 * with the lowest priority number and calls its Context constructor by reflection. A class must
 * therefore be loaded and registered before getInstance runs, or it cannot be chosen.
 */
package rs.sydador.esir.middleware.display;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

public class DisplayFactory {
	private static final Logger logger = LoggerFactory.getLogger(DisplayFactory.class);

	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_LOW = 9;

	private static class Handler {
		final Class<? extends DisplayHandler> clazz;
		final int priority;

		public Handler(Class<? extends DisplayHandler> clazz, int priority) {
			this.clazz = clazz;
			this.priority = priority;
		}
	}

	/**
	 * The map is keyed by class name, so registering the same class again replaces its earlier
	 * priority.
	 */
	private static final Map<String, Handler> handlers = new HashMap<>();

	public static void register(Class<? extends DisplayHandler> clazz, int priority) {
		logger.debug("Registered device handler {}", clazz.getName());
		handlers.put(clazz.getName(), new Handler(clazz, priority));
	}

	/**
	 * Get display handler instance
	 */
	public static DisplayHandler getInstance(Context context) {
		final Handler handler = getBestHandler();
		if (handler != null) {
			try {
				logger.info(String.format("Using display handler: %s", handler.clazz.getName()));
				// The chosen class must declare a constructor that takes only Context. Reflection
				// failures, including an exception thrown inside that constructor, are wrapped in
				// RuntimeException.
				return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
			} catch (InstantiationException
					| IllegalAccessException
					| InvocationTargetException
					| NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
		// This is reached only when the registry is empty.
		throw new RuntimeException("No device handler registered");
	}

	/**
	 * found registered handler with highest priority (lowest number)
	 */
	private static Handler getBestHandler() {
		Handler bestHandler = null;
		for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
			final Handler handler = entry.getValue();
			// Because the comparison is strictly greater-than, a tie keeps whichever handler was
			// met first, and HashMap iteration order is unspecified.
			if (bestHandler == null || bestHandler.priority > handler.priority) {
				bestHandler = handler;
			}
		}
		return bestHandler;
	}
}
