package rs.sydador.esir.middleware.model.pos;

import java.math.BigDecimal;

/**
 * Weight in kilograms; null when the scale gave no stable reading.
 */
public class ScaleResponse {
    /**
     * BigDecimal keeps the scale's decimals exact; a null weight is a valid reply.
     */
    public BigDecimal weight;
}
