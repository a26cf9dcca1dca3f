package rs.sydador.esir.middleware.model.pos;

import java.util.List;

/**
 * Holds optional raw printer bytes and an optional PNG image, both encoded as Base64, plus plain
 * text lines. They are printed in that order.
 */
public class PrintRequest {
    public String rawBase64;
    public String imagePngBase64;
    public List<String> textLines;
}
