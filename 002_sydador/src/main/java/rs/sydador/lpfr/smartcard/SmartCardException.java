package rs.sydador.lpfr.smartcard;

/**
 * Failure talking to the smart card. When the card answered with an error status word, the word
 * is kept so callers can map it (wrong PIN, locked card, ...); otherwise it is 0.
 */
public class SmartCardException extends Exception {

    /**
     * 0 means no card status word is known.
     */
    private final int sw;

    public SmartCardException(String message) {
        super(message);
        this.sw = 0;
    }

    public SmartCardException(String message, int sw) {
        super(message);
        this.sw = sw;
    }

    public SmartCardException(Throwable cause) {
        super(cause);
        this.sw = 0;
    }

    /**
     * Status word of the failed command (e.g. 0x6302), or 0 when the failure did not come from a
     * card response.
     */
    public int getSW() {
        return sw;
    }
}
