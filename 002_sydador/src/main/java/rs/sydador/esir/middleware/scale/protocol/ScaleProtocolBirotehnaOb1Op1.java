/*
 * Polls the scale with 'W' and searches for an STX byte (0x02) followed by an 11-byte frame. In
 * that frame byte 0 must be 0x2b, bytes 1 to 6 hold the weight text, bytes 7 and 8 are fixed, and
 * byte 10 is 0x0D. The public getWeight takes a first reading within 200 ms. It then keeps polling
 * in 10 ms windows until one fails or 200 ms have passed since it started, and returns the last
 * good value.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ScaleProtocolBirotehnaOb1Op1 extends ScaleProtocol {

    private static final Logger logger = LoggerFactory.getLogger(ScaleProtocolBirotehnaOb1Op1.class);

    private static final int TIMEOUT = 200;

    public ScaleProtocolBirotehnaOb1Op1(Context context) {}

    private BigDecimal getWeight(Scale scale, int timeout) {
        try {
            scale.write((byte) 'W');

            long ts = System.currentTimeMillis();

            // Bad frames and parse errors continue the search for the next STX until the window
            // ends. Any ScaleException, such as a short read, is logged and makes the result null.
            while (System.currentTimeMillis() - ts <= timeout) {
                if (scale.readByte() == 0x02) {
                    byte[] data = scale.read(11);

                    if ((data.length != 11) || (data[0] != 0x2b) || (data[7] != 0x4b) || (data[8] != 0x47) || (data[10] != 0x0D)) {
                        logger.debug("Invalid content: {}", Utils.byteArrayToHexString(data));
                        continue;
                    }

                    try {
                        return new BigDecimal(new String(data, 1, 6, StandardCharsets.UTF_8)).setScale(3, RoundingMode.HALF_EVEN).divide(THOUSAND, RoundingMode.HALF_UP);
                    } catch (Exception e) {
                        logger.debug("Exception", e);
                        continue;
                    }
                }

                if (System.currentTimeMillis() - ts > timeout) {
                    logger.info("Timeout waiting fot STX");
                    return null;
                }
            }
        } catch (ScaleException e) {
            logger.debug("Exception", e);
        }

        return null;
    }

    /**
     * Returns null instead of throwing when no valid frame arrives in the first window.
     */
    public BigDecimal getWeight(Scale scale) throws ScaleException {
        long ts = System.currentTimeMillis();
        BigDecimal weight = getWeight(scale, TIMEOUT);

        while ((weight != null) && (System.currentTimeMillis() - ts < TIMEOUT)) {
            BigDecimal newWeight = getWeight(scale, 10);
            if (newWeight == null) {
                break;
            }
            weight = newWeight;
        }

        return weight;
    }

}
