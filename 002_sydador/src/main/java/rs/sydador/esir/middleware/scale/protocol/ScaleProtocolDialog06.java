/*
 * Weight query with several handshakes. A fixed 13-byte command must be answered by ACK, and then
 * 0x04 0x05 must be answered by 0x02. A 23-byte frame is then read, its prefix and 0x03 suffix are
 * checked, and a closing 0x04 is sent. The five characters at offsets 5 to 9 give the weight.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolDialog06 extends ScaleProtocol {

    public ScaleProtocolDialog06(Context context) {}

    public BigDecimal getWeight(Scale scale) throws ScaleException {
        byte[] command = new byte[]{ 0x04, 0x02, 0x30, 0x31, 0x1B, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x1B, 0x03 };
        scale.write(command);

        if (scale.readByte() != 0x06) {
            throw new ScaleException("Invalid response format (expected ACK)");
        }

        scale.write(new byte[]{ 0x04, 0x05 });

        if (scale.readByte() != 0x02) {
            throw new ScaleException("Invalid response format (status)");
        }

        byte[] data = scale.read(23);

        if ((data[0] != 0x30) || (data[1] != 0x32) || (data[2] != 0x1B) || (data[3] != 0x33) || (data[4] != 0x1B)) {
            throw new ScaleException("Invalid response format (invalid prefix)");
        }

        if (data[22] != 0x03) {
            throw new ScaleException("Invalid response format (invalid suffix)");
        }

        // Sent before the weight text is parsed, so it goes out even if parsing then fails.
        scale.write((byte) 0x04);

        // For example, "01250" becomes 1250.000 and is then divided by THOUSAND, keeping three
        // decimals.
        return new BigDecimal(new String(data, 5, 5, StandardCharsets.UTF_8)).setScale(3, RoundingMode.HALF_EVEN).divide(THOUSAND, RoundingMode.HALF_UP);
    }

}
