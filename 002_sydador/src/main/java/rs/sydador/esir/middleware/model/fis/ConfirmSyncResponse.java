/*
 * Status, message and timestamp of a sync confirmation; status reads as 0 if the JSON omits it.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfirmSyncResponse {
    public int status;
    public String message;
    public String timestamp;
}
