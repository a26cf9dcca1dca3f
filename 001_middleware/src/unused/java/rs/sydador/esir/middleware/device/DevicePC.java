package rs.sydador.esir.middleware.device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.StatusResponse;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.system.Context;

/**
 * Desktop device handler. It registers itself with DeviceFactory at priority 1 when the class is
 * loaded.
 */
public class DevicePC extends DeviceHandler {
	private static final Logger logger = LoggerFactory.getLogger(DevicePC.class);

	static {
		DeviceFactory.register(DevicePC.class, 1);
	}

	private final Context context;
	/**
	 * Cached after the first successful lookup. It stays null while the status call fails, so each
	 * call tries again.
	 */
	private String serialNumber = null;

	public DevicePC(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public String getSerialId() {
		if (serialNumber != null) {
			return serialNumber;
		}
		try {
			// try to get device serial number
			RestClient.Response<StatusResponse> response = RestClient.call(
					context,
					context.configService.settings.lpfrUrl + "/status",
					"GET",
					null,
					null,
					StatusResponse.class);
			// test if Sydador lpfr
			if ("Sydador".equals(response.data.make)) {
				// A Sydador serial must have exactly three dash-separated parts, and only the third
				// is kept. For example, "A-B-1234" gives "1234".
				final String[] parts = response.data.deviceSerialNumber.split("-");
				if (parts.length != 3) {
					throw new Exception("Invalid sydador serial number: " + response.data.deviceSerialNumber);
				}
				serialNumber = parts[2];
			} else {
				// non Sydador device, use serial number from status response
				serialNumber = response.data.deviceSerialNumber;
			}
			logger.info("Serial number: {}", serialNumber);
		} catch (Exception ex) {
			// Any failure, including a malformed Sydador serial or a missing response body, is only
			// logged, and the method returns null.
			logger.warn("Exception: {}", ex.toString());
		}

		return serialNumber;
	}

	@Override
	public String getPosId() {
		return "549/1.1";
	}

	@Override
	public boolean hasCustomerDisplay() {
		return false;
	}

	@Override
	public String getInfo() {
		return String.format("%s %s %s",
				System.getProperty("os.name"),
				System.getProperty("os.version"),
				System.getProperty("os.arch"));
	}

	@Override
	public Integer getBatteryLevel() {
		return null;
	}


}
