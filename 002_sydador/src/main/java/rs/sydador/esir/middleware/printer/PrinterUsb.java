/*
 * Drives a USB receipt printer through libusb. A connection is found and opened lazily, then used
 * to push print data in chunks and to poll status bytes. open picks a printer-class device,
 * preferring the one whose built name equals the configured printerName, finds a bulk IN/OUT
 * endpoint pair on a printer-class interface and claims it. The handle, descriptor, interface
 * number and endpoints stay in fields until close clears them. end and openCashDrawer render bytes
 * through the PrinterImage and pass them to send. getEvents flushes stale input, sends a status
 * request chosen by the device's vendor and product IDs, and decodes the reply that recv reads.
 */
package rs.sydador.esir.middleware.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;

import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.system.Utils;

public class PrinterUsb {

    private static final Logger logger = LoggerFactory.getLogger(PrinterUsb.class);

    /**
     * Starts every name built by getUsbPrinterName, so the names listed by getAvailablePrinters
     * and the names open matches against share the same format.
     */
    public static final String PREFIX = "USB: ";
    /**
     * Written as a probe when an existing connection is reused; if that write throws, open drops
     * the connection and runs full discovery instead.
     */
    private static final byte[] RESET_PRINTER = {0x1b, 0x40};

    private final Context libUsbContext;
    /**
     * Descriptor of the connected device, or null when not connected; its vendor and product IDs
     * choose the status decoder in getEvents.
     */
    private DeviceDescriptor printerDeviceDescriptor;
    /**
     * Open handle with the printer interface claimed. When it is null, send and recv log and
     * return without transferring anything.
     */
    private DeviceHandle printerDeviceHandle;
    /**
     * Interface number and bulk endpoint addresses found by open. All three stay null until a
     * printer-class alternate setting with both an IN and an OUT bulk endpoint is found.
     */
    private Byte printerIfNum;
    private Byte printerEpIn;
    private Byte printerEpOut;
    /**
     * One-slot buffer shared by send and recv; libusb stores the byte count of the last bulk
     * transfer in slot 0, and it is cleared before each transfer.
     */
    IntBuffer transferred = IntBuffer.allocate(1);

    /**
     * Configured printerName that the current connection was made for; open compares it with the
     * requested name to choose between reuse and reconnect.
     */
    private String currentPrinterName;

    /**
     * Throws if the DISABLE_LIBUSB system property is present with any value, before any libusb
     * state exists; otherwise creates and initialises a private libusb context used for all
     * enumeration.
     */
    public PrinterUsb(rs.sydador.esir.middleware.system.Context context) throws Exception {
        if (System.getProperty("DISABLE_LIBUSB") != null) {
            throw new Exception("LibUsb is disabled");
        }

        this.libUsbContext = new Context();
        LibUsb.init(libUsbContext);
    }

