/*
 * Checked exception that EftPos transports throw with a message, for example when a serial port
 * cannot be found or opened, or when a read or write comes up short.
 */
package rs.sydador.esir.middleware.eftpos;

public class EftPosException extends Exception {
    public EftPosException(String message) {
        super(message);
    }
}
