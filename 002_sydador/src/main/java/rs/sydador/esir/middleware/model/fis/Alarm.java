/*
 * Holds one alarm record bound from JSON, typed by Alert.Type, with unknown incoming properties
 * ignored instead of failing the parse.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import rs.sydador.esir.middleware.model.system.Alert;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Alarm {

    public Alert.Type type;
    public String level;
    public String value;
    public String alarmDate;

}
