package rs.sydador.esir.middleware.model.fis;

/**
 * Receipt header and footer (text lines joined with "\n", images as Base64) and the invoice
 * memorandum image, sent to the backend. Missing values are sent as "".
 */
public class UpdateDeviceDataRequest {
    public String headerText;
    public String headerImage;
    public String footerText;
    public String footerImage;
    /**
     * The invoice memorandum image, Base64 encoded like the header and footer images.
     */
    public String memoImage;
}
