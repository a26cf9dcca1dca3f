/*
 * Wraps the DeviceHandler chosen by DeviceFactory and passes each query straight through to it,
 * adding only start and stop logging.
 */
package rs.sydador.esir.middleware.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.device.DeviceFactory;
import rs.sydador.esir.middleware.device.DeviceHandler;
import rs.sydador.esir.middleware.system.Context;

public class DeviceService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    final private DeviceHandler deviceHandler;

    /**
     * The handler is picked once here and kept for the lifetime of the service, so later context
     * changes do not replace it.
     */
    public DeviceService(Context context) {
        deviceHandler = DeviceFactory.getInstance(context);
    }

    public DeviceService start() {
        // start already queries the handler for its serial number and info, so those calls run at
        // startup.
        logger.info("Device: {} ({})", getSerialNumber(), getInfo());
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    public String getSerialNumber() {
        return deviceHandler.getSerialId();
    }

    public String getPosId() { return deviceHandler.getPosId(); }

    public boolean hasCamera() {
        return deviceHandler.hasCamera();
    }

    public boolean hasCustomerDisplay() { return deviceHandler.hasCustomerDisplay(); }

    public String getInfo() { return deviceHandler.getInfo(); }

    public Integer getBatteryLevel() { return deviceHandler.getBatteryLevel(); }

    public DeviceHandler getDeviceHandler() { return deviceHandler; }

}
