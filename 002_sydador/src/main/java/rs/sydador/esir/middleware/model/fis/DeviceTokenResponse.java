/*
 * Status envelope whose Data bundles a jwt string, a Profile with base URL and company and device
 * names, a licence list and a separately held active Licence. The nested Profile and Data classes
 * have no ignore-unknown annotation, unlike the outer class.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceTokenResponse {

    public static class Profile {
        public String baseUrl;
        public String companyName;
        public String deviceName;
        public String deviceModel;
    }

    public static class Data {
        public String jwt;
        public Profile profile;
        public List<Licence> licences;
        public Licence activeLicence;
    }

    public int status;
    public String error;
    public String message;
    public String timestamp;
    public Data data;

}
