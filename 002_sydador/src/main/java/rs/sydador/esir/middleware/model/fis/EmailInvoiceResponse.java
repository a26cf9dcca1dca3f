/*
 * Status envelope for an invoice email reply, whose Errors holds a validation map of String keys
 * to String values. The errors field is null when the JSON omits it.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailInvoiceResponse {

    public static class Errors {
        public Map<String, String> validation;
    }

    public int status;
    public String error;
    public String message;
    public String timestamp;
    public Errors errors;

}
