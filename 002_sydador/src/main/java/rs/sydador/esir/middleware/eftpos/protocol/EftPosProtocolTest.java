/*
 * Simulates a terminal without hardware so that the payment flow can run end to end. Each request
 * method clears any earlier transaction, stores its type, id and data in fields, and sets a future
 * ready time. isResponseReady turns true once the clock passes that time, and getResponse builds a
 * canned Response for the matching id and then clears the state. Certain charge or refund amounts
 * select longer delays or failure results. Only one transaction is held at a time, so starting a
 * new one discards the old one.
 */
package rs.sydador.esir.middleware.eftpos.protocol;

import java.math.BigDecimal;
import java.util.Date;

import rs.sydador.esir.middleware.eftpos.EftPos;
import rs.sydador.esir.middleware.eftpos.EftPosException;
import rs.sydador.esir.middleware.system.Context;

@SuppressWarnings("FieldCanBeLocal")
public class EftPosProtocolTest extends EftPosProtocol {
    /**
     * Special amounts are matched with compareTo, so scale does not matter: 91.00 matches 91 just
     * as 91 does.
     */
    private static final BigDecimal AMOUNT_WAIT_1MIN = new BigDecimal("91");
    private static final BigDecimal AMOUNT_WAIT_2MIN = new BigDecimal("92");
    /**
     * 93 waits 130 s and then reports a timeout; 94 waits the default 5 s and then reports a user
     * cancel.
     */
    private static final BigDecimal AMOUNT_TIMEOUT = new BigDecimal("93");
    private static final BigDecimal AMOUNT_USER_CANCELLED = new BigDecimal("94");

    // State variables
    private TransactionType transactionType;
    /**
     * The state fields are all null when no transaction is pending.
     */
    private Integer transactionId;
    private BigDecimal amount;
    private String invoiceNumber;
    /**
     * Absolute epoch milliseconds after which the response counts as ready.
     */
    private Long responseReadyTs;

    @SuppressWarnings("unused")
    public EftPosProtocolTest(Context context) {
    }

    @Override
    public void ping(EftPos eftPos, int transactionId) throws EftPosException {
        clearTransaction();
        transactionType = TransactionType.Ping;
        this.transactionId = transactionId;
        // A ping becomes ready after 200 ms.
        responseReadyTs = System.currentTimeMillis() + 200;
    }

    @Override
    public void charge(EftPos eftPos, int transactionId, BigDecimal amount, boolean print)
            throws EftPosException {
        clearTransaction();
        transactionType = TransactionType.Charge;
        this.transactionId = transactionId;
        this.amount = amount;
        // The charge delay is chosen from the amount; see amountToResponseReadyTs.
        amountToResponseReadyTs(amount);
    }

    @Override
    public void reversal(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print)
            throws EftPosException {
        clearTransaction();
        transactionType = TransactionType.Reversal;
        this.transactionId = transactionId;
        this.invoiceNumber = invoiceNumber;
        // A reversal always waits 5 s and does not store the amount, so it never takes the timeout
        // or cancel paths.
        responseReadyTs = System.currentTimeMillis() + 5000;
    }

    @Override
    public void refund(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print)
            throws EftPosException {
        clearTransaction();
        transactionType = TransactionType.Refund;
        this.transactionId = transactionId;
        this.amount = amount;
        // A refund uses the same amount-to-delay table as a charge.
        amountToResponseReadyTs(amount);
    }

    @Override
    public boolean isResponseReady(EftPos eftPos) {
        // Uses a strict comparison with the clock; a null time, meaning nothing is pending or the
        // result was already fetched, gives false.
        return responseReadyTs != null && System.currentTimeMillis() > responseReadyTs;
    }

