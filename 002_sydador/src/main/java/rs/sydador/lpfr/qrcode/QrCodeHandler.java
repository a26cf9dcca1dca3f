package rs.sydador.lpfr.qrcode;

import rs.sydador.lpfr.system.Context;

/**
 * Subclasses must declare a constructor taking a Context, because QrCodeFactory instantiates them
 * reflectively through exactly that signature.
 */
public abstract class QrCodeHandler {
    /**
     * The context is not kept here; a subclass takes what it needs from it.
     */
    public QrCodeHandler(Context context) {}

    /**
     * Encodes the text as a QR code image and returns the image file base64-encoded, or null when
     * no image could be made.
     */
    public abstract String generate(String text);
}
