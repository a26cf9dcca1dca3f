package rs.sydador.lpfr.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.device.DeviceFactory;
import rs.sydador.lpfr.device.DeviceHandler;
import rs.sydador.lpfr.system.Context;

/**
 * Pass-through to the device handler picked by DeviceFactory when the service is built, plus the
 * manufacturer registration code (MRC) derived from the device serial number.
 */
public class DeviceService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    private final ConfigService configService;
    private final DeviceHandler deviceHandler;

    public DeviceService(Context context) {
        configService = context.configService;
        // The handler is picked once, at construction, and kept across start and stop.
        deviceHandler = DeviceFactory.getInstance(context);
    }

    public DeviceService start() {
        // Queries the device handler so its serial number and info appear in the log at every
        // start.
        logger.info("Device: {} ({})", getSerialNumber(), getInfo());
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    /**
     * Manufacturer registration code: make code, software version code and device serial number
     * joined by '-', e.g. "0Y-0001-<serial>". Null while the device has no serial number.
     */
    public String getMrc() {
        String serialNumber = getSerialNumber();
        // An empty serial number counts as missing, so no code ending in "-" is produced.
        if (serialNumber == null || serialNumber.isEmpty()) {
            return null;
        }
        // An unset make code or version code appears in the result as the text "null".
        return configService.getMakeCode() + "-" + configService.getSoftwareVersionCode() + "-" + serialNumber;
    }

    public String getSerialNumber() {
        return deviceHandler.getSerialNumber();
    }

    public String getInfo() {
        return deviceHandler.getInfo();
    }

    /**
     * Battery level in percent, or null where the device has no battery.
     */
    public Integer getBatteryLevel() {
        return deviceHandler.getBatteryLevel();
    }

    public DeviceHandler getDeviceHandler() {
        return deviceHandler;
    }
}
