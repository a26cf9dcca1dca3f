/*
 * Picks and builds the Printer back end for a configured printer. Back-end classes register with a
 * priority. For a request, the factory builds each registered class with its (Context, int)
 * constructor and keeps the first whose canHandlePrinter accepts the printer name; if none does,
 * it falls back to the class with the smallest priority number. It also gathers the printer names
 * and types that all registered back ends report. Each call creates new instances, and every
 * construction reads the settings for the given printer id.
 */
package rs.sydador.esir.middleware.printer;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.system.Context;

public class PrinterFactory {
    private static final Logger logger = LoggerFactory.getLogger(PrinterFactory.class);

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

    /**
     * Keyed by class name; registering a class again replaces its priority.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    public static void register(Class<? extends Printer> clazz, int priority) {
        logger.debug("Registered printer handler {}", clazz.getName());
        handlers.put(clazz.getName(), new Handler(clazz, priority));
    }

    /**
     * Each role method passes the printer id configured for that role. A non-null printerName is
     * checked against the back ends in place of the configured one.
     */
    public static Printer getInstanceForReceipts(Context context, String printerName) {
        return getInstance(context, context.configService.settings.receiptsPrinter, printerName);
    }

    public static Printer getInstanceForPayments(Context context, String printerName) {
        return getInstance(context, context.configService.settings.paymentPrinter, printerName);
    }

    public static Printer getInstanceForOrders(Context context, String printerName) {
        return getInstance(context, context.configService.settings.ordersPrinter, printerName);
    }

    public static Printer getInstanceForReports(Context context, String printerName) {
        return getInstance(context, context.configService.settings.reportsPrinter, printerName);
    }

    public static Printer getInstance(Context context, int printerId, String printerName) {
        // Without an explicit name, the name stored for this id is used. If no settings exist, the
        // name stays null and is still passed to canHandlePrinter.
        if (printerName == null) {
            PrinterSettings printerSettings = context.configService.settings.printerSettings.get(printerId);
            if (printerSettings != null) {
                printerName = printerSettings.printerName;
            }
        }
        // HashMap order decides which back end is tried first, so when two accept the same name
        // either may win. A back end whose construction fails is logged and skipped.
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            try {
                Handler handler = entry.getValue();
                Printer printer = handler.clazz.getDeclaredConstructor(Context.class, int.class).newInstance(context, printerId);
                if (printer.canHandlePrinter(printerName)) {
                    return printer;
                }
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error("Exception", e);
            }
        }
        try {
            // Reached when no back end accepts the name. The smallest priority number wins, so 1
            // is chosen over 9.
            Handler handler = getBestHandler();
            return handler.clazz.getDeclaredConstructor(Context.class, int.class).newInstance(context, printerId);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error("Exception", e);
            // Reflection failures here are logged and rethrown unchecked with the printer name.
            throw new RuntimeException("No device handler found for printer " + printerName);
        }
    }

    public static List<String> getAvailablePrinters(Context context) {
        List<String> printers = new LinkedList<>();
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            try {
                Handler handler = entry.getValue();
                // Each back end is built with printer id 1 and its list is appended. Names
                // reported by several back ends appear more than once.
                Printer printer = handler.clazz.getDeclaredConstructor(Context.class, int.class).newInstance(context, 1);
                printers.addAll(printer.getAvailablePrinters());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error("Exception", e);
            }
        }
        return printers;
    }

    public static List<String> getAvailablePrinterTypes(Context context) {
        List<String> printerTypes = new LinkedList<>();
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            try {
                Handler handler = entry.getValue();
                Printer printer = handler.clazz.getDeclaredConstructor(Context.class, int.class).newInstance(context, 1);
                printerTypes.addAll(printer.getAvailablePrinterTypes());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error("Exception", e);
            }
        }
        // Duplicates are dropped, keeping the first occurrence of each type in order.
        return printerTypes.stream().distinct().collect(Collectors.toList());
    }

    /**
     * The strict comparison keeps the first one seen on ties. Returns null when nothing is
     * registered.
     */
    private static Handler getBestHandler() {
        Handler bestHandler = null;
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            Handler handler = entry.getValue();
            if (bestHandler == null || bestHandler.priority > handler.priority) {
                bestHandler = handler;
            }
        }
        return bestHandler;
    }

}
