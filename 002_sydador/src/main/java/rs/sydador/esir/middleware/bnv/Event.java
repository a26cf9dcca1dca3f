/*
 * Event codes with an optional value. fromCode maps a received byte to a constant, and setValue
 * attaches a value to it.
 */
package rs.sydador.esir.middleware.bnv;

public enum Event {
    SlaveReset(-15, 0),
    ReadNote(-17, 1),
    CreditNote(-18, 1),
    NoteRejecting(-19, 0),
    NoteRejected(-20, 0),
    NoteStacking(-52, 0),
    NoteStacked(-21, 0),
    SafeNoteJam(-22, 0),
    UnsafeNoteJam(-23, 0),
    Disabled(-24, 0),
    FraudAttempt(-26, 1),
    StackerFull(-25, 0),
    NoteClearedFromFront(-31, 1),
    NoteClearedToCashbox(-30, 1),
    CashboxRemoved(-29, 0),
    CashboxReplaced(-28, 0),
    ChannelDisable(-75, 0),
    Initialising(-74, 0),

    Unknown(-1, 0);

    /**
     * code and value are mutable fields on shared enum constants, so a value set through setValue
     * stays until it is set again, for every holder of that constant.
     */
    private int code;
    private final int valueLength;
    private int value;

    Event(int code, int valueLength) {
        this.code = code;
        this.valueLength = valueLength;
    }

    public int getCode() {
        return code;
    }

    private Event setCode(byte code) {
        this.code = code;
        return this;
    }

    public int getValueLength() {
        return valueLength;
    }

    public int getValue() {
        return value;
    }

    public Event setValue(int value) {
        this.value = value;
        return this;
    }

    /**
     * Compares the signed byte with each int code. A code that matches nothing returns the single
     * Unknown constant with its code overwritten, so getCode reports the last unmatched code.
     */
    public static Event fromCode(byte code) {
        for (Event event : Event.values()) {
            if (event.code == code) {
                return event;
            }
        }

        return Unknown.setCode(code);
    }
}
