/*
 * Reads a status code and a message from JSON, ignoring any other properties.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMessageResponse {
    public int status;
    public String message;
}
