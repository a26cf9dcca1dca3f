package rs.sydador.esir.middleware.model.pos;

import java.util.List;

/**
 * Holds an optional PNG image encoded as Base64, plus plain text lines.
 */
public class PrintRequest {
    public String imagePngBase64;
    public List<String> textLines;
}
