package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A client message written to the middleware log at the given level.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogRequest {

    /**
     * Values are read by name, so renaming a constant changes the JSON that is accepted.
     */
    public enum Level {
        Debug,
        Info,
        Warning,
        Error
    }

    public Level level;
    public String message;
}
