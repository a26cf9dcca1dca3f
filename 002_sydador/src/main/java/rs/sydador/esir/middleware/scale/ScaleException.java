/*
 * Checked exception with a message, raised on scale I/O and response-format failures.
 */
package rs.sydador.esir.middleware.scale;

public class ScaleException extends Exception {

    public ScaleException(String message) {
        super(message);
    }

}
