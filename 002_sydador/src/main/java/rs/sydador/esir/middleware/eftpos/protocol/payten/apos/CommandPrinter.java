/*
 * Carries a print job to the terminal printer as a type and a payload; the reply fills errorCode,
 * which can be compared with the response constants.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandPrinter {
    public final static String TYPE_IMAGE = "image";
    public final static String TYPE_QR = "QR";

    public final static String RESPONSE_OK = "successful";
    public final static String RESPONSE_OVERHEAT = "overheat";
    public final static String RESPONSE_PAPER_OUT = "paperOut";
    public final static String RESPONSE_ERROR = "error";

    public String type;
    public String data;
    public String errorCode;

    public CommandPrinter() {}
    /**
     * Leaves errorCode null, so it is omitted from the JSON that is sent.
     */
    public CommandPrinter(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
