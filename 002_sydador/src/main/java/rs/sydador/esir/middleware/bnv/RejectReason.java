/*
 * Maps numeric reject codes 0 to 28 to named constants, with Unknown as the fallback for any other
 * code.
 */
package rs.sydador.esir.middleware.bnv;

public enum RejectReason {
    NoteAccepted(0),
    NoteLengthIncorrect(1),
    NoteAverageIncorrect(2),
    NoteCoastlineIncorrect(3),
    NoteGraphFail(4),
    NoteBuriedFail(5),
    ChannelInhibited(6),
    SecondNoteInserted(7),
    RejectedByHost(8),
    CrossChannelError(9),
    RearSensorFail(10),
    NoteTooLong(11),
    DisabledByHost(12),
    MechanismSlow(13),
    StrimmingAttemptDetected(14),
    FraudChannelReject(15),
    NoNotesInserted(16),
    PeakDetectFail(17),
    TwistedNoteDetected(18),
    EscrowTimeout(19),
    BarCodeReadFail(20),
    RearSensorFail2(21),
    SlotFail1(22),
    SlotFail2(23),
    LensOverSample(24),
    WidthDetectFail(25),
    ShortNoteDetected(26),
    NotePayout(27),
    UnableToStackNote(28),

    Unknown(-1);

    /**
     * Mutable so that Unknown can carry the code that was actually received.
     */
    private int code;

    RejectReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private RejectReason setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * Linear scan over the constants. For an unmatched code such as 40 it rewrites the shared
     * Unknown, so RejectReason.Unknown.getCode() returns 40 until another unmatched code replaces
     * it.
     */
    public static RejectReason fromCode(int code) {
        for (RejectReason rejectReason : RejectReason.values()) {
            if (rejectReason.code == code) {
                return rejectReason;
            }
        }

        return Unknown.setCode(code);
    }
}
