package rs.sydador.esir.middleware.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Counterpart of CustomTaxGroupsSerializer: the JSON value (normally an array of labels such as
 * ["A","Ђ"]) is kept as its JSON text. A string value is kept as it is, since it already holds
 * the JSON text.
 */
public class CustomTaxGroupsDeserializer extends StdDeserializer<String> {

    public CustomTaxGroupsDeserializer() {
        super(String.class);
    }

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Reads the whole value as a tree, whatever its type.
        JsonNode node = parser.readValueAsTree();
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            // The string's content is returned unquoted: "[\"A\"]" gives [\"A\"] as JSON text.
            return node.textValue();
        }
        // Other values become compact JSON text, e.g. ["A","Ђ"].
        return node.toString();
    }
}
