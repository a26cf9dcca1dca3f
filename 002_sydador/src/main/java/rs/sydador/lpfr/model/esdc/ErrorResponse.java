package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Error body of the ESDC API: a message and, per request field, the list of status codes that
 * field failed with, e.g. {"message":"Bad Request","modelState":[{"property":"buyerId","errors":["2805"]}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    public String message;

    /**
     * Starts empty so addError and hasErrors work on a new object without a null check.
     */
    public List<ModelError> modelState = new LinkedList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ModelError {
        public String property;
        public List<String> errors;

        public ModelError() {
        }

        public ModelError(String property, String code) {
            this(property, new String[] { code });
        }

        public ModelError(String property, String[] codes) {
            this.property = property;
            // Copied into a LinkedList because Arrays.asList is fixed-size and addError appends to
            // this list.
            this.errors = new LinkedList<>(Arrays.asList(codes));
        }
    }

    public ErrorResponse() {
    }

    public ErrorResponse(String message) {
        this.message = message;
    }

    /**
     * Errors for a property that already has entries are merged into its existing code list.
     */
    public void addError(ModelError error) {
        for (ModelError existing : modelState) {
            // An entry with a null property never matches, so each such error is appended
            // separately. An empty property name does merge.
            if (existing.property != null && existing.property.equals(error.property)) {
                for (String code : error.errors) {
                    // Duplicate codes are dropped, and codes keep the order in which they first
                    // arrived.
                    if (!existing.errors.contains(code)) {
                        existing.errors.add(code);
                    }
                }
                return;
            }
        }
        modelState.add(error);
    }

    @JsonIgnore
    public boolean hasErrors() {
        return !modelState.isEmpty();
    }
}
