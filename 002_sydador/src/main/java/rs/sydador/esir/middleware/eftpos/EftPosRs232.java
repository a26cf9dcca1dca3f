/*
 * Implements the EftPos transport over a serial port through jSerialComm. write, read and flush
 * open the port lazily, using the device name and line settings from the configuration, and reopen
 * it when the configured name changes. Reads block until the requested bytes arrive or the timeout
 * passes, and a short read or write raises EftPosException. Loading the class registers it with
 * EftPosFactory at high priority.
 */
package rs.sydador.esir.middleware.eftpos;

import com.fazecast.jSerialComm.SerialPort;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;

public class EftPosRs232 extends EftPos {
    private final static Logger logger = LoggerFactory.getLogger(EftPosRs232.class);

    /**
     * Milliseconds, passed to setComPortTimeouts in open; a read that does not collect all
     * requested bytes within this time comes back short, and read then throws.
     */
    private static final int READ_TIMEOUT = 1500;
    private static final int WRITE_TIMEOUT = 1500;

    private static final int DEFAULT_BAUD_RATE = 9600;
    private static final int DEFAULT_DATA_BITS = 8;
    private static final int DEFAULT_STOP_BITS = 1;
    private static final int DEFAULT_PARITY = SerialPort.NO_PARITY;
    private static final int DEFAULT_HARDWARE_FLOW_CONTROL = SerialPort.FLOW_CONTROL_DISABLED;

    static {
        // Runs when the class is initialized, so the class must be loaded before
        // EftPosFactory.getInstance is called for it to be chosen.
        EftPosFactory.register(EftPosRs232.class, EftPosFactory.PRIORITY_HIGH);
    }

    private final ConfigService configService;

    private SerialPort serialPort;
    /**
     * Name of the device currently open. It is set only after every setup step in open succeeds
     * and is cleared by close, so it marks a usable port.
     */
    private String eftPosDeviceName;

    public EftPosRs232(Context context) {
        super(context);
        this.configService = context.configService;
    }

    @Override
    public List<String> getAvailableDevices() {
        var devices = new LinkedList<String>();

        // Entries are descriptive port names, the same form that open matches against the
        // configured device name.
        for (var serialPort : SerialPort.getCommPorts()) {
            devices.add(getSerialPortName(serialPort));
        }

        return devices;
    }

    @Override
    public void write(byte[] data) throws EftPosException {
        open();

        int len = serialPort.writeBytes(data, data.length);

        // Partial writes are not retried; any count short of the full array is an error.
        if (len != data.length) {
            throw new EftPosException(String.format("Error writing data, expected %d, sent %d bytes, error %d",
                    data.length, len, serialPort.getLastErrorCode()));
        }
    }

    @Override
    public byte[] read(int bytesToRead) throws EftPosException {
        open();

        byte[] data = new byte[bytesToRead];
        int len = serialPort.readBytes(data, bytesToRead);

        // With blocking reads, a count below bytesToRead means the timeout expired, and the
        // partial data is dropped.
        if (len != bytesToRead) {
            throw new EftPosException(String.format("Error reading data, expected %d, received %d bytes",
                    bytesToRead, len));
        }

        return data;
    }

    @Override
    public void close() {
        if (serialPort != null) {
            logger.debug("Closing EftPos device");
            serialPort.closePort();
        }

        // Both fields are cleared even if no port was open, so the next open searches and
        // configures from scratch.
        serialPort = null;
        eftPosDeviceName = null;
    }

    @Override
    public void restart() throws EftPosException {
        // close clears eftPosDeviceName, so open cannot take its early return and reconfigures the
        // port.
        close();
        open();
    }

    @Override
    public void flush() throws EftPosException {
        logger.debug("Flushing buffers");
        open();

        serialPort.flushIOBuffers();

        // Bytes still reported after the flush are read and logged one at a time until none
        // remain.
        while(serialPort.bytesAvailable() > 0) {
            byte[] buf = new byte[1];
            serialPort.readBytes(buf, 1);
            logger.debug("Flushed data: 0x{}", String.format("%02X", buf[0]));
        }
    }

    @Override
    public boolean isDataAvailable() {
        // Uses serialPort directly without calling open, so an earlier read, write or flush must
        // have opened the port.
        return serialPort.bytesAvailable() > 0;
    }

    @Override
    public int bytesAvailable() {
        return serialPort.bytesAvailable();
    }

    private void open() throws EftPosException {
        // Without a configured device nothing is opened and the caller gets an EftPosException.
        if (configService.settings.eftPosDeviceName == null) {
            throw new EftPosException("No EftPos device configured");
        }

        // Already open on the configured device, so nothing is done; a changed name falls through
        // and switches ports.
        if (eftPosDeviceName != null && eftPosDeviceName.equals(configService.settings.eftPosDeviceName)) {
            return;
        }

        if (serialPort != null) {
            close();
        }

        // There is no break: if several ports share the descriptive name, the last one listed is
        // used.
        for (var sp : SerialPort.getCommPorts()) {
            if (configService.settings.eftPosDeviceName.equals(getSerialPortName(sp))) {
                serialPort = sp;
            }
        }

        if (serialPort == null) {
            throw new EftPosException(String.format("Unable to find serial device: %s", configService.settings.eftPosDeviceName));
        }

        // When unset, the line settings fall back to 9600 baud, 8 data bits, 1 stop bit, no parity
        // and no flow control.
        int baudRate = configService.settings.eftPosDeviceRs232BaudRate != null ?
                configService.settings.eftPosDeviceRs232BaudRate : DEFAULT_BAUD_RATE;
        int dataBits = configService.settings.eftPosDeviceRs232DataBits != null?
                configService.settings.eftPosDeviceRs232DataBits : DEFAULT_DATA_BITS;
        int stopBits = configService.settings.eftPosDeviceRs232StopBits != null?
                configService.settings.eftPosDeviceRs232StopBits : DEFAULT_STOP_BITS;
        int parity = configService.settings.eftPosDeviceRs232Parity != null?
                configService.settings.eftPosDeviceRs232Parity : DEFAULT_PARITY;
        int hardwareFlowControl = configService.settings.eftPosDeviceRs232HardwareFlowControl != null ?
                configService.settings.eftPosDeviceRs232HardwareFlowControl : DEFAULT_HARDWARE_FLOW_CONTROL;

        logger.info("Opening EftPos device {}, path {}, baud={}, data={}, stop={}, parity={}, flow={}",
                configService.settings.eftPosDeviceName,
                serialPort.getSystemPortPath(),
                baudRate,
                dataBits,
                stopBits,
                parity,
                hardwareFlowControl);

        // Every failing step closes the port before throwing, leaving serialPort and
        // eftPosDeviceName null so the next call retries the whole sequence.
        if (!serialPort.openPort()) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new EftPosException(String.format("Unable to open serial port (error %d)", errorCode));
        }

        if (!serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING,
                READ_TIMEOUT, WRITE_TIMEOUT)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new EftPosException(String.format("Error setComPortTimeouts (error %d)", errorCode));
        }

        if (!serialPort.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new EftPosException(String.format("Error setComPortParameters (error %d)", errorCode));
        }

        if (!serialPort.setFlowControl(hardwareFlowControl)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new EftPosException(String.format("Error setFlowControl (error %d)", errorCode));
        }

        // Recorded last, so a later open returns early only for a fully configured port.
        eftPosDeviceName = configService.settings.eftPosDeviceName;
    }

    private String getSerialPortName(SerialPort serialPort) {
        return serialPort.getDescriptivePortName();
    }
}
