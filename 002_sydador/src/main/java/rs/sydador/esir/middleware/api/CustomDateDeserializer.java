package rs.sydador.esir.middleware.api;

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
 * Reads the date forms the LPFR, TaxCore and clients send: ISO 8601 with an offset or Z and any
 * number of fraction digits ("2024-01-02T03:04:05.1234567+01:00"), ISO date-time without offset
 * or a plain date (both taken in this machine's zone, the one reports and storage use for days),
 * or epoch milliseconds as a number. An empty string reads as null.
 */
public class CustomDateDeserializer extends StdDeserializer<Date> {

    /**
     * Read once when the class loads, so a later change of the default zone is not seen here.
     */
    private static final ZoneId DEFAULT_ZONE = ZoneId.systemDefault();

    public CustomDateDeserializer() {
        super(Date.class);
    }

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Epoch milliseconds are accepted only as a JSON number. "1700000000000" as a string
        // matches no ISO form and is reported as weird.
        if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            return new Date(parser.getLongValue());
        }

        String text = parser.getValueAsString();
        if (text == null) {
            return (Date) context.handleUnexpectedToken(Date.class, parser);
        }
        text = text.trim();
        // Blank text, after trimming, is also read as null.
        if (text.isEmpty()) {
            return null;
        }

        try {
            // A DateTimeParseException from the last form reaches here when none of the three
            // forms match.
            return parse(text);
        } catch (DateTimeParseException e) {
            return (Date) context.handleWeirdStringValue(Date.class, text, "unsupported date format");
        }
    }

    /**
     * Tries the offset form first, then the local date-time, then the plain date. For example,
     * "2024-01-02" becomes midnight of that day in DEFAULT_ZONE.
     */
    static Date parse(String text) {
        try {
            return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException ignored) {
            // no offset, try local forms below
        }
        try {
            return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(DEFAULT_ZONE).toInstant());
        } catch (DateTimeParseException ignored) {
            // not a date-time, try a plain date
        }
        // This attempt is not caught here, so its DateTimeParseException goes to the caller.
        return Date.from(LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(DEFAULT_ZONE).toInstant());
    }
}
