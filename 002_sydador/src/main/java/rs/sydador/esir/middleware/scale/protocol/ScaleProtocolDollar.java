/*
 * Sends '$' and reads an 8-byte reply whose last byte must be CR. The first seven characters are
 * parsed directly as the weight, with no rescaling or rounding.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolDollar extends ScaleProtocol {
    public ScaleProtocolDollar(Context context) {}
    public BigDecimal getWeight(Scale scale) throws ScaleException {
        scale.write("$".getBytes());

        byte[] data = scale.read(8);

        if (data[7] != '\r') {
            throw new ScaleException("Invalid response format (last byte is not CR)");
        }

        return new BigDecimal(new String(data, 0, 7, StandardCharsets.UTF_8));
    }
}
