/*
 * Wraps a DeviceHandler that DeviceFactory returns for the context when the service is built, and
 * passes each device query (serial number, POS id, customer display, info, battery level) straight
 * through to it. The service keeps no other state. Start reads the serial number once and then
 * logs the device info, and stop only logs.
 */
package rs.sydador.esir.middleware.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.device.DeviceFactory;
import rs.sydador.esir.middleware.device.DeviceHandler;
import rs.sydador.esir.middleware.system.Context;

public class DeviceService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    private final DeviceHandler deviceHandler;

    public DeviceService(Context context) {
        this.deviceHandler = DeviceFactory.getInstance(context);
    }

    public DeviceService start() {
        getSerialNumber();

        logger.info("Device: {}", getInfo());
        logger.info("Service started");

        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    public String getSerialNumber() {
        return deviceHandler.getSerialId();
    }

    public String getPosId() {
        return deviceHandler.getPosId();
    }

    public boolean hasCustomerDisplay() {
        return deviceHandler.hasCustomerDisplay();
    }

    public String getInfo() {
        return deviceHandler.getInfo();
    }

    public Integer getBatteryLevel() {
        return deviceHandler.getBatteryLevel();
    }
}
