/*
 * Wraps any value under data, so its JSON shape follows the runtime object.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingChangeRequest {

    public Object data;

}
