/*
 * Result of an alarm creation call, holding a numeric status and a message, with unknown fields
 * ignored.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateAlarmResponse {

    public int status;
    public String message;

}
