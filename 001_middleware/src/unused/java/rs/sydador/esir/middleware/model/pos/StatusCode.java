/*
 * Status codes with short messages: 0 means OK, negative codes are general or printing failures,
 * and positive codes name a specific fault such as paper, power, e-mail or licence.
 */
package rs.sydador.esir.middleware.model.pos;

public class StatusCode {
    public static int OK = 0;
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

    /**
     * Message constants match codes by name, as MESSAGE_ERROR_PAPER goes with ERROR_PAPER.
     */
    public static final String MESSAGE_OK = "OK";
    public static final String MESSAGE_ERROR_OUT_OF_PAPER = "Out of paper";
    public static final String MESSAGE_ERROR_OVERHEAT = "Overheat";
    public static final String MESSAGE_ERROR_QRCODE = "Qrcode generating error";
    public static final String MESSAGE_ERROR_PAPER = "Paper error";
    public static final String MESSAGE_ERROR_LOW_POWER = "Low power";
    public static final String MESSAGE_ERROR_EMAIL = "E-mail error";
}
