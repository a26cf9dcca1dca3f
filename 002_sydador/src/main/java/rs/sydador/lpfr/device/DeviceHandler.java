/*
 * Abstract contract for device access covering serial number, network address, system info,
 * battery and mobile subscriptions. Subclasses need a public constructor taking a Context, because
 * DeviceFactory creates them through it.
 */
package rs.sydador.lpfr.device;

import java.util.List;

import rs.sydador.lpfr.model.system.MobileSubscriptionInfo;
import rs.sydador.lpfr.system.Context;

public abstract class DeviceHandler {
    public DeviceHandler(Context context) {}

    public abstract String getSerialNumber();
    public abstract String getSerialNumberDisplay();
    public abstract void setSerialNumber(String serialNumber) throws Exception;
    public abstract boolean canChangeSerialNumber();
    public abstract boolean canChangeExternalStoragePath();
    public abstract String getIpAddress();
    public abstract String getInfo();
    public abstract Integer getBatteryLevel();
    public abstract List<MobileSubscriptionInfo> getMobileSubscriptionsInfo();
}
