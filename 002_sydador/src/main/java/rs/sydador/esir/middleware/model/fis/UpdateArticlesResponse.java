/*
 * Batch reply for article updates, where data maps String keys to a per-entry Status with its own
 * status, message and untyped errors, beside the overall status.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateArticlesResponse {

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
