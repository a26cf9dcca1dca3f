/*
 * Request body in which one of status, command or financial is set; null members are omitted, so
 * the JSON names only the chosen payload.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request {
    public Status status;
    public Command command;
    public Financial financial;

    public Request() {}

    public Request(Status status) {
        this.status = status;
    }

    /**
     * Printer and APDU payloads are each wrapped in a Command before they are stored.
     */
    public Request(CommandPrinter commandPrinter) {
        this.command = new Command(commandPrinter);
    }
    public Request(CommandApdu commandApdu) {
        this.command = new Command(commandApdu);
    }
    public Request(Financial financial) {
        this.financial = financial;
    }
}
