/*
 * Settings reply whose nested Data uses snake_case field names that match the JSON keys directly.
 * Its boxed Integer and Boolean fields let each setting stay null when absent, and both levels
 * ignore unknown properties.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceSettingsResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public String payment_type;
        public String efaktura_env;
        public Integer security_element;
        public Boolean receipts_sync;
        public String log_level;
    }

    public int status;
    public String message;
    public Data data;

}
