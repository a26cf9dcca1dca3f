package rs.sydador.esir.middleware.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Writes a quantity as a JSON number with exactly three decimals (2 → 2.000), rounding half up,
 * the precision quantities have on receipts.
 */
public class QuantitySerializer extends StdSerializer<BigDecimal> {

    private static final int SCALE = 3;

    public QuantitySerializer() {
        super(BigDecimal.class);
    }

    @Override
    public void serialize(BigDecimal value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // toPlainString avoids exponent form (1E+1 → 10.000). Rounding: 1.2345 → 1.235, -1.2345 →
        // -1.235.
        generator.writeNumber(value.setScale(SCALE, RoundingMode.HALF_UP).toPlainString());
    }
}
