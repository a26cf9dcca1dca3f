package rs.sydador.esir.middleware.printer;

/**
 * Checked error raised by printing, rendering and the work around it, carrying one of the
 * {@link rs.sydador.esir.middleware.model.pos.StatusCode} codes and a message.
 */
public class PrinterException extends Exception {

    /**
     * One of the StatusCode values, kept apart from the message so callers can switch on it.
     */
    private final int statusCode;

    public PrinterException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
