/*
 * Holds one command record; unknown JSON properties are skipped instead of failing
 * deserialization.
 */
package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandResponse {
    public String commandId;

    public Command type;

    public String payload;

    public String uid;
}
