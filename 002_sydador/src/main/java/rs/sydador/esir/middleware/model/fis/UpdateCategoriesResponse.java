/*
 * Batch reply for category updates, where each String key in data maps to its own Status with
 * status, message and untyped errors, beside the overall result.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateCategoriesResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Status {
        public int status;
        public String message;
        public Object errors;
    }

    public int status;
    public String message;
    public String timestamp;
    public Map<String, Status> data;

}
