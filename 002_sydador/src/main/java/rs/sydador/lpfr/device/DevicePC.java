/*
 * Desktop device handler that registers itself with DeviceFactory at low priority when the class
 * loads, so any handler with a smaller priority number is preferred. The serial number is cached
 * in a Device object, loaded lazily from the storage service and written back when changed.
 * Battery level and IP address return null, and the subscription list is empty.
 */
package rs.sydador.lpfr.device;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Device;
import rs.sydador.lpfr.model.system.MobileSubscriptionInfo;
import rs.sydador.lpfr.service.StorageService;
import rs.sydador.lpfr.system.Context;

public class DevicePC extends DeviceHandler {
    private static final Logger logger = LoggerFactory.getLogger(DevicePC.class);

    private final Context context;
    private final StorageService storageService;
    private Device device;

    static {
        // Runs only when the class is loaded, so DevicePC must be loaded before
        // DeviceFactory.getInstance or it is not a candidate.
        DeviceFactory.register(DevicePC.class, DeviceFactory.PRIORITY_LOW);
    }

    public DevicePC(Context context) {
        super(context);

        this.context = context;
        this.storageService = context.storageService;
        this.device = new Device();
    }

    @Override
    public String getSerialNumber() {
        if (this.device.serialNumber != null)
            return this.device.serialNumber;

        // On a cache miss the stored device record replaces the in-memory one; its serial number
        // may still be null.
        this.device = this.storageService.retrieve("device", null, "device", Device.class, this.device);

        return this.device.serialNumber;
    }

    @Override
    public String getSerialNumberDisplay() {
        // Reads only the cached value, so this returns null until getSerialNumber or
        // setSerialNumber has filled it.
        if (this.device.serialNumber == null) return null;

        StringBuilder sb = new StringBuilder();
        // Splits the serial into dash-separated groups of four, so a 32-character serial gives
        // eight groups, "ABCDEFGH…" becoming "ABCD-EFGH-…"; a shorter final group is kept when the
        // length isn't a multiple of four.
        for(int i = 0; i < device.serialNumber.length(); i += 4) {
            if (i > 0) sb.append('-');
            sb.append(device.serialNumber, i, Math.min(i + 4, device.serialNumber.length()));
        }
        return sb.toString();
    }

    @Override
    public void setSerialNumber(String serialNumber) throws Exception {
        logger.info("Saving device serial number: " + serialNumber);

        // Only the length is checked; a null argument fails with a NullPointerException here.
        if (serialNumber.length() != 32)
            throw new Exception("Invalid serial number format (expected 32 characters length)");

        this.device.serialNumber = serialNumber;

        // Key generation comes after the serial is replaced in memory and before it is persisted;
        // if this call throws, nothing is saved although the cached serial has already changed.
        this.context.fisService.generateSecretKey();

        this.storageService.persist("device", null, "device", this.device);
    }

    @Override
    public boolean canChangeSerialNumber() {
        return true;
    }

    @Override
    public boolean canChangeExternalStoragePath() {
        return true;
    }

    @Override
    public String getIpAddress() {
        return null;
    }

    @Override
    public String getInfo() {
        return String.format("%s %s %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
    }

    @Override
    public Integer getBatteryLevel() {
        return null;
    }

    @Override
    public List<MobileSubscriptionInfo> getMobileSubscriptionsInfo() {
        return new LinkedList<>();
    }
}