    @Override
    public Response getResponse(EftPos eftPos, int requestTransactionId, TransactionType requestTransactionType)
            throws EftPosException {

        // The active check must come first: transactionId is set together with transactionType, so
        // after the check the Integer unboxes without a null. The ready time is not checked here.
        if (!hasActiveTransaction() || this.transactionId != requestTransactionId) {
            throw new EftPosException("Unable to find transaction with transactionId " + requestTransactionId);
        }

        Response response = new Response();

        // The stored type picks the branch; the requestTransactionType argument is not consulted.
        switch (transactionType) {
            case Ping:
                response.transactionId = requestTransactionId;
                response.success = false;
                response.statusCode = "200";
                response.transactionDateTime = new Date();
                break;
            case Charge:
            case Refund:
                response.transactionId = requestTransactionId;
                response.success = true;
                response.statusCode = "000";
                response.transactionDateTime = new Date();
                response.terminalId = "T123456";
                response.merchantId = "M654321";
                // Numbers are derived from the id and zero-padded to six digits. For id 42 this
                // gives invoice 000042, approval 100042 and rrn 200042; ids past six digits simply
                // print wider.
                response.invoiceNumber = String.format("%06d", requestTransactionId);
                response.approvalNumber = String.format("%06d", 100000 + requestTransactionId);
                response.rrn = String.format("%06d", 200000 + requestTransactionId);
                response.authorizationResponseCode = "001";
                response.cardNumber = "123456******7890";
                response.cardExpiryDate = "0000";
                response.cardName = "MASTERCARD";
                response.responseText = "TRANS. IZVRSENA";
                response.cardHolderVerificationType = CardHolderVerificationType.NoVerification;
                response.applicationName = "Debit Mastercard";
                response.applicationId = "A0000000041010";
                response.cryptogramData = "ARQC: 0123456789ABCDEF";
                response.cardEntryType = CardEntryType.Contactless;

                // Amounts 93 and 94 turn the success built above into failure codes 510 and 500
                // with invoice 000000 and card data cleared; terminal, merchant, approval and rrn
                // values stay as set.
                if (this.amount.compareTo(AMOUNT_TIMEOUT) == 0) {
                    // Simulate timeout
                    response.success = false;
                    response.statusCode = "510";
                    response.invoiceNumber = String.format("%06d", 0);
                    response.cardNumber = null;
                    response.cardName = null;
                    response.responseText = "NEMA ODGOVORA";
                    response.applicationName = null;
                    response.applicationId = null;
                    response.cryptogramData = null;
                    response.cardEntryType = CardEntryType.ManualCardEntry;
                } else if (this.amount.compareTo(AMOUNT_USER_CANCELLED) == 0) {
                    // Simulate user cancelled
                    response.success = false;
                    response.statusCode = "500";
                    response.invoiceNumber = String.format("%06d", 0);
                    response.cardNumber = null;
                    response.cardName = null;
                    response.responseText = "KORISNIK PREKINUO";
                    response.applicationName = null;
                    response.applicationId = null;
                    response.cryptogramData = null;
                    response.cardEntryType = CardEntryType.ManualCardEntry;
                }

                break;
            case Reversal:
                response.transactionId = requestTransactionId;
                response.success = true;
                response.statusCode = "000";
                response.transactionDateTime = new Date();
                response.terminalId = "T123456";
                response.merchantId = "M654321";
                // A reversal echoes back the invoice number given in the request.
                response.invoiceNumber = this.invoiceNumber;
                response.approvalNumber = String.format("%06d", 100000 + requestTransactionId);
                response.rrn = null;
                response.authorizationResponseCode = "000";
                response.cardNumber = "123456******7890";
                response.cardExpiryDate = "0000";
                response.cardName = "MASTERCARD";
                response.responseText = null;
                response.cardHolderVerificationType = CardHolderVerificationType.NoVerification;
                response.applicationName = "Debit Mastercard";
                response.applicationId = "A0000000041010";
                response.cryptogramData = "ARQC: 0123456789ABCDEF";
                response.cardEntryType = CardEntryType.Contactless;
                break;
        }

        // State is cleared after the response is built, so a second getResponse for the same id
        // throws.
        clearTransaction();

        return response;
    }

    /**
     * For example, 91 gives now + 60000 ms (1 min), 92 gives 120000, 93 gives 130000, and any
     * other amount gives 5000.
     */
    private void amountToResponseReadyTs(BigDecimal amount) {
        if (amount.compareTo(AMOUNT_WAIT_1MIN) == 0) {
            responseReadyTs = System.currentTimeMillis() + 60000;
        } else if (amount.compareTo(AMOUNT_WAIT_2MIN) == 0) {
            responseReadyTs = System.currentTimeMillis() + 120000;
        } else if (amount.compareTo(AMOUNT_TIMEOUT) == 0) {
            responseReadyTs = System.currentTimeMillis() + 130000;
        } else {
            responseReadyTs = System.currentTimeMillis() + 5000;
        }
    }

    /**
     * Resets all five fields, so isResponseReady returns false until the next request.
     */
    private void clearTransaction() {
        transactionType = null;
        transactionId = null;
        amount = null;
        invoiceNumber = null;
        responseReadyTs = null;
    }

    /**
     * The type alone marks an active transaction, because every request method sets it together
     * with the id.
     */
    private boolean hasActiveTransaction() {
        return transactionType != null;
    }
}
