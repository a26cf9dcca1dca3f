/*
 * Models a card payment request and its reply as JSON, with nested classes for identifiers,
 * amounts, options, EMV data, verification flags and the result. The factory methods build sale,
 * void and refund requests in RSD with Serbian text and printing on; void and refund also name the
 * original invoice. On the reply side, isSuccess checks the result code, while Card and Cvm
 * translate the terminal's strings into the EftPosProtocol enums.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Financial {
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Id {
        public String ecr;
        public String invoice;
        public String authorization;
        public String batch;
        public Card card;
        public String merchant;
        public String reference;
        public String terminal;
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Amounts {
        public String base;
        public String currencyCode;

        /**
         * Defaults the currency to RSD so every request names one.
         */
        public Amounts() {
            this.currencyCode = "RSD";
        }

        /**
         * The amount is kept as the caller's string and is not parsed or checked here.
         */
        public Amounts(String amount) {
            this.currencyCode = "RSD";
            this.base = amount;
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Options {
        public String language;
        public String print;

        /**
         * Defaults request Serbian text and a printed receipt, sent as the strings "sr" and
         * "true".
         */
        public Options() {
            this.language = "sr";
            this.print = "true";
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Emv {
        public String aid;
        public String aidLabel;
        public Cryptogram cryptogram1;
        public Cryptogram cryptogram2;
        public String ctq;
        public String ttq;
        public String tvr;
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Flags {
        public Cvm cvm;
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Cvm {
        public String signature;
        public String pinOnline;
        public String pinOffline;

        /**
         * Checks in priority order against the exact text "true": online PIN plus signature, then
         * online PIN, then offline PIN, then signature alone. For example, pinOnline "false",
         * pinOffline "true" and signature "true" give Pin, because only online PIN combines with
         * signature. A null value or any other text counts as not set.
         */
        public EftPosProtocol.CardHolderVerificationType getCardHolderVerificationType() {
            if (pinOnline != null && pinOnline.equals("true") && signature != null && signature.equals("true")) {
                return EftPosProtocol.CardHolderVerificationType.PinAndSignature;
            }

            if (pinOnline != null && pinOnline.equals("true")) {
                return EftPosProtocol.CardHolderVerificationType.Pin;
            }

            if (pinOffline != null && pinOffline.equals("true")) {
                return EftPosProtocol.CardHolderVerificationType.Pin;
            }

            if (signature != null && signature.equals("true")) {
                return EftPosProtocol.CardHolderVerificationType.Signature;
            }

            return EftPosProtocol.CardHolderVerificationType.NoVerification;
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Cryptogram {
        public String type;
        public String value;
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Card {
        public String bin;
        public String cardInterface;
        public String name;
        public String pan;
        public String hashedPAN;

        /**
         * Returns null when no interface was reported, otherwise maps the known strings.
         * Contactless MSR, contact sync and unknown values fall through to Other; for example
         * "contactEMV" gives Chip and "contactlessMSR" gives Other.
         */
        public EftPosProtocol.CardEntryType getCardEntryType() {
            if (cardInterface == null) {
                return null;
            }
            if (INTERFACE_CONTACT_EMV.equals(cardInterface)) {
                return EftPosProtocol.CardEntryType.Chip;
            }
            if (INTERFACE_CONTACTLESS_EMV.equals(cardInterface)) {
                return EftPosProtocol.CardEntryType.Contactless;
            }
            if (INTERFACE_MANUAL.equals(cardInterface)) {
                return EftPosProtocol.CardEntryType.ManualCardEntry;
            }
            if (INTERFACE_MSR.equals(cardInterface)) {
                return EftPosProtocol.CardEntryType.Swipe;
            }
            return EftPosProtocol.CardEntryType.Other;
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FinancialResult {
        public String code;
        public String message;
    }

    /**
     * Transaction type names that the factory methods write into the transaction field.
     */
    public static String TRANSACTION_SALE = "sale";
    public static String TRANSACTION_VOID = "void";
    public static String TRANSACTION_REFUND = "refund";

    /**
     * Result code of an approved reply, compared case-sensitively by isSuccess.
     */
    public static String RESULT_OK = "Approved";

    /**
     * Interface names the terminal reports in Card.cardInterface, as read by getCardEntryType.
     */
    public static String INTERFACE_MSR = "MSR";
    public static String INTERFACE_CONTACT_EMV = "contactEMV";
    public static String INTERFACE_CONTACTLESS_MSR = "contactlessMSR";
    public static String INTERFACE_CONTACTLESS_EMV = "contactlessEMV";
    public static String INTERFACE_CONTACT_SYNC = "contactSync";
    public static String INTERFACE_MANUAL = "manual";

    public String transaction;
    public Financial.Id id;
    public Financial.Amounts amounts;
    public Financial.Options options;
    public String dateTime;
    public Financial.Emv emv;
    public Financial.Flags flags;
    public Financial.FinancialResult result;

    /**
     * Sets only the transaction type, amount and default options; the id block stays null and is
     * omitted from the JSON.
     */
    public static Financial createSale(String amount, int transactionId) {
        Financial financial = new Financial();
        long uniqueId = (System.currentTimeMillis() / 1000) % 100000000;

        financial.transaction = TRANSACTION_SALE;
        financial.amounts = new Financial.Amounts(amount);
        financial.options = new Financial.Options();

        return financial;
    }

    /**
     * Builds a void of an earlier invoice. The ECR id is the current time in seconds cut to its
     * last eight digits: 1712345678901 ms gives 1712345678 s, and 1712345678 % 100000000 =
     * 12345678. Two calls in the same second therefore get the same id.
     */
    public static Financial createVoid(String invoiceId, String amount, int transactionId) {
        Financial financial = new Financial();
        long uniqueId = (System.currentTimeMillis() / 1000) % 100000000;

        financial.transaction = TRANSACTION_VOID;
        financial.id = new Financial.Id();
        financial.id.ecr = Long.toString(uniqueId);
        financial.id.invoice = invoiceId;
        financial.amounts = new Financial.Amounts(amount);
        financial.options = new Financial.Options();

        return financial;
    }

    /**
     * Same as createVoid except for the refund type; the ECR id and defaults are built the same
     * way.
     */
    public static Financial createRefund(String invoiceId, String amount, int transactionId) {
        Financial financial = new Financial();
        long uniqueId = (System.currentTimeMillis() / 1000) % 100000000;

        financial.transaction = TRANSACTION_REFUND;
        financial.id = new Financial.Id();
        financial.id.ecr = Long.toString(uniqueId);
        financial.id.invoice = invoiceId;
        financial.amounts = new Financial.Amounts(amount);
        financial.options = new Financial.Options();

        return financial;
    }

    /**
     * JsonIgnore keeps this out of the serialized JSON; gives false when no result block was
     * received.
     */
    @JsonIgnore
    public boolean isSuccess() {
        return result != null && RESULT_OK.equals(result.code);
    }
}
