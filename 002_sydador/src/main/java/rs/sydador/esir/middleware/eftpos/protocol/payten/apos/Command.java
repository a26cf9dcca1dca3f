/*
 * Wraps one device command for JSON: either a printer job or an APDU exchange is set by the
 * constructor used, and the null one is left out when serialized.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Command {
    public CommandPrinter printer;
    public CommandApdu apdu;

    public Command() {}
    /**
     * Only printer is set, so the apdu member is omitted from the output.
     */
    public Command(CommandPrinter printer) {
        this.printer = printer;
    }

    public Command(CommandApdu commandApdu) {
        this.apdu = commandApdu;
    }
}
