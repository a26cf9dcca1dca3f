/*
 * Reads a weight from a scale over the Scale channel. It writes one fixed ten-byte request and
 * reads a fixed 15-byte reply. It then checks the reply's prefix and status byte and parses five
 * ASCII digits as the weight.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolTisa extends ScaleProtocol {

    public ScaleProtocolTisa(Context context) {
        // Nothing to do here
    }

    @Override
    public BigDecimal getWeight(Scale scale) throws ScaleException {
        // <39> <38> <30> <30> <30> <30> <30> <XOR-CHECKSUM> <0D> <0A>
        byte[] command = {0x39, 0x38, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x0D, 0x0A};

        // Byte 7 starts at zero and becomes the XOR of bytes 0 to 6; with these constants it ends
        // as 0x31.
        for (int i = 0; i < 7; ++i) {
            command[7] ^= command[i];
        }

        scale.write(command);

        // Exactly 15 bytes are requested, and only bytes 0 to 7 are inspected below.
        byte[] data = scale.read(15);

        if (data[0] != 0x39 || data[1] != 0x39) {
            throw new ScaleException("Invalid response format (prefix)");
        }

        // Any status character other than '0' rejects the reading instead of returning a weight.
        if (data[2] != '0') {
            throw new ScaleException("Invalid response format (weight status)");
        }

        // Bytes 3 to 7, for example "01234" giving 1234, are scaled to three decimals and divided
        // by THOUSAND. A non-digit byte makes BigDecimal throw NumberFormatException rather than
        // ScaleException.
        return new BigDecimal(new String(data, 3, 5, StandardCharsets.UTF_8))
                .setScale(3, RoundingMode.HALF_EVEN)
                .divide(THOUSAND, RoundingMode.HALF_UP);
    }
}
