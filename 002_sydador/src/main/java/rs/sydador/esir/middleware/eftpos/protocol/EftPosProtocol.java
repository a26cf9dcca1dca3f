/*
 * Defines the contract that terminal protocol handlers implement, plus the shared data types they
 * report back. A caller starts an operation with ping, charge, reversal or refund, polls
 * isResponseReady, and then calls getResponse with the same transaction id to get a Response.
 * Response is the common result shape and is read from JSON. Slips models receipt content as an
 * ordered list of slips, and each slip is a list of printable items: metrics, line breaks or text.
 */
package rs.sydador.esir.middleware.eftpos.protocol;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import rs.sydador.esir.middleware.eftpos.EftPos;
import rs.sydador.esir.middleware.eftpos.EftPosException;
import rs.sydador.esir.middleware.printer.Printer;

@SuppressWarnings("unused")
public abstract class EftPosProtocol {

    public enum TransactionType {Charge, Reversal, Refund, Ping}

    /**
     * Each entry method carries a short code, returned by getShortName, alongside its constant
     * name.
     */
    public enum CardEntryType {
        Other("O"),
        Chip("C"),
        Fallback("FB"),
        Swipe("SW"),
        Contactless("CL"),
        ManualCardEntry("ME"),
        InstantPayment("IP");

        private final String shortName;

        CardEntryType(String name) {
            this.shortName = name;
        }

        public String getShortName() {
            return shortName;
        }
    }

    public enum CardHolderVerificationType {Other, NoVerification, Pin, Signature, PinAndSignature}

    /**
     * Unknown JSON properties are skipped, so a source that sends extra fields still binds into
     * this class without a parse error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        public int transactionId;
        public boolean success;
        public String statusCode;
        /**
         * Read and written as a string with milliseconds and an ISO offset, for example
         * 2024-01-31T10:15:30.000+01:00 in that shape; the named zone is used when formatting.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        public Date transactionDateTime;
        public String terminalId;
        public String merchantId;
        public BigDecimal amount;
        public String invoiceNumber;
        public String approvalNumber;
        public String rrn;
        public String authorizationResponseCode;
        public String cardNumber;
        public String cardExpiryDate;
        public String cardName;
        public String responseText;
        public String responseCode;
        public String transactionStatus;
        public CardHolderVerificationType cardHolderVerificationType;
        public String applicationName;
        public String applicationId;
        public String cryptogramData;
        public CardEntryType cardEntryType;
        public List<String> printLines;
        public Slips slips;
        /**
         * Boxed Boolean rather than boolean, so a missing value stays null and can be told apart
         * from false.
         */
        public Boolean isRefundable;
        public Boolean isVoidable;
    }

    public abstract void ping(EftPos eftPos, int transactionId) throws EftPosException;

    public abstract void charge(EftPos eftPos, int transactionId, BigDecimal amount, boolean print)
            throws EftPosException;

    public abstract void reversal(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print)
            throws EftPosException;

    public abstract void refund(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print)
            throws EftPosException;

    /**
     * Polled by callers to learn whether a result can be fetched with getResponse.
     */
    public abstract boolean isResponseReady(EftPos eftPos);

    /**
     * The transaction type is passed along so that an implementation can shape the result for the
     * kind of request it answers.
     */
    public abstract Response getResponse(EftPos eftPos, int transactionId, TransactionType transactionType)
            throws EftPosException;

    /**
     * An ordered list of slips; the named subclass gives the Response field a concrete list type.
     */
    public static class Slips extends LinkedList<Slip> {
    }

    /**
     * NON_NULL leaves null fields out when this is written as JSON; the nested classes below do
     * the same.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Slip {
        public List<Printable> printables;

        @JsonInclude(JsonInclude.Include.NON_NULL)
        public static class Printable {
            public Metrics metrics;
            public NewLine newline;
            public Text text;

            public enum Size {small, medium, large, xlarge}

            public enum Align {
                LEFT,
                RIGHT,
                CENTER;

                /**
                 * Maps each constant one to one onto the printer's own alignment enum.
                 */
                public Printer.Align toPrinterAlign() {
                    if (this == LEFT) {
                        return Printer.Align.Left;
                    } else if (this == RIGHT) {
                        return Printer.Align.Right;
                    } else if (this == CENTER) {
                        return Printer.Align.Center;
                    } else {
                        return null;
                    }
                }
            }

            @JsonInclude(JsonInclude.Include.NON_NULL)
            public static class Metrics {
                public boolean bold;
                public boolean italic;
                public String font;
                public Size size;
            }

            @JsonInclude(JsonInclude.Include.NON_NULL)
            public static class Text {
                public int left;
                public int right;
                public Align align;
                public String text;
            }

            @JsonInclude(JsonInclude.Include.NON_NULL)
            public static class NewLine {
                public String empty;
            }
        }
    }
}
