package rs.sydador.esir.middleware.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Writes an amount as a JSON number with exactly two decimals (12.5 → 12.50), rounding half up.
 */
public class MoneySerializer extends StdSerializer<BigDecimal> {

    private static final int SCALE = 2;

    public MoneySerializer() {
        super(BigDecimal.class);
    }

    @Override
    public void serialize(BigDecimal value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // toPlainString avoids exponent form (1E+3 → 1000.00). HALF_UP rounds away from zero, so
        // -0.125 → -0.13.
        generator.writeNumber(value.setScale(SCALE, RoundingMode.HALF_UP).toPlainString());
    }
}
