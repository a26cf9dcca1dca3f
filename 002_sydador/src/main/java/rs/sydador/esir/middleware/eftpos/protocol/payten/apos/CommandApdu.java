/*
 * Describes a card-reader APDU exchange. The two-argument constructor fills action, destination
 * and data for sending, and isSuccess reads back the result string from the reply.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommandApdu extends Command {
    public final static String DESTINATION_SAM1 = "SAM1";
    public final static String DESTINATION_SAM2 = "SAM2";
    public final static String DESTINATION_SAM3 = "SAM3";
    public final static String DESTINATION_SAM4 = "SAM4";
    public final static String DESTINATION_CAM = "CAM";
    public final static String DESTINATION_NFC = "NFC";
    public final static String ACTION_COMMAND = "command";
    public final static String ACTION_END_SESSION = "endSession";

    public final static String RESPONSE_OK = "successful";
    public final static String RESPONSE_ERROR = "error";

    public String action;
    public String destination;
    public String data;
    public String result;

    public CommandApdu() { }

    /**
     * Always sets action to the command constant; no constructor sets the end-session action, so
     * it has to be assigned to the field directly.
     */
    public CommandApdu(String destination, String data) {
        this.action = ACTION_COMMAND;
        this.destination = destination;
        this.data = data;
    }

    /**
     * Compares starting from the constant, so a null result gives false rather than an exception.
     */
    public boolean isSuccess() {
        return RESPONSE_OK.equals(result);
    }
}
