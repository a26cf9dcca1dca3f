package rs.sydador.esir.middleware.model.efaktura;

/**
 * Failure of an e-invoice (SEF) call. The message is the SEF error code (for example
 * "UBLFileNotFound") or a short description; details carry the SEF error text, when there is one.
 */
public class EFakturaException extends Exception {

    private final String details;

    public EFakturaException(String message) {
        // Delegates with null details, so getDetails() returns null when SEF gave no error text.
        this(message, null);
    }

    public EFakturaException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

}
