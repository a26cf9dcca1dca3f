/*
 * Top-level request envelope. Each constructor pairs a fresh default Header with a Request holding
 * one payload: a status, a printer command, an APDU command or a financial transaction.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaytenServiceRequest {
    public Header header;
    public Request request;

    /**
     * This no-argument form leaves the Request empty, and JSON deserialization also goes through
     * it.
     */
    public PaytenServiceRequest() {
        header = new Header();
        request = new Request();
    }

    public PaytenServiceRequest(Status status) {
        header = new Header();
        request = new Request(status);
    }

    public PaytenServiceRequest(CommandPrinter commandPrinter) {
        header = new Header();
        request = new Request(commandPrinter);
    }

    public PaytenServiceRequest(CommandApdu commandApdu) {
        header = new Header();
        request = new Request(commandApdu);
    }

    public PaytenServiceRequest(Financial financial) {
        header = new Header();
        request = new Request(financial);
    }
}
