package rs.sydador.esir.middleware.model.inventory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * An ordered article as it goes on a kitchen or bar slip. Unknown properties are ignored, so a
 * client may send its full article records.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article {
    public String plu;
    public String gtin;
    public String name;
    /**
     * BigDecimal keeps fractional quantities exact, e.g. 0.5 for a half portion.
     */
    public BigDecimal quantity;
}
