/*
 * Reads a weight in a two-step exchange: ENQ must be answered by ACK, then 0x11 is sent and a
 * 15-byte frame is read and checked field by field. The frame holds SOH, STX, 'S' and a space, six
 * weight characters at offsets 4 to 9, and "kg" at 10 and 11. An XOR check byte at 12 follows,
 * then ETX and EOT.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolApollo extends ScaleProtocol {

    public ScaleProtocolApollo(Context context) {}

    public BigDecimal getWeight(Scale scale) throws ScaleException {
        scale.write((byte) 0x05); //enquiry

        if (scale.readByte() != 0x06) { //acknowledge
            throw new ScaleException("Invalid response format (expected ACK)");
        }

        scale.write((byte) 0x11);

        byte[] data = scale.read(15);

        if (data[0] != 0x01 || data[1] != 0x02) { //start of header, start of text
            throw new ScaleException("Invalid response format (invalid prefix)");
        }

        if (data[2] != 'S' || data[3] != ' ') {
            throw new ScaleException("Invalid response format (weight status)");
        }

        // XOR of bytes 2..11 with the checksum byte must give zero
        for (int i = 2; i < 12; ++i) {
            // The check byte is overwritten in place, so data[12] no longer holds the received
            // value after this loop.
            data[12] ^= data[i];
        }

        if (data[12] != 0) {
            throw new ScaleException("Invalid response format (invalid checksum)");
        }

        if (data[10] != 'k' || data[11] != 'g') {
            throw new ScaleException("Invalid response format (invalid unit value)");
        }

        if (data[13] != 0x03 || data[14] != 0x04) { //end of text, end of transmission
            throw new ScaleException("Invalid response format (invalid suffix)");
        }

        // The text is parsed as is, with no rescaling. A non-numeric field throws
        // NumberFormatException rather than ScaleException.
        return new BigDecimal(new String(data, 4, 6, StandardCharsets.UTF_8));
    }

}