    /**
     * Returns true with a claimed interface, or false after logging; exceptions are caught here
     * and never propagate to callers.
     */
    private boolean open(Printer printer) {
        try {
            // currentPrinterName takes printer.printerName, so a connection made for a null name
            // is never reused: this check fails and full discovery runs on every call.
            if (currentPrinterName != null) {
                if (!Objects.equals(this.currentPrinterName, printer.printerName)) {
                    logger.info("Default printer changed in settings, reconnecting");
                    this.close();
                } else {
                    logger.info("Printer already connected, reusing connection");
                    try {
                        send(printer, RESET_PRINTER);
                        return true;
                    } catch (Exception e) {
                        logger.warn("Communication with printer failed (exception: {}), trying to reconnect", e.toString());
                        this.close();
                    }
                }
            }

            logger.info("Initializing printer");

            Device preferredPrinterDevice = null;
            DeviceDescriptor preferredPrinterDescriptor = null;

            Device printerDevice = null;
            DeviceDescriptor printerDescriptor = null;

            DeviceList devices = new DeviceList();
            int result = LibUsb.getDeviceList(libUsbContext, devices);
            if (result < 0) {
                logger.error("getDeviceList failed (result: {})", result);
                return false;
            }
            try {
                for (Device device : devices) {
                    DeviceDescriptor deviceDescriptor = new DeviceDescriptor();
                    result = LibUsb.getDeviceDescriptor(device, deviceDescriptor);
                    if (result != LibUsb.SUCCESS) {
                        logger.warn("Unable to get device descriptor for device {} (result: {})", device.getPointer(), result);
                        continue;
                    }

                    if (!isUsbPrinter(device, deviceDescriptor)) {
                        continue;
                    }

                    // open device
                    DeviceHandle deviceHandle = new DeviceHandle();
                    // Each candidate is opened only long enough to read its string descriptors for
                    // the name, then closed again right after.
                    result = LibUsb.open(device, deviceHandle);
                    if (result != LibUsb.SUCCESS) {
                        logger.warn("Unable to open device handle (result: {})", result);
                        continue;
                    }

                    String name = getUsbPrinterName(deviceHandle, deviceDescriptor);

                    logger.info("Found USB printer: {}", name);
                    LibUsb.close(deviceHandle);

                    // A match needs a non-empty configured name equal to the whole built string,
                    // prefix and VID:PID included. If several devices match, the last one
                    // enumerated wins because each match overwrites; the fallback keeps the first
                    // non-matching printer.
                    boolean isPreferredPrinter = !Utils.isNullOrEmpty(printer.printerName) && printer.printerName.equals(name);
                    if (isPreferredPrinter) {
                        logger.debug("This is preferred printer");
                        preferredPrinterDevice = device;
                        preferredPrinterDescriptor = deviceDescriptor;
                        continue;
                    }

                    if (printerDevice == null) {
                        printerDevice = device;
                        printerDescriptor = deviceDescriptor;
                    }
                }

                // The preferred device wins, otherwise the first printer seen. The endpoint fields
                // are reset so values from an earlier connection cannot satisfy the null check
                // after the interface scan.
                printerDevice = preferredPrinterDevice != null ? preferredPrinterDevice : printerDevice;
                printerDeviceDescriptor = preferredPrinterDevice != null ? preferredPrinterDescriptor : printerDescriptor;
                printerIfNum = null;
                printerEpIn = null;
                printerEpOut = null;

                if (printerDevice == null) {
                    logger.error("Unable to find usb printer device");
                    return false;
                }

                ConfigDescriptor configDescriptor = new ConfigDescriptor();
                result = LibUsb.getActiveConfigDescriptor(printerDevice, configDescriptor);
                if (result != LibUsb.SUCCESS) {
                    logger.warn(String.format("Unable to get config descriptor for device %04X:%04X (result: %d)",
                            printerDeviceDescriptor.idVendor(), printerDeviceDescriptor.idProduct(), result));
                    return false;
                }
                try {
                    // The label lets the first complete endpoint pair stop both the interface loop
                    // and the alternate-setting loop.
                    out:
                    for (Interface iface : configDescriptor.iface()) {
                        for (InterfaceDescriptor ifaceDescriptor : iface.altsetting()) {
                            if (ifaceDescriptor.bInterfaceClass() == LibUsb.CLASS_PRINTER) {
                                // Reset for each alternate setting so an IN endpoint from one
                                // setting is never paired with an OUT endpoint from another.
                                printerEpIn = null;
                                printerEpOut = null;
                                // bulk endpoints: direction bit set means IN, cleared means OUT
                                for (EndpointDescriptor endpointDescriptor : ifaceDescriptor.endpoint()) {
                                    // bEndpointAddress is a signed byte, so masking with ~0x7f
                                    // keeps only the direction bit after sign extension. Address
                                    // 0x81 (byte -127) gives -128 and counts as IN; 0x02 gives 0
                                    // and counts as OUT. bmAttributes must equal 2 exactly, and
                                    // with several bulk endpoints per direction the last one
                                    // listed is kept.
                                    if ((endpointDescriptor.bEndpointAddress() & ~0x7f) == -128
                                            && endpointDescriptor.bmAttributes() == 2) {
                                        printerEpIn = endpointDescriptor.bEndpointAddress();
                                    } else if ((endpointDescriptor.bEndpointAddress() & ~0x7f) == 0
                                            && endpointDescriptor.bmAttributes() == 2) {
                                        printerEpOut = endpointDescriptor.bEndpointAddress();
                                    }
                                }

                                if (printerEpIn != null && printerEpOut != null) {
                                    printerIfNum = ifaceDescriptor.bInterfaceNumber();
                                    break out;
                                }
                            }
                        }
                    }
                } finally {
                    // Freed whether the loops break early or run to completion.
                    LibUsb.freeConfigDescriptor(configDescriptor);
                }

                // Reached when no printer-class setting offers both directions.
                if (printerIfNum == null) {
                    logger.error("Unable to find usb input/output endpoints");
                    this.close();
                    return false;
                }

                // open printer device
                printerDeviceHandle = new DeviceHandle();
                result = LibUsb.open(printerDevice, printerDeviceHandle);
                if (result != LibUsb.SUCCESS) {
                    logger.warn("Failed to open device (result: {})", result);
                    printerDeviceHandle = null;
                    this.close();
                    return false;
                }

                // Lets libusb detach a kernel driver bound to the interface when it is claimed, on
                // platforms where libusb supports that.
                LibUsb.setAutoDetachKernelDriver(printerDeviceHandle, true);

                // claim interface
                result = LibUsb.claimInterface(printerDeviceHandle, printerIfNum);
                if (result != LibUsb.SUCCESS) {
                    logger.error("Failed to claim interface (result: {})", result);
                    this.close();
                    return false;
                }

                // Stored only after the claim succeeds, so a failed attempt never leaves a name
                // behind that would trigger reuse.
                this.currentPrinterName = printer.printerName;
                logger.info("Successfully connected to printer {}", getUsbPrinterName(printerDeviceHandle, printerDeviceDescriptor));
                return true;
            } finally {
                // Runs on every exit from discovery, including the early false returns; true also
                // unreferences each listed device.
                LibUsb.freeDeviceList(devices, true);
            }
        } catch (Exception e) {
            logger.error("Exception", e);
            return false;
        }
    }

