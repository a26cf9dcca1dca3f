/*
 * Code and message pair used as a status request payload and returned in replies; unknown
 * properties are ignored.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Status {
    public String code;
    public String message;
}
