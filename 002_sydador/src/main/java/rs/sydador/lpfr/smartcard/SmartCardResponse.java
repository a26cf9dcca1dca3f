package rs.sydador.lpfr.smartcard;

/**
 * Answer to one command APDU: the response data without the trailing status word, and the status
 * word itself (SW1 in the high byte, e.g. 0x9000).
 */
public class SmartCardResponse {

    private final int sw;
    private final byte[] data;

    public SmartCardResponse(int sw, byte[] data) {
        this.sw = sw;
        // A null payload becomes an empty array, so callers can take its length without a null
        // check.
        this.data = data != null ? data : new byte[0];
    }

    public int getSW() {
        return sw;
    }

    public byte[] getData() {
        return data;
    }
}
