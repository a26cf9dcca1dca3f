/*
 * Status and message plus a list of Alarm records; data is null when the JSON omits it.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAlarmsResponse {

    public int status;
    public String message;
    public List<Alarm> data;

}
