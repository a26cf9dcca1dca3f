package rs.sydador.esir.middleware.model.pos;

/**
 * Format of a rendered receipt image: Png and Pdf travel as Base64, Html as text.
 */
public enum ImageFormat {
    /**
     * Binary formats: the bytes go out Base64-encoded.
     */
    Png,
    Pdf,
    Html
}
