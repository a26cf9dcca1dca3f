/*
 * Same frame checks as the Apollo protocol, but no ACK is read after ENQ: 0x05 and 0x11 are sent
 * back to back and the 15-byte frame follows. The frame holds SOH, STX, 'S' and a space, weight
 * text at 4 to 9, "kg" at 10 and 11, an XOR check byte at 12, then ETX and EOT.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolEcrPosnet extends ScaleProtocol {

    public ScaleProtocolEcrPosnet(Context context) {}

    public BigDecimal getWeight(Scale scale) throws ScaleException {
        scale.write((byte) 0x05); //enquiry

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
            // data[12] is changed in place by this XOR and is not read again as the received
            // value.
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

        // Bytes 4 to 9 are parsed without rescaling, so the frame text gives the weight directly.
        return new BigDecimal(new String(data, 4, 6, StandardCharsets.UTF_8));
    }

}
