package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import rs.sydador.lpfr.api.CustomDateDeserializer;

/**
 * Outcome of one processed command, reported back to TaxCore or written to the external storage
 * results file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandExecutionResult {
    public String commandId;

    public boolean success;

    /**
     * Written as Europe/Belgrade local time with milliseconds and the offset, whatever the host's
     * zone. Reading goes through CustomDateDeserializer, not this pattern.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date dateAndTime;

    /**
     * Needed by Jackson to build the object before filling the public fields.
     */
    public CommandExecutionResult() {
    }

    public CommandExecutionResult(String commandId, boolean success, Date dateAndTime) {
        this.commandId = commandId;
        this.success = success;
        this.dateAndTime = dateAndTime;
    }
}
