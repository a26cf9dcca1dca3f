/*
 * Reads a status code and a list of commands, ignoring undeclared JSON properties.
 */
package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitAuditPackageResponse {
    public int status;
    public CommandsResponse commands;
}
