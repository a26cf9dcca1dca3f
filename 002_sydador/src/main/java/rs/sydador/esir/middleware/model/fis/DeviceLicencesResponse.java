/*
 * Status envelope whose data is a list of Licence entries; the list stays null when the JSON omits
 * it.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceLicencesResponse {
    public int status;
    public String error;
    public String message;
    public String timestamp;
    public List<Licence> data;
}
