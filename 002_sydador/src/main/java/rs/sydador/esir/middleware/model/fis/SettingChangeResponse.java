/*
 * Reply to a setting change: status, message and timestamp, with unknown properties ignored.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingChangeResponse {

    public int status;
    public String message;
    public String timestamp;

}
