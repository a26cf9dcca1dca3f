/*
 * Defines int result codes and English message strings. The codes are 0 for success and negative
 * values for the two OTHER cases. Codes 1–11 cover paper, printer, power, e-mail, licence and
 * storage conditions, 21–28 cover EFTPOS states, and 51 covers eFaktura. Each MESSAGE_ constant
 * pairs by name suffix with a code of the same suffix.
 */
package rs.sydador.esir.middleware.model.pos;

public class StatusCode {
    public static int OK = 0;

    /**
     * These are the only negative codes, so a sign test tells them apart from every specific code.
     */
    public static int ERROR_OTHER = -1;
    public static int ERROR_PRINTING_OTHER = -2;

    public static int ERROR_OUT_OF_PAPER = 1;
    public static int ERROR_OVERHEAT = 2;
    public static int ERROR_QRCODE = 3;
    public static int ERROR_PAPER = 4;
    public static int ERROR_LOW_POWER = 5;
    public static int ERROR_EMAIL = 6;
    public static int ERROR_LICENCE_EXPIRED = 7;
    public static int ERROR_STORAGE_FULL = 8;
    public static int ERROR_PRINTER_OFFLINE = 9;
    public static int ERROR_PRINTER_COVER_OPEN = 10;
    public static int ERROR_PRINTER_PAPER_JAM = 11;

    /**
     * The EFTPOS codes start at 21, which leaves 12–20 unused between the two groups.
     */
    public static int ERROR_EFTPOS_NOT_PRESENT = 21;
    public static int ERROR_EFTPOS_COMMUNICATION_ERROR = 22;
    public static int ERROR_EFTPOS_TRANSACTION_IN_PROGRESS = 23;
    public static int ERROR_EFTPOS_NO_TRANSACTION_IN_PROGRESS = 24;
    public static int ERROR_EFTPOS_TRANSACTION_EXPIRED = 25;
    public static int ERROR_EFTPOS_RESPONSE_PENDING = 26;
    public static int ERROR_EFTPOS_RESPONSE_TIMEOUT = 27;
    public static int ERROR_EFTPOS_TRANSACTION_FAILED = 28;

    public static int ERROR_EFAKTURA = 51;

    /**
     * Each message matches a code by suffix; for example, MESSAGE_ERROR_OVERHEAT goes with
     * ERROR_OVERHEAT = 2.
     */
    public static final String MESSAGE_OK = "OK";
    public static final String MESSAGE_ERROR_OUT_OF_PAPER = "Out of paper";
    public static final String MESSAGE_ERROR_OVERHEAT = "Overheat";
    public static final String MESSAGE_ERROR_QRCODE = "Qrcode generating error";
    public static final String MESSAGE_ERROR_PAPER = "Paper error";
    public static final String MESSAGE_ERROR_LOW_POWER = "Low power";
    public static final String MESSAGE_ERROR_EMAIL = "E-mail error";
    public static final String MESSAGE_ERROR_PRINTER_OFFLINE = "Printer offline";
    public static final String MESSAGE_ERROR_PRINTER_COVER_OPEN = "Printer cover open";
    public static final String MESSAGE_ERROR_PRINTER_PAPER_JAM = "Printer paper jam";

    /**
     * The EFTPOS messages leave out the device word, so code 27 pairs with just "Response
     * timeout".
     */
    public static final String MESSAGE_ERROR_EFTPOS_NOT_PRESENT = "Device is not present";
    public static final String MESSAGE_ERROR_EFTPOS_COMMUNICATION_ERROR = "Communication error";
    public static final String MESSAGE_ERROR_EFTPOS_TRANSACTION_IN_PROGRESS = "Transaction in progress";
    public static final String MESSAGE_ERROR_EFTPOS_NO_TRANSACTION_IN_PROGRESS = "No transaction in progress";
    public static final String MESSAGE_ERROR_EFTPOS_TRANSACTION_EXPIRED = "Transaction expired";
    public static final String MESSAGE_ERROR_EFTPOS_RESPONSE_PENDING = "Response pending";
    public static final String MESSAGE_ERROR_EFTPOS_RESPONSE_TIMEOUT = "Response timeout";
    public static final String MESSAGE_ERROR_EFTPOS_TRANSACTION_FAILED = "Transaction failed";
}
