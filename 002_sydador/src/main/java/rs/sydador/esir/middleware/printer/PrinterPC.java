/*
 * Renders receipts through PrinterImage and hands the output to one of two back ends kept in
 * static fields. Printers whose name starts with "USB: " go to PrinterUsb, and all others go to
 * PrinterJava. The first instance creates both back ends, and later instances reuse them. If USB
 * setup throws, printerUsb stays null and every printer goes through PrinterJava. The static block
 * registers the class with PrinterFactory under 1 when the class is initialised.
 */
package rs.sydador.esir.middleware.printer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.system.Context;

public class PrinterPC extends PrinterImage {

    private static final Logger logger = LoggerFactory.getLogger(PrinterPC.class);

    // printer handlers shared between all instances
    private static PrinterJava printerJava;
    private static PrinterUsb printerUsb;

    static {
        PrinterFactory.register(PrinterPC.class, 1);
    }

    enum Type {
        Java,
        Usb
    }

    public PrinterPC(final Context context, final int printerId) {
        super(context, printerId);

        // The null check on printerJava means a failed USB setup is logged once and not retried by
        // later instances.
        if(printerJava == null) {
            printerJava = new PrinterJava(context);

            try {
                printerUsb = new PrinterUsb(context);
            } catch(final Exception e) {
                logger.warn("Unable to initialize USB printer support: {}", e.toString());
            }
        }
    }

    /**
     * Accepts any printer name.
     */
    @Override
    public boolean canHandlePrinter(final String printerName) {
        return true;
    }

    /**
     * USB printers are listed before the system print services.
     */
    @Override
    public List<String> getAvailablePrinters() {
        final List<String> printers = new LinkedList<>();
        
        if(printerUsb != null) {
            printers.addAll(printerUsb.getAvailablePrinters());
        }
        printers.addAll(printerJava.getAvailablePrinters());

        return printers;
    }

    @Override
    public List<String> getAvailablePrinterTypes() {
        return printerJava.getAvailablePrinterTypes();
    }

    /**
     * System printers take their width from the paper settings; other types keep the PrinterImage
     * width.
     */
    @Override
    public int getMaxWidth() {
        if (this.printerType == Settings.PrinterType.System) {
            return printerJava.getMaxWidth(this);
        } else {
            return super.getMaxWidth();
        }
    }

    @Override
    public Set<Printer.Event> getEvents() throws PrinterException {
        if(isUsbPrinter()) return printerUsb.getEvents(this);
        else return printerJava.getEvents(this);
    }

    @Override
    public void begin() throws PrinterException {
        super.begin();

        if(isUsbPrinter()) printerUsb.begin();
        else printerJava.begin();
    }

    @Override
    public void end(final boolean openCashDrawer) throws PrinterException {
        // The parent's end runs before the renderOnly check, so it runs even when nothing is sent
        // to a printer.
        super.end(openCashDrawer);

        // in case we want only an image, finish
        if(renderOnly) {
            return;
        }

        checkStatus();

        if(this.isUsbPrinter()) printerUsb.end(this, openCashDrawer);
        else printerJava.end(this, openCashDrawer, this.getMemorandumImageBase64());
    }

    @Override
    public void openCashDrawer() throws PrinterException {
        if(this.isUsbPrinter()) printerUsb.openCashDrawer(this);
        else printerJava.openCashDrawer(this);
    }

    @Override
    public void close() {
        if(this.isUsbPrinter()) printerUsb.close();
        else printerJava.close();
    }

    /**
     * Needs both a working USB back end and the "USB: " name prefix; otherwise PrinterJava is
     * used.
     */
    private boolean isUsbPrinter() {
        return printerUsb != null &&
                printerName != null && printerName.startsWith("USB: ");
    }
}
