/*
 * Stand-in for a serial scale speaking the "Aclas PS6X D0" protocol (ScaleProtocolAclasPS6XD0):
 * each 'W' it receives is answered with its current weight in kilograms as LF, six characters
 * (e.g. "01.250"), "kg", CR LF, 'S' (stable), CR LF.
 * Start: java -cp target/esir-lpfr.jar standin.devices.ScaleStandIn /dev/ttyEsirScale [kg]
 * then type a new weight in kilograms (e.g. 0.480) on its input to put it on the scale.
 */
package standin.devices;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ScaleStandIn extends SerialStandIn {
    private volatile BigDecimal weight = BigDecimal.ZERO;

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    @Override
    protected void serve() throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 'W') {
                out.write(String.format(Locale.ROOT, "\n%06.3fkg\r\nS\r\n", weight).getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ScaleStandIn scale = new ScaleStandIn();
        if (args.length > 1) {
            scale.setWeight(new BigDecimal(args[1]));
        }
        scale.open(args[0]);
        readCommands(scale, line -> scale.setWeight(new BigDecimal(line)));
    }
}
