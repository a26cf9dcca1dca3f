/*
 * Checked exception that display handlers throw when opening or writing to a device fails.
 */
package rs.sydador.esir.middleware.display;

public class DisplayException extends Exception {

    public DisplayException(String message) {
        super(message);
    }

}
