package rs.sydador.esir.middleware.device;

import rs.sydador.esir.middleware.system.Context;

/**
 * Base for the platform-specific device handler. The constructor takes the middleware context but
 * keeps nothing; subclasses store what they need.
 */
public abstract class DeviceHandler {

	/**
	 * @param context Middleware context
	 */
	public DeviceHandler(Context context) {
	}

	/**
	 * Device serial number
	 */
	public abstract String getSerialId();

	/**
	 * POS Terminal identification
	 */
	public abstract String getPosId();

	/**
	 * Does POS has a customer display.
	 */
	public abstract boolean hasCustomerDisplay();

	/**
	 * System information as string (operating system make, model and version)
	 */
	public abstract String getInfo();

	/**
	 * Battery level 0%-100% charging. If battery powered device is charging return battery level with minus sign, for
	 * example -30 for battery level 30% charging. If device is not powered by battery return null.
	 */
	public abstract Integer getBatteryLevel();
}
