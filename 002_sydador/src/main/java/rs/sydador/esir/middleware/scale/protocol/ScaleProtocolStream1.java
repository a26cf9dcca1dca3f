/*
 * Reads a weight from a scale that sends continuously. After flushing, bytes are discarded up to
 * the first 0x0D so parsing starts at a frame boundary. Digit characters are then collected until
 * 0x42 followed by 0x0D ends the frame. Both phases share one 1000 ms deadline, counted from the
 * start.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolStream1 extends ScaleProtocol {

    public ScaleProtocolStream1(Context context) {}

    public BigDecimal getWeight(Scale scale) throws ScaleException {
        StringBuffer sb = new StringBuffer();
        long ts = System.currentTimeMillis();

        scale.flush();

        while (scale.readByte() != 0x0d) {
            if (System.currentTimeMillis() - ts > 1000) {
                throw new ScaleException("Timeout (1)");
            }
        }

        while (true) {
            if (System.currentTimeMillis() - ts > 1000) {
                throw new ScaleException("Timeout (2)");
            }

            byte b = scale.readByte();
            if (b == 0x42) {
                b = scale.readByte();
                if (b == 0x0d) {
                    // For example, '1','2','5','0' then 0x42 0x0D give "1250", which is 1250.000
                    // before division by THOUSAND. A frame with no digits makes the constructor
                    // throw NumberFormatException.
                    return new BigDecimal(sb.toString()).setScale(3, RoundingMode.HALF_EVEN).divide(THOUSAND, RoundingMode.HALF_UP);
                }
            } else if (b == 0x0d) {
                // A bare 0x0D starts a new frame and discards the digits collected so far; other
                // bytes are skipped.
                sb = new StringBuffer();
            } else if ((b >= '0') && (b <= '9')) {
                sb.append((char) b);
            }
        }
    }

}
