package rs.sydador.esir.middleware.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Reads a tax category type either as its number (0, 1, 2) or as its TaxCore name: TaxOnNet = 0,
 * TaxOnTotal = 1, AmountPerQuantity (also AmountOnQuantity) = 2. A numeric string is accepted too.
 */
public class CustomCategoryTypeDeserializer extends StdDeserializer<Integer> {

    /**
     * The index of each name is its code, so this order must not change.
     */
    private static final String[] NAMES = {"TaxOnNet", "TaxOnTotal", "AmountPerQuantity"};

    public CustomCategoryTypeDeserializer() {
        super(Integer.class);
    }

    @Override
    public Integer deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Integer tokens are returned as they are, without a range check, so 5 passes through
        // unchanged.
        if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            return parser.getIntValue();
        }

        // Arrays and objects give null here and go to handleUnexpectedToken.
        String text = parser.getValueAsString();
        if (text == null) {
            return (Integer) context.handleUnexpectedToken(Integer.class, parser);
        }
        text = text.trim();

        for (int i = 0; i < NAMES.length; i++) {
            // Case-insensitive and after trimming, so " taxontotal " reads as 1.
            if (NAMES[i].equalsIgnoreCase(text)) {
                return i;
            }
        }
        if ("AmountOnQuantity".equalsIgnoreCase(text)) {
            return 2;
        }

        try {
            // Numeric text is not range-checked either: "2" gives 2 and "7" gives 7.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return (Integer) context.handleWeirdStringValue(Integer.class, text, "unknown tax category type");
        }
    }

    @Override
    public Integer getNullValue(com.fasterxml.jackson.databind.DeserializationContext context) {
        // A JSON null reads as 0 (TaxOnNet), not as null.
        return 0;
    }
}
