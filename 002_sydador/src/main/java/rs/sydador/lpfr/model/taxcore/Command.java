package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Command types sent by TaxCore, in the command list, with audit responses or in external
 * storage command files. TaxCore sends the numeric code; a name is read as well.
 */
public enum Command {
    SetTaxRates(0),
    SetTimeServerUrl(1),
    SetVerificationUrl(2),
    ForwardProofOfAudit(5),
    SetTaxCoreConfiguration(7),
    ForwardSecureElementDirective(8);

    private final int code;

    Command(int code) {
        this.code = code;
    }

    @JsonCreator
    public static Command fromJson(Object value) {
        for (Command command : values()) {
            // A Number is matched by its int value and anything else by its string form against
            // the constant name. So the text "5" matches nothing, and a null value ("null")
            // throws.
            if (value instanceof Number ? command.code == ((Number) value).intValue() : command.name().equals(String.valueOf(value))) {
                return command;
            }
        }
        throw new IllegalArgumentException("Unknown TaxCore command " + value);
    }
}
