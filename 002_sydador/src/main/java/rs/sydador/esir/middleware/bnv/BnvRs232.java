/*
 * Serial-port BnvComm built on jSerialComm, which registers itself with BnvFactory at high
 * priority when the class is initialized. The port is opened lazily: sendBytes and recvByte both
 * call open first. open reads the device name and line settings from the shared ConfigService each
 * time. It reopens only when the configured name differs from the one already open, so changing
 * the setting takes effect on the next transfer.
 */
package rs.sydador.esir.middleware.bnv;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;

public class BnvRs232 implements BnvComm {
    private static final Logger logger = LoggerFactory.getLogger(BnvRs232.class);

    /**
     * Both are milliseconds and are passed to setComPortTimeouts during open.
     */
    private static final int READ_TIMEOUT = 1500;
    private static final int WRITE_TIMEOUT = 1500;

    private static final int DEFAULT_BAUD_RATE = 9600;
    private static final int DEFAULT_DATA_BITS = 8;
    private static final int DEFAULT_STOP_BITS = SerialPort.TWO_STOP_BITS;
    private static final int DEFAULT_PARITY = SerialPort.NO_PARITY;
    private static final int DEFAULT_HARDWARE_FLOW_CONTROL = SerialPort.FLOW_CONTROL_DISABLED;

    private final ConfigService configService;
    private SerialPort serialPort = null;
    private String bnvDeviceName;

    /**
     * One-byte scratch buffer that sendBytes reuses for every write.
     */
    private final byte[] buf = new byte[1];

    static {
        BnvFactory.register(BnvRs232.class, BnvFactory.PRIORITY_HIGH);
    }

    public BnvRs232(Context context) {
        configService = context.configService;
    }

    @Override
    public List<String> getAvailableDevices() {
        List<String> devices = new LinkedList<>();

        // Lists descriptive names, the same form open matches against, so a value taken from this
        // list can be stored as bnvDeviceName.
        for (SerialPort serialPort : SerialPort.getCommPorts()) {
            devices.add(getSerialPortName(serialPort));
        }

        return devices;
    }

    @Override
    public void sendBytes(byte[] bytes) throws IOException {
        // Writes one byte per call and needs each call to report exactly 1. On a failure the bytes
        // before it have already been sent.
        open();

        for (byte b : bytes) {
            buf[0] = b;
            int result = serialPort.writeBytes(buf, 1);
            if (result != 1) {
                throw new IOException("Error writing data (result " + result + ")");
            }
        }
    }

    @Override
    public byte recvByte() throws IOException {
        // If no device name is configured, open() throws an IOException.
        open();

        byte[] buf = new byte[1];
        int res = serialPort.readBytes(buf, 1);
        if (res != 1) {
            throw new IOException("Timeout (result " + res + ")");
        }

        return buf[0];
    }

    @Override
    public void close() {
        // Also clears bnvDeviceName so the next open scans the ports again and does not treat the
        // old port as still open.
        if (serialPort != null) {
            logger.debug("Closing Bnv device");
            serialPort.closePort();
        }

        this.serialPort = null;
        this.bnvDeviceName = null;
    }

    private void open() throws IOException {
        if (configService.settings.bnvDeviceName == null) {
            throw new IOException("No Bnv device configured");
        }

        // Fast path: the port stays open while the configured name matches the name recorded after
        // the last fully successful open.
        if (bnvDeviceName != null && bnvDeviceName.equals(configService.settings.bnvDeviceName)) {
            return;
        }

        if (serialPort != null) {
            close();
        }

        SerialPort[] serialPorts = SerialPort.getCommPorts();
        // With no break, if several ports share a descriptive name, the last one listed is used.
        for (SerialPort sp : serialPorts) {
            if (configService.settings.bnvDeviceName.equals(getSerialPortName(sp))) {
                serialPort = sp;
            }
        }

        if (serialPort == null) {
            throw new IOException(String.format("Unable to find serial device: %s",
                    configService.settings.bnvDeviceName));
        }

        // Each line setting that is unset (null) in the config falls back to the default above,
        // e.g. no baud rate gives 9600.
        int baudRate = configService.settings.bnvDeviceRs232BaudRate != null
                ? configService.settings.bnvDeviceRs232BaudRate
                : DEFAULT_BAUD_RATE;
        int dataBits = configService.settings.bnvDeviceRs232DataBits != null
                ? configService.settings.bnvDeviceRs232DataBits
                : DEFAULT_DATA_BITS;
        int stopBits = configService.settings.bnvDeviceRs232StopBits != null
                ? configService.settings.bnvDeviceRs232StopBits
                : DEFAULT_STOP_BITS;
        int parity = configService.settings.bnvDeviceRs232Parity != null
                ? configService.settings.bnvDeviceRs232Parity
                : DEFAULT_PARITY;
        int hardwareFlowControl = configService.settings.bnvDeviceRs232HardwareFlowControl != null
                ? configService.settings.bnvDeviceRs232HardwareFlowControl
                : DEFAULT_HARDWARE_FLOW_CONTROL;

        logger.info("Opening BNV device {}, path {}, baud={}, data={}, stop={}, parity={}, flow={}",
                configService.settings.bnvDeviceName,
                serialPort.getSystemPortPath(),
                baudRate, dataBits, stopBits, parity, hardwareFlowControl);

        if (!serialPort.openPort()) {
            // The error code is read before close(), which drops the port reference; close() also
            // resets state so the next call starts a fresh open.
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new IOException(String.format("Unable to open serial port (error %d)", errorCode));
        }

        if (!serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, READ_TIMEOUT, WRITE_TIMEOUT)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new IOException(String.format("Error setComPortTimeouts (error %d)", errorCode));
        }

        if (!serialPort.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new IOException(String.format("Error setComPortParameters (error %d)", errorCode));
        }

        if (!serialPort.setFlowControl(hardwareFlowControl)) {
            int errorCode = serialPort.getLastErrorCode();
            close();
            throw new IOException(String.format("Error setFlowControl (error %d)", errorCode));
        }

        // Recorded only after every setup step succeeds, so a partly configured port is never
        // mistaken for an open one.
        bnvDeviceName = configService.settings.bnvDeviceName;
    }

    private String getSerialPortName(SerialPort serialPort) {
        return serialPort.getDescriptivePortName();
    }
}
