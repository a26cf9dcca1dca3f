/*
 * Simulates a scale for testing. The counter is static, so it is shared by all instances, and
 * every fifth call across them returns null. Every other call returns a random weight.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolTest extends ScaleProtocol {

    private static int counter = 0;

    public ScaleProtocolTest(Context context) {
        // Nothing to do here
    }

    @Override
    public BigDecimal getWeight(Scale scale) throws ScaleException {
        // Return null every 5th time

        if (++counter % 5 == 0) {
            return null;
        }

        // A random integer from 0 to 9999 is set to three decimals and then divided by THOUSAND.
        int weight = new Random().nextInt(10000);

        return new BigDecimal(weight)
                .setScale(3, RoundingMode.HALF_UP)
                .divide(THOUSAND, RoundingMode.HALF_UP);
    }
}
