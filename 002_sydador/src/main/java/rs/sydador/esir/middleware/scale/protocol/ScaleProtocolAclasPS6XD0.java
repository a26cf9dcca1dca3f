/*
 * Requests a weight by sending 'W', then reads a fixed 14-byte reply. Byte 0 is 0x0A and bytes 1
 * to 6 hold the weight text, followed by "kg", CR, LF and 'S'; the last two bytes are not checked.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ScaleProtocolAclasPS6XD0 extends ScaleProtocol {

    private static final int TIMEOUT = 2000;

    public ScaleProtocolAclasPS6XD0(Context context) {}

    public BigDecimal getWeight(Scale scale) throws ScaleException {
        scale.write((byte) 'W');

        byte[] data = scale.read(14);

        if ((data.length != 14) || (data[0] != 0x0A) || (data[7] != 'k') || (data[8] != 'g') || (data[9] != 0x0D) || (data[10] != 0x0A) || (data[11] != 'S')) {
            throw new ScaleException("Invalid content: " + Utils.byteArrayToHexString(data));
        }

        // The weight is rounded half-even to three decimals, so "1.2345" becomes 1.234.
        return new BigDecimal(new String(data, 1, 6, StandardCharsets.UTF_8)).setScale(3, RoundingMode.HALF_EVEN);
    }

}
