/*
 * Request body for creating an alarm, filled once through its only constructor with level,
 * Alert.Type and value; unknown properties are ignored when read.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import rs.sydador.esir.middleware.model.system.Alert;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateAlarmRequest {

    public String level;
    public Alert.Type type;
    public String value;

    public CreateAlarmRequest(String level, Alert.Type type, String value) {
        this.level = level;
        this.type = type;
        this.value = value;
    }

}
