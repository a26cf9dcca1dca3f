package rs.sydador.lpfr.model.esdc;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.sydador.lpfr.smartcard.SmartCardException;

/**
 * Status codes of the ESDC API. Codes 0xxx are information, 1xxx warnings and 2xxx errors.
 */
public class StatusCodes {
    // Information
    public static final String ALL_OK = "0000";
    /**
     * Codes are strings so their leading zeros survive, e.g. "0100" would print as 100 if it were
     * an int.
     */
    public static final String PIN_OK = "0100";
    public static final String INTERNET_AVAILABLE = "0210";
    public static final String INTERNET_UNAVAILABLE = "0220";

    // Warnings
    public static final String STORAGE_90_PERCENT_FULL = "1100";
    public static final String SMART_CARD_NOT_PRESENT = "1300";
    public static final String AUDIT_REQUIRED = "1400";
    public static final String PIN_REQUIRED = "1500";
    public static final String UNDEFINED_WARNING = "1999";

    // Errors
    public static final String PIN_NOT_OK = "2100";
    public static final String CARD_LOCKED = "2110";
    public static final String SE_LOCKED = "2210";
    public static final String SE_COMMUNICATION_FAILED = "2220";
    public static final String SE_PROTOCOL_MISMATCH = "2230";
    public static final String INVALID_TAX_LABELS = "2310";
    public static final String NOT_CONFIGURED = "2400";
    public static final String FIELD_REQUIRED = "2800";
    public static final String FIELD_VALUE_TOO_LONG = "2801";
    public static final String FIELD_VALUE_TOO_SHORT = "2802";
    public static final String INVALID_FIELD_LENGTH = "2803";
    public static final String FIELD_OUT_OF_RANGE = "2804";
    public static final String INVALID_FIELD_VALUE = "2805";
    public static final String INVALID_DATA_FORMAT = "2806";
    public static final String LIST_TOO_SHORT = "2807";
    public static final String LIST_TOO_LONG = "2808";

    /**
     * Filled once in the static block and only read afterwards. Insertion order follows the code
     * order above.
     */
    private static final Map<String, String> descriptions = new LinkedHashMap<>();

    static {
        descriptions.put(ALL_OK, "All OK");
        descriptions.put(PIN_OK, "PIN OK");
        descriptions.put(INTERNET_AVAILABLE, "Internet available");
        descriptions.put(INTERNET_UNAVAILABLE, "Internet unavailable");
        descriptions.put(STORAGE_90_PERCENT_FULL, "Storage 90% full");
        descriptions.put(SMART_CARD_NOT_PRESENT, "Smart card is not present");
        descriptions.put(AUDIT_REQUIRED, "Audit required");
        descriptions.put(PIN_REQUIRED, "PIN code required");
        descriptions.put(UNDEFINED_WARNING, "Undefined warning");
        descriptions.put(PIN_NOT_OK, "PIN not OK");
        descriptions.put(CARD_LOCKED, "Card locked");
        descriptions.put(SE_LOCKED, "Secure element locked");
        descriptions.put(SE_COMMUNICATION_FAILED, "Secure element communication failed");
        descriptions.put(SE_PROTOCOL_MISMATCH, "Secure element protocol mismatch");
        descriptions.put(INVALID_TAX_LABELS, "Invalid tax labels");
        descriptions.put(NOT_CONFIGURED, "Not configured");
        descriptions.put(FIELD_REQUIRED, "Field required");
        descriptions.put(FIELD_VALUE_TOO_LONG, "Field value too long");
        descriptions.put(FIELD_VALUE_TOO_SHORT, "Field value too short");
        descriptions.put(INVALID_FIELD_LENGTH, "Invalid field length");
        descriptions.put(FIELD_OUT_OF_RANGE, "Field out of range");
        descriptions.put(INVALID_FIELD_VALUE, "Invalid field value");
        descriptions.put(INVALID_DATA_FORMAT, "Invalid data format");
        descriptions.put(LIST_TOO_SHORT, "List too short");
        descriptions.put(LIST_TOO_LONG, "List too long");
    }

    /**
     * Returns the standard description of a code, or the code itself when it is unknown.
     */
    public static String getDescription(String code) {
        // A null code yields null, since the map has no null key.
        return descriptions.getOrDefault(code, code);
    }

    /**
     * An error response with the code's standard description as message.
     */
    public static ErrorResponse simpleError(String code) {
        return simpleError(code, null);
    }

    /**
     * An error response carrying one code, not tied to a request field (empty property name). A
     * null message is replaced by the code's standard description.
     */
    public static ErrorResponse simpleError(String code, String message) {
        // An explicit message wins. Only a null message falls back to the description.
        ErrorResponse errorResponse = new ErrorResponse(message != null ? message : getDescription(code));
        errorResponse.addError(new ErrorResponse.ModelError("", code));
        return errorResponse;
    }

    /**
     * Maps the status word of a failed secure element command to an ESDC code: PIN required
     * (6301), wrong PIN (6302, 6303), card locked after too many wrong PINs (6310), secure element
     * locked by its amount limit (6304, 6305); anything else is a communication failure.
     */
    public static ErrorResponse fromSecureElementError(SmartCardException e) {
        // A status word of 0 means the exception carried none. It falls to the default case and
        // gets no hex suffix.
        int sw = e.getSW();
        String code;
        switch (sw) {
            case 0x6301:
                code = PIN_REQUIRED;
                break;
            case 0x6302:
            case 0x6303:
                code = PIN_NOT_OK;
                break;
            case 0x6310:
                code = CARD_LOCKED;
                break;
            case 0x6304:
            case 0x6305:
                code = SE_LOCKED;
                break;
            default:
                // Any status word not listed above, including 0, is reported as a communication
                // failure.
                code = SE_COMMUNICATION_FAILED;
                break;
        }
        String message = getDescription(code);
        if (e.getMessage() != null) {
            // E.g. 0x6302 with no exception message gives "PIN not OK (6302)". With a message, the
            // message comes after ": ", before the hex suffix.
            message += ": " + e.getMessage();
        }
        if (sw != 0) {
            // Always four upper-case hex digits, e.g. 0x90 prints as "0090".
            message += String.format(" (%04X)", sw);
        }
        return simpleError(code, message);
    }
}
