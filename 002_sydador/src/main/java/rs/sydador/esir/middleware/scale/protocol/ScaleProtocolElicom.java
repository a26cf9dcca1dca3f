/*
 * Flushes stale input, sends 0xAA and reads the reply. A first byte of 0xBB means zero weight;
 * otherwise three packed-BCD bytes and a sum check byte follow. The six decimal digits are divided
 * by THOUSAND at three decimals. For example, 0x01 0x23 0x45 gives "012345", which is 12345.000
 * before the division.
 */
package rs.sydador.esir.middleware.scale.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleException;
import rs.sydador.esir.middleware.system.Context;

public class ScaleProtocolElicom extends ScaleProtocol {

    public ScaleProtocolElicom(Context context) {}

    public BigDecimal getWeight(Scale scale) throws ScaleException {
        scale.flush();
        scale.write((byte) 0xAA);

        byte[] data = new byte[3];

        data[0] = scale.readByte();

        // The zero reply is given scale 3 to match the scale of the computed results.
        if (data[0] == (byte) 0xBB) {
            return BigDecimal.ZERO.setScale(3, RoundingMode.HALF_UP);
        }

        data[1] = scale.readByte();
        data[2] = scale.readByte();

        byte crc = scale.readByte();

        // The sum is computed as an int from signed bytes and wrapped to 8 bits before it is
        // compared with the signed check byte.
        if (crc != (byte) (data[0] + data[1] + data[2])) {
            throw new ScaleException("Invalid response (invalid checksum)");
        }

        return new BigDecimal(bcdToString(data)).setScale(3, RoundingMode.HALF_EVEN).divide(THOUSAND, RoundingMode.HALF_UP);
    }

    private static String bcdToString(byte[] bcd) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bcd) {
            sb.append(bcdToString(b));
        }

        return sb.toString();
    }

    private static String bcdToString(byte bcd) {
        StringBuilder sb = new StringBuilder();

        byte high = (byte) (bcd & 0xf0);
        // The byte is widened with sign extension before the shift. For example, 0x90 becomes
        // 0x0FFFFFF9 and then 0xF9, so only the mask below leaves 9.
        high >>>= (byte) 4;
        high = (byte) (high & 0x0f);

        byte low = (byte) (bcd & 0x0f);

        // append(byte) widens the value to int, so each nibble appears as its decimal digit.
        sb.append(high);
        sb.append(low);

        return sb.toString();
    }

}
