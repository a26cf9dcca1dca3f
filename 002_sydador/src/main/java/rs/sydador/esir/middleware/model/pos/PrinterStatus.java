package rs.sydador.esir.middleware.model.pos;

/**
 * statusCode is a StatusCode value: OK, or the printer error that was found.
 */
public class PrinterStatus {
    /**
     * A StatusCode value, the same kind of code a PrinterException carries.
     */
    public int statusCode;
    public String message;

    public PrinterStatus(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