    /**
     * Releases the claimed interface before closing the handle, then clears every connection field
     * so the next open does full discovery. It does nothing to libusb when no handle is held and
     * may be called repeatedly.
     */
    public void close() {
        logger.info("Closing connection");

        if (printerDeviceHandle != null) {
            LibUsb.releaseInterface(printerDeviceHandle, printerIfNum);
            LibUsb.close(printerDeviceHandle);
        }

        printerDeviceDescriptor = null;
        printerDeviceHandle = null;
        printerIfNum = null;
        printerEpIn = null;
        printerEpOut = null;
        currentPrinterName = null;
    }

    public void begin() throws PrinterException {
        // nothing to do
    }

    /**
     * Nothing is sent for render-only jobs. Otherwise it connects, renders the image as EscPos or,
     * for any other printer type, through the cpcl renderer, and appends rawBytes after the
     * rendered data. Everything goes out in one send call, which splits it into batches; only the
     * EscPos path uses the openCashDrawer flag.
     */
    public void end(PrinterImage printer, boolean openCashDrawer) throws PrinterException {
        if (printer.renderOnly) {
            return;
        }

        if (!this.open(printer)) {
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Unable to connect to printer");
        }

        // write print data
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            if (printer.getPrinterSettings().printerType == Settings.PrinterType.EscPos) {
                printer.escPosPrintReceipt(outputStream, printer.getImage(), openCashDrawer);
            } else {
                printer.cpclPrintReceipt(outputStream, printer.getImage());
            }

            if (printer.rawBytes != null) {
                outputStream.write(printer.rawBytes);
            }
            this.send(printer, outputStream.toByteArray());
        } catch (IOException e) {
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, e.toString());
        }
    }

    /**
     * Only EscPos printers get a drawer command; for any other type the call returns without
     * connecting or sending.
     */
    public void openCashDrawer(PrinterImage printer) throws PrinterException {
        if (printer.getPrinterSettings().printerType == Settings.PrinterType.EscPos) {
            if (!this.open(printer)) {
                throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Unable to connect to printer");
            }

            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                printer.escPosOpenDrawer(outputStream);
                this.send(printer, outputStream.toByteArray());
            } catch (IOException e) {
                throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, e.toString());
            }
        }
    }

    /**
     * Writes buf to the OUT endpoint in chunks of at most batchSizeKb KiB, each chunk with its own
     * timeout; returns silently when not connected.
     */
    public void send(Printer printer, byte[] buf) throws PrinterException {
        if (printerDeviceHandle == null) {
            logger.error("Printer device is not connected");
            return;
        }

        PrinterSettings printerSettings = printer.getPrinterSettings();

        int offset = 0;
        // 128 KiB and 10000 ms apply when the settings object or the individual field is null.
        int batchSizeKb = printerSettings != null && printerSettings.usbPrinterWriteBatchSizeKb != null ? printerSettings.usbPrinterWriteBatchSizeKb : 128;
        int writeTimeout = printerSettings != null && printerSettings.usbPrinterWriteTimeoutMs != null ? printerSettings.usbPrinterWriteTimeoutMs : 10000;
        logger.debug("Sending data to printer: size={}, batchSizeKb={}, writeTimeout={}", buf.length, batchSizeKb, writeTimeout);
        while (offset < buf.length) {
            // For a 300 KiB buffer with the default batch size, the chunks are 131072, 131072 and
            // 45056 bytes, assuming each chunk is fully transferred.
            int size = Math.min(batchSizeKb * 1024, buf.length - offset);

            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            buffer.put(buf, offset, size);

            transferred.clear();
            int result = LibUsb.bulkTransfer(printerDeviceHandle, printerEpOut, buffer, transferred, writeTimeout);
            int sent = transferred.get(0);
            // A timeout is not treated as an error: whatever part was sent counts, and the loop
            // continues from there.
            if (result == LibUsb.SUCCESS || result == LibUsb.ERROR_TIMEOUT) {
                logger.debug("bulkTransfer result={}, sent={}, size={}, offset={}, total={}", result, sent, size, offset, buf.length);
            } else {
                logger.error("Error writing to printer usb device: result={}, size={}, offset={}, total={}", result, size, offset, buf.length);
                throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Error writing to printer usb device");
            }

            // offset advances by the bytes actually sent, not by the chunk size, so after a
            // partial transfer the remainder goes out in the next chunk.
            offset += sent;
        }
    }

    /**
     * Performs one bulk read of up to 256 bytes. It returns null when not connected, on timeout or
     * when nothing arrives, and throws on any other libusb error.
     */
    private byte[] recv(Printer printer) throws PrinterException {
        if (printerDeviceHandle == null) {
            logger.error("Printer device is not connected");
            return null;
        }

        ByteBuffer buf = ByteBuffer.allocateDirect(256);
        transferred.clear();

        PrinterSettings printerSettings = printer.getPrinterSettings();
        // The 100 ms default keeps the flush loops in the status decoders short once the input is
        // drained.
        int readTimeout = printerSettings != null && printerSettings.usbPrinterReadTimeoutMs != null ? printerSettings.usbPrinterReadTimeoutMs : 100;
        logger.debug("Reading data from printer: readTimeout={}", readTimeout);

        int result = LibUsb.bulkTransfer(printerDeviceHandle, printerEpIn, buf, transferred, readTimeout);
        if (result == LibUsb.ERROR_TIMEOUT) {
            return null;
        } else if (result != LibUsb.SUCCESS) {
            logger.error("Error reading from printer usb device (result: {})", result);
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Error reading from printer usb device");
        }

        // Relative get reads slot 0 because clear() reset the position before the transfer.
        int len = transferred.get();
        if (len <= 0) {
            return null;
        }

        byte[] data = new byte[len];
        // Nothing on the Java side moved buf's position, so this copies bytes 0 to len-1.
        buf.get(data);
        return data;
    }

    /**
     * Lists the names of printer-class devices that can be opened, in enumeration order and in the
     * format open matches. Devices that fail any step are skipped, and errors yield a partial or
     * empty list instead of an exception.
     */
    public List<String> getAvailablePrinters() {
        List<String> printers = new LinkedList<>();
        try {
            DeviceList devices = new DeviceList();
            int result = LibUsb.getDeviceList(libUsbContext, devices);
            if (result < 0) {
                logger.error("getDeviceList failed (result: {})", result);
                return printers;
            }
            try {
                for (Device device : devices) {
                    DeviceDescriptor deviceDescriptor = new DeviceDescriptor();
                    result = LibUsb.getDeviceDescriptor(device, deviceDescriptor);
                    if (result != LibUsb.SUCCESS) {
                        logger.warn("Unable to get device descriptor for device {} (result: {})", device.getPointer(), result);
                        continue;
                    }

                    if (!isUsbPrinter(device, deviceDescriptor)) {
                        continue;
                    }

                    // open device
                    DeviceHandle deviceHandle = new DeviceHandle();
                    result = LibUsb.open(device, deviceHandle);
                    if (result != LibUsb.SUCCESS) {
                        logger.warn("Unable to open device handle (result: {})", result);
                        continue;
                    }

                    String printerName = getUsbPrinterName(deviceHandle, deviceDescriptor);
                    LibUsb.close(deviceHandle);

                    printers.add(printerName);
                    logger.debug("Usb printer: {}", printerName);
                }
            } finally {
                LibUsb.freeDeviceList(devices, true);
            }
        } catch (Exception e) {
            logger.warn("Exception", e);
        }

        return printers;
    }

    /**
     * Builds the prefix, then the manufacturer and product strings when they are not null, then
     * VID:PID as four-digit uppercase hex; with no strings and IDs 0x1A2B and 0x0003 the result is
     * "USB: 1A2B:0003". The handle must be open because the strings are read through it.
     */
    private String getUsbPrinterName(DeviceHandle deviceHandle, DeviceDescriptor deviceDescriptor) {
        StringBuilder sb = new StringBuilder();
        String manufacturer = LibUsb.getStringDescriptor(deviceHandle, deviceDescriptor.iManufacturer());
        String product = LibUsb.getStringDescriptor(deviceHandle, deviceDescriptor.iProduct());
        sb.append(PrinterUsb.PREFIX);
        if (manufacturer != null) {
            sb.append(manufacturer).append(' ');
        }
        if (product != null) {
            sb.append(product).append(' ');
        }
        sb.append(String.format("%04X:%04X", deviceDescriptor.idVendor(), deviceDescriptor.idProduct()));
        return sb.toString();
    }

    /**
     * Returns true if any alternate setting of any interface in the active configuration has the
     * printer class; deviceDescriptor is used only for the log message. The finally frees the
     * descriptor even on the early return.
     */
    public static boolean isUsbPrinter(Device device, DeviceDescriptor deviceDescriptor) {
        ConfigDescriptor configDescriptor = new ConfigDescriptor();
        int result = LibUsb.getActiveConfigDescriptor(device, configDescriptor);
        if (result != LibUsb.SUCCESS) {
            logger.warn(String.format("Unable to get config descriptor for device %04X:%04X (result: %d)",
                    deviceDescriptor.idVendor(), deviceDescriptor.idProduct(), result));
            return false;
        }

        try {
            for (Interface iface : configDescriptor.iface()) {
                for (InterfaceDescriptor ifaceDescriptor : iface.altsetting()) {
                    if (ifaceDescriptor.bInterfaceClass() == LibUsb.CLASS_PRINTER) {
                        return true;
                    }
                }
            }
        } finally {
            LibUsb.freeConfigDescriptor(configDescriptor);
        }

        return false;
    }

    /**
     * Returns an empty set without connecting when status checking is disabled. Otherwise it
     * connects, throwing on failure, and picks a decoder from the connected device: one vendor ID
     * first, then one vendor and product pair, then a generic single-byte check.
     */
    public Set<Printer.Event> getEvents(Printer printer) throws PrinterException {
        if (!printer.getPrinterSettings().isEscPosPrinterCheckStatusEnabled()) {
            return new HashSet<>();
        }

        if (!open(printer)) {
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, "Unable to connect to printer");
        }

        if (this.isCustomEngineering()) {
            return getEventsCustomEngineering(printer);
        } else if (this.isEP802TM()) {
            return getEventsEP802TM(printer);
        } else {
            return getEventsGeneric(printer);
        }
    }

    /**
     * Drains stale input first so the single recv after the request reads this request's reply; a
     * null reply gives an empty set. A valid reply has at least six bytes and two fixed leading
     * bytes, and bytes 2 to 5 carry bit flags.
     */
    private Set<Printer.Event> getEventsCustomEngineering(Printer printer) throws PrinterException {
        Set<Printer.Event> events = new HashSet<>();

        while (recv(printer) != null) {
            logger.debug("Flushing buffer");
        }

        send(printer, new byte[]{0x10, 0x04, 0x14});
        byte[] data = recv(printer);
        logger.debug("Status: {}", Utils.byteArrayToHexString(data));

        if (data == null) {
            return events;
        }

        // For example, byte 2 of 0x21 sets bits 0 and 5, which gives OutOfPaper and
        // TicketPresentInOutput.
        if (data.length >= 6 && data[0] == 0x10 && data[1] == 0x0f) {
            if ((data[2] & (1 << 0)) != 0) {
                events.add(Printer.Event.OutOfPaper);
            }

            if ((data[2] & (1 << 2)) != 0) {
                events.add(Printer.Event.NearPaperEnd);
            }

            if ((data[2] & (1 << 5)) != 0) {
                events.add(Printer.Event.TicketPresentInOutput);
            }

            if ((data[3] & ((1 << 0) | (1 << 1))) != 0) {
                events.add(Printer.Event.CoverOpen);
            }

            if ((data[4] & (1 << 0)) != 0) {
                events.add(Printer.Event.Overheat);
            }

            if ((data[4] & (1 << 3)) != 0) {
                events.add(Printer.Event.LowPower);
            }


            if ((data[4] & (1 << 6)) != 0) {
                events.add(Printer.Event.PaperJam);
            }

            if ((data[4] & ((1 << 1) | (1 << 5))) != 0) {
                // The message holds the signed byte value, so 0x22 appears as 34 and 0xC2 as -62.
                events.add(Printer.Event.OtherError.setErrorMessage("Error 4/" + data[4]));
            }

            if ((data[5] & ((1 << 0) | (1 << 2))) != 0) {
                events.add(Printer.Event.OtherError.setErrorMessage("Error 5/" + data[5]));
            }
        } else {
            logger.warn("Invalid printer status response: {}", Utils.byteArrayToHexString(data));
        }

        return events;
    }

    /**
     * Sends one request whose reply is expected to be exactly five bytes; any other length gives
     * an empty set.
     */
    private Set<Printer.Event> getEventsEP802TM(Printer printer) throws PrinterException {
        Set<Printer.Event> events = new HashSet<>();

        while (recv(printer) != null) {
            logger.debug("Flushing buffer");
        }

        send(printer, new byte[]{0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04, 0x10, 0x04, 0x05});
        byte[] data = recv(printer);
        logger.debug("Status: {}", Utils.byteArrayToHexString(data));

        if (data == null) {
            return events;
        }

        if (data.length != 5) {
            logger.warn("Invalid printer status response (short answer): {}", Utils.byteArrayToHexString(data));
            return events;
        }

        // Bits expected to be set in each byte are checked only to log a warning, and decoding
        // goes on regardless.
        if (((data[0] & 0x16) != 0x16) ||
                ((data[1] & 0x12) != 0x12) ||
                ((data[2] & 0x12) != 0x12) ||
                ((data[3] & 0x12) != 0x12) ||
                ((data[4] & 0x10) != 0x10)) {
            logger.warn("Invalid printer status response (bit error): {}", Utils.byteArrayToHexString(data));
        }

        if ((data[0] & (1 << 3)) != 0) {
            events.add(Printer.Event.Offline);
        }

        if ((data[0] & (1 << 5)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 0/" + data[0]));
        }

        if ((data[1] & (1 << 2)) != 0) {
            events.add(Printer.Event.CoverOpen);
        }

        if ((data[1] & (1 << 6)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 1/" + data[1]));
        }

        if ((data[2] & (1 << 2)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 2/" + data[2]));
        }

        if ((data[2] & (1 << 3)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 2/" + data[2]));
        }

        if ((data[2] & (1 << 5)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 2/" + data[2]));
        }

        if ((data[2] & (1 << 6)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 2/" + data[2]));
        }

        if ((data[3] & ((1 << 2) | (1 << 3))) != 0) {
            events.add(Printer.Event.NearPaperEnd);
        }

        // data[3] of 0x60 sets bits 5 and 6 and reports OutOfPaper; 0x0C sets bits 2 and 3 and
        // reports NearPaperEnd.
        if ((data[3] & ((1 << 5) | (1 << 6))) != 0) {
            events.add(Printer.Event.OutOfPaper);
        }

        if ((data[4] & (1 << 0)) != 0) {
            events.add(Printer.Event.PaperJam);
        }

        if ((data[4] & (1 << 0)) != 0) {
            events.add(Printer.Event.PaperJam);
        }

        if ((data[4] & (1 << 1)) != 0) {
            events.add(Printer.Event.OtherError.setErrorMessage("Error 4/" + data[4]));
        }

        if ((data[4] & (1 << 2)) != 0) {
            events.add(Printer.Event.TicketPresentInOutput);
        }

        return events;
    }

    /**
     * Accepts only a one-byte reply and compares the whole byte rather than single bits, so only
     * 0x1e and 0x72 produce events; any other value, such as 0x12, gives an empty set.
     */
    private Set<Printer.Event> getEventsGeneric(Printer printer) throws PrinterException {
        Set<Printer.Event> events = new HashSet<>();

        while (recv(printer) != null) {
            logger.debug("Flushing buffer");
        }

        send(printer, new byte[]{0x10, 0x04, 0x04});
        byte[] data = recv(printer);
        logger.debug("Status: {}", Utils.byteArrayToHexString(data));

        if (data == null) {
            return events;
        }

        if (data.length != 1) {
            logger.warn("Invalid printer status response length: {}", Utils.byteArrayToHexString(data));
            return events;
        }

        if (data[0] == 0x1e) {
            events.add(Printer.Event.NearPaperEnd);
        }

        if (data[0] == 0x72) {
            events.add(Printer.Event.OutOfPaper);
        }

        return events;
    }

    /**
     * Matches by vendor ID alone and reads printerDeviceDescriptor, which getEvents ensures is set
     * by calling open first.
     */
    private boolean isCustomEngineering() {
        return printerDeviceDescriptor.idVendor() == 0x0DD4;
    }

    /**
     * Both the vendor ID and the product ID must match.
     */
    private boolean isEP802TM() {
        return printerDeviceDescriptor.idVendor() == 0x0519 &&
                printerDeviceDescriptor.idProduct() == 0x2013;
    }

}
