package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;

/**
 * Base of the scale protocols chosen by ScaleProtocolFactory from settings.scaleProtocol; each one
 * drives a Scale transport to read a single weight.
 */
public abstract class ScaleProtocol {

    /**
     * Divisor for protocols that report the weight in grams.
     */
    protected static final BigDecimal THOUSAND = new BigDecimal(1000);

    /**
     * Reads the current weight in kilograms; some protocols return null when no reading arrived.
     */
    public abstract BigDecimal getWeight(Scale scale) throws ScaleException;

}
