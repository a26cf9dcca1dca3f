/*
 * Reads a status, a message and a nested data object holding payment_type; both levels ignore
 * unknown JSON properties.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceSettingsResponse {

    public int status;
    public String message;
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public String payment_type;
    }
}
