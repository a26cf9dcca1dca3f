/*
 * Maps response codes to named constants, falling back to Unknown.
 */
package rs.sydador.esir.middleware.bnv;

public enum Response {
    OK(-16),
    CommandNotRecognised(-14),
    WrongNoOfParameters(-13),
    ParameterOutOfRange(-12),
    CommandCannotBeProcessed(-11),
    SoftwareError(-10),
    Fail(-8),
    KeyNotSet(-6),
    Unknown(-1);

    private int code;

    Response(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private Response setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * Same lookup as RejectReason.fromCode: an unmatched code overwrites the shared Unknown
     * constant's code.
     */
    public static Response fromCode(int code) {
        for (Response rejectReason : Response.values()) {
            if (rejectReason.code == code) {
                return rejectReason;
            }
        }

        return Unknown.setCode(code);
    }
}
