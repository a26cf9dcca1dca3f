package rs.sydador.lpfr.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads ISO 8601 dates as sent by clients and TaxCore: with an offset or "Z"
 * (2023-01-31T10:15:30.123+01:00, any number of fraction digits), without one (read as Belgrade
 * local time), a date alone (midnight Belgrade time), or a number of milliseconds since the epoch.
 */
public class CustomDateDeserializer extends StdDeserializer<Date> {

    private static final ZoneId DefaultZone = ZoneId.of("Europe/Belgrade");

    public CustomDateDeserializer() {
        this(null);
    }

    public CustomDateDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
        // Numbers are epoch milliseconds, e.g. 1675156530123 is 2023-01-31T09:15:30.123Z.
        if (jsonParser.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            return new Date(jsonParser.getLongValue());
        }

        String text = jsonParser.getValueAsString();
        // Blank text gives null instead of an error.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        text = text.trim();

        // Each parser must consume the whole text, so at most one of the three forms matches.
        try {
            return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException ignored) {
        }
        try {
            // A local time is fixed in Belgrade time, e.g. 2023-07-01T12:00 is 10:00Z in summer
            // and 2023-01-01T12:00 is 11:00Z in winter.
            return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(DefaultZone).toInstant());
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Date.from(LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(DefaultZone).toInstant());
        } catch (DateTimeParseException ignored) {
        }

        // Jackson's problem handlers may supply a value; without one this throws an
        // InvalidFormatException.
        return (Date) context.handleWeirdStringValue(Date.class, text, "Unsupported date format");
    }
}
