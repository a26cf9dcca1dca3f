/*
 * Drives a customer display over a serial port using jSerialComm. Devices are offered, and bytes
 * written, only when fisService reports the extra feature. The port is opened lazily on each write
 * by matching the configured device name against the current ports. It stays open while that name
 * is unchanged and is reopened when the name changes. Settings that are not configured fall back
 * to 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control.
 */
package rs.sydador.esir.middleware.display;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.FisService;
import rs.sydador.esir.middleware.system.Context;

public class DisplayRs232 extends DisplayRs232Base {
    private static final Logger logger = LoggerFactory.getLogger(DisplayRs232.class);

    /**
     * Read and write timeouts in milliseconds passed to setComPortTimeouts.
     */
    private final static int READ_TIMEOUT = 500;
    private final static int WRITE_TIMEOUT = 500;

    private final static int DEFAULT_BAUD_RATE = 9600;
    private final static int DEFAULT_DATA_BITS = 8;
    private final static int DEFAULT_STOP_BITS = 1;
    private final static int DEFAULT_PARITY = SerialPort.NO_PARITY;
    private final static int DEFAULT_HARDWARE_FLOW_CONTROL = SerialPort.FLOW_CONTROL_DISABLED;

    private final ConfigService configService;
    private final FisService fisService;
    private SerialPort serialPort;
    /**
     * The configured name the current port was opened for; it is set only after a fully successful
     * open, so a failed open is retried on the next write.
     */
    private String displayDeviceName;

    static {
        DisplayFactory.register(DisplayRs232.class);
    }

    public DisplayRs232(Context context) {
        super(context);
        this.configService = context.configService;
        this.fisService = context.fisService;
    }

    @Override
    public List<DisplayDevice> getAvailableDevices() {
        List<DisplayDevice> devices = new LinkedList<>();
        // Without the extra feature no serial devices are offered, even if ports exist.
        if (!fisService.hasFeatureExtra()) {
            return devices;
        }
        // Every serial port present becomes a device with a single ESC/POS protocol entry.
        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            final DisplayProtocol displayProtocol = new DisplayProtocol();
            displayProtocol.name = "EPSON (Esc/Pos)";
            displayProtocol.requiresSettingTextSize = true;
            displayProtocol.availableCodePages = getAvailableCodePages();
            final DisplayDevice displayDevice = new DisplayDevice();
            displayDevice.handler = DisplayRs232.class.getName();
            displayDevice.name = getDeviceName(serialPort);
            displayDevice.protocols = Collections.singletonList(displayProtocol);
            displayDevice.connectionType = DisplayDevice.ConnectionType.Rs232;
            devices.add(displayDevice);
        }
        return devices;
    }

    private void open() throws DisplayException {
        // No configured device name means nothing to open, and writeToPort then drops the data
        // silently.
        if (configService.settings.displayDeviceName == null) {
            return;
        }
        // Already open on the configured name, so the open port is reused.
        if (displayDeviceName != null && displayDeviceName.equals(configService.settings.displayDeviceName)) {
            return;
        }
        if (serialPort != null) {
            close();
        }
        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            // When several ports share the same name, the loop keeps the last match.
            if (configService.settings.displayDeviceName.equals(getDeviceName(serialPort))) {
                this.serialPort = serialPort;
            }
        }
        if (this.serialPort == null) {
            throw new DisplayException(String.format("Unable to find serial device: %s",
                    configService.settings.displayDeviceName));
        }
        final int baudRate = configService.settings.displayDeviceRs232BaudRate != null
                ? configService.settings.displayDeviceRs232BaudRate : DEFAULT_BAUD_RATE;
        final int dataBits = configService.settings.displayDeviceRs232DataBits != null
                ? configService.settings.displayDeviceRs232DataBits : DEFAULT_DATA_BITS;
        final int stopBits = configService.settings.displayDeviceRs232StopBits != null
                ? configService.settings.displayDeviceRs232StopBits : DEFAULT_STOP_BITS;
        final int parity = configService.settings.displayDeviceRs232Parity != null
                ? configService.settings.displayDeviceRs232Parity : DEFAULT_PARITY;
        final int hardwareFlowControl = configService.settings.displayDeviceRs232HardwareFlowControl != null
                ? configService.settings.displayDeviceRs232HardwareFlowControl : DEFAULT_HARDWARE_FLOW_CONTROL;
        logger.info("Opening display device {}, path {}, baud={}, data={}, stop={}, parity={}, flow={}",
                configService.settings.displayDeviceName,
                serialPort.getSystemPortPath(),
                baudRate, dataBits, stopBits, parity, hardwareFlowControl);
        if (!serialPort.openPort()) {
            // The error code is read before close, because close sets serialPort to null.
            final int errorCode = serialPort.getLastErrorCode();
            close();
            throw new DisplayException(String.format("Unable to open serial port (error %d)",
                    errorCode));
        }
        if (!serialPort.setComPortTimeouts(
                16,
                READ_TIMEOUT, WRITE_TIMEOUT)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new DisplayException(String.format("Error setComPortTimeouts (error %d)",
                    errorCode));
        }
        if (!serialPort.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new DisplayException(String.format("Error setComPortParameters (error %s)",
                    errorCode));
        }
        if (!serialPort.setFlowControl(hardwareFlowControl)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new DisplayException(String.format("Error setFlowControl (error %d)",
                    errorCode));
        }

        this.displayDeviceName = configService.settings.displayDeviceName;
    }

    @Override
    public void close() {
        if (serialPort != null) {
            serialPort.closePort();
        }
        serialPort = null;
        displayDeviceName = null;
    }

    @Override
    protected void write(byte[] data) throws DisplayException {
        // Without the extra feature data is discarded without error, matching getAvailableDevices
        // listing nothing.
        if (!fisService.hasFeatureExtra()) {
            return;
        }
        writeToPort(data);
    }

    /**
     * open() first makes sure the port matches the current settings, so a changed device name
     * takes effect on the next write.
     */
    private void writeToPort(byte[] data) throws DisplayException {
        open();
        if (serialPort == null) {
            return;
        }
        int len = serialPort.writeBytes(data, data.length);
        // A short or failed write throws; for example, 10 bytes with 7 sent reports "expected 10,
        // sent 7".
        if (len != data.length) {
            throw new DisplayException(String.format("Error writing data, expected %d, sent %d bytes, error %d",
                    data.length, len, serialPort.getLastErrorCode()));
        }
    }

    private String getDeviceName(SerialPort serialPort) {
        // The device name shown in the list and stored in settings, for example "USB Serial
        // (COM3)"; open() matches on this exact string.
        return String.format("%s (%s)", serialPort.getDescriptivePortName(), serialPort.getSystemPortName());
    }
}
