/*
 * Serial-port Scale built on jSerialComm that opens its port lazily: every write, read and flush
 * calls open first. open reuses the current port while the configured device name is unchanged.
 * Otherwise it closes the port, finds the one whose descriptive name equals the setting, opens it
 * and applies timeouts, line parameters and flow control. The cached scaleDeviceName marks a fully
 * configured port, and close clears it along with the port. Loading the class registers it with
 * ScaleFactory at high priority.
 */
package rs.sydador.esir.middleware.scale;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ScaleRs232 extends Scale {

    private static final Logger logger = LoggerFactory.getLogger(ScaleRs232.class);

    /**
     * Milliseconds. With TIMEOUT_READ_BLOCKING a read waits up to READ_TIMEOUT for the requested
     * bytes, so a silent device ends a read after about half a second.
     */
    private static final int READ_TIMEOUT = 500;
    private static final int WRITE_TIMEOUT = 500;

    private static final int DEFAULT_BAUD_RATE = 9600;
    private static final int DEFAULT_DATA_BITS = 8;
    private static final int DEFAULT_STOP_BITS = 1;
    private static final int DEFAULT_PARITY = 0;
    private static final int DEFAULT_HARDWARE_FLOW_CONTROL = 0;

    private final ConfigService configService;

    private SerialPort serialPort;
    /**
     * Device name the open port was configured for; null means no port is ready.
     */
    private String scaleDeviceName;

    static {
        ScaleFactory.register(ScaleRs232.class, ScaleFactory.PRIORITY_HIGH);
    }

    public ScaleRs232(Context context) {
        super(context);

        this.configService = context.configService;
    }

    /**
     * Returns the descriptive names of the ports present now, the same strings that open compares
     * with the scaleDeviceName setting.
     */
    public List<String> getAvailableDevices() {
        List<String> devices = new LinkedList<>();

        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            devices.add(getSerialPortName(serialPort));
        }

        return devices;
    }

    public void write(byte[] data) throws ScaleException {
        logger.debug("Send: {}", Utils.byteArrayToHexString(data));

        open();

        // writeBytes reports how many bytes went out. Any shortfall, including a negative error
        // result, is raised as a ScaleException.
        int len = serialPort.writeBytes(data, data.length);

        if (len != data.length) {
            throw new ScaleException(String.format("Error writing data, expected %d, sent %d bytes, error %d", data.length, len, serialPort.getLastErrorCode()));
        }
    }

    public byte[] read(int bytesToRead) throws ScaleException {
        open();

        byte[] data = new byte[bytesToRead];
        int len = serialPort.readBytes(data, bytesToRead);

        // readBytes can return a negative value on error, and Arrays.copyOf would then throw, so
        // only non-negative counts are logged.
        if (len >= 0) {
            logger.debug("Recv: {}", Utils.byteArrayToHexString(Arrays.copyOf(data, len)));
        }

        // A short read, for example 3 of 14 bytes when the timeout expires, is an error, so
        // callers never receive partial data.
        if (len != bytesToRead) {
            throw new ScaleException(String.format("Error reading data, expected %d, received %d bytes", bytesToRead, len));
        }

        return data;
    }

    public void close() {
        if (serialPort != null) {
            serialPort.closePort();
        }

        // Clearing scaleDeviceName as well forces the next open to search for and configure the
        // port again.
        serialPort = null;
        scaleDeviceName = null;
    }

    public void flush() throws ScaleException {
        logger.debug("Flushing buffers");

        open();

        // Bytes that arrive after the buffer flush are drained one at a time until none are
        // reported available.
        serialPort.flushIOBuffers();

        while (serialPort.bytesAvailable() > 0) {
            serialPort.readBytes(new byte[1], 1);
            logger.debug("Flushed data");
        }
    }

    private void open() throws ScaleException {
        // With no device configured there is nothing to open, so callers get a ScaleException.
        if (configService.settings.scaleDeviceName == null) {
            throw new ScaleException("No scale device configured");
        }

        if ((scaleDeviceName != null) && scaleDeviceName.equals(configService.settings.scaleDeviceName)) {
            return;
        }

        // Closing also sets serialPort to null, and the not-found check after the search depends
        // on that when the setting has changed.
        if (serialPort != null) {
            close();
        }

        SerialPort[] serialPorts = SerialPort.getCommPorts();

        // If several ports share the same descriptive name, the last one listed is kept.
        for (SerialPort sp : serialPorts) {
            if (configService.settings.scaleDeviceName.equals(getSerialPortName(sp))) {
                serialPort = sp;
            }
        }

        if (serialPort == null) {
            throw new ScaleException(String.format("Unable to find serial device: %s", configService.settings.scaleDeviceName));
        }

        // Each line parameter comes from its setting when present, else from the default; for
        // example, a null baud rate gives 9600.
        int baudRate = (configService.settings.scaleDeviceRs232BaudRate != null) ? configService.settings.scaleDeviceRs232BaudRate.intValue() : DEFAULT_BAUD_RATE;
        int dataBits = (configService.settings.scaleDeviceRs232DataBits != null) ? configService.settings.scaleDeviceRs232DataBits.intValue() : DEFAULT_DATA_BITS;
        int stopBits = (configService.settings.scaleDeviceRs232StopBits != null) ? configService.settings.scaleDeviceRs232StopBits.intValue() : DEFAULT_STOP_BITS;
        int parity = (configService.settings.scaleDeviceRs232Parity != null) ? configService.settings.scaleDeviceRs232Parity.intValue() : DEFAULT_PARITY;
        int hardwareFlowControl = (configService.settings.scaleDeviceRs232HardwareFlowControl != null) ? configService.settings.scaleDeviceRs232HardwareFlowControl.intValue() : DEFAULT_HARDWARE_FLOW_CONTROL;

        logger.info("Opening scale device {}, path {}, baud={}, data={}, stop={}, parity={}, flow={}",
                configService.settings.scaleDeviceName,
                serialPort.getSystemPortPath(),
                baudRate, dataBits, stopBits, parity, hardwareFlowControl);

        // Each setup step that fails closes the port before throwing. A half-configured port is
        // never kept, and the next call starts over.
        if (!serialPort.openPort()) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new ScaleException(String.format("Unable to open serial port (error %d)", errorCode));
        }

        if (!serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, READ_TIMEOUT, WRITE_TIMEOUT)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new ScaleException(String.format("Error setComPortTimeouts (error %d)", errorCode));
        }

        if (!serialPort.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new ScaleException(String.format("Error setComPortParameters (error %s)", errorCode));
        }

        if (!serialPort.setFlowControl(hardwareFlowControl)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new ScaleException(String.format("Error setFlowControl (error %d)", errorCode));
        }

        // Recorded only after every step has succeeded, which lets later calls skip the search and
        // setup.
        scaleDeviceName = configService.settings.scaleDeviceName;
    }

    private String getSerialPortName(SerialPort serialPort) {
        return serialPort.getDescriptivePortName();
    }

}
