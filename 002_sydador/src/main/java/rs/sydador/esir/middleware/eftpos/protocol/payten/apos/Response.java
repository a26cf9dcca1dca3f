/*
 * Reply body in which the terminal fills whichever of config, status, commands or financial
 * applies; unknown properties are skipped.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response {
    public Config config;
    public Status status;
    /**
     * Binds to a JSON property named commands, unlike the request side.
     */
    public Command commands;
    public Financial financial;
}
