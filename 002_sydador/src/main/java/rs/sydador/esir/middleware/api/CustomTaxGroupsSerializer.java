package rs.sydador.esir.middleware.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Article tax groups are held as JSON text (the articles table stores them in a JSON column, e.g.
 * ["A","Ђ"]). They are written as that JSON value, so clients get an array rather than a string.
 * Text that is not valid JSON is written as a plain string.
 */
public class CustomTaxGroupsSerializer extends StdSerializer<String> {

    /**
     * This is a plain default mapper, not the application's configured one.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public CustomTaxGroupsSerializer() {
        super(String.class);
    }

    @Override
    public void serialize(String value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        JsonNode node;
        try {
            // Any valid JSON is written as JSON, so the text "5" goes out as the number 5, not as
            // a string.
            node = objectMapper.readTree(value);
        } catch (IOException e) {
            node = null;
        }

        // Empty text yields no node, either null or MissingNode, and is written as an empty
        // string, like text that is not JSON.
        if (node == null || node.isMissingNode()) {
            generator.writeString(value);
        } else {
            generator.writeTree(node);
        }
    }
}
