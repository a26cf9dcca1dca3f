/*
 * Reads a status, error, message and timestamp, plus data holding a jwt, a device Profile and
 * licences. Only the top level ignores unknown properties; Data and Profile carry no such
 * annotation.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceTokenResponse {
	public int status;
	public String error;
	public String message;
	public String timestamp;
	public Data data;

	public static class Data {
		public String jwt;
		public Profile profile;
		public List<Licence> licences;
	}

	public static class Profile {
		public String baseUrl;
		public String companyName;
		public String deviceName;
		public String deviceModel;
	}
}
