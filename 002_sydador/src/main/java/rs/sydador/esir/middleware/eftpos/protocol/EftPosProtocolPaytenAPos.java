/*
 * Drives a payment terminal that exchanges JSON over the EftPos byte channel. Each operation
 * serializes a request that wraps either a Status (for ping) or a Financial command (sale, void or
 * refund), then flushes the channel and writes the request. isResponseReady drains the bytes that
 * arrive, parses them as one JSON document and stores the result in lastResponse. getResponse maps
 * lastResponse into the common Response, so it has something to report only after isResponseReady
 * has returned true; otherwise it returns a not-ready failure.
 */
package rs.sydador.esir.middleware.eftpos.protocol;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.eftpos.EftPos;
import rs.sydador.esir.middleware.eftpos.EftPosException;
import rs.sydador.esir.middleware.eftpos.protocol.payten.apos.Financial;
import rs.sydador.esir.middleware.eftpos.protocol.payten.apos.PaytenServiceRequest;
import rs.sydador.esir.middleware.eftpos.protocol.payten.apos.PaytenServiceResponse;
import rs.sydador.esir.middleware.eftpos.protocol.payten.apos.Status;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class EftPosProtocolPaytenAPos extends EftPosProtocol {
    private static final Logger logger = LoggerFactory.getLogger(EftPosProtocolPaytenAPos.class);

    public static final String PROTOCOL_NAME = "Payten APos";

    /**
     * Most recent parsed reply. isResponseReady writes it and getResponse reads it; each
     * successful read replaces it, and nothing here clears it.
     */
    private PaytenServiceResponse lastResponse = null;

    static {
        // Registers under PROTOCOL_NAME when this class is initialized; the factory's own static
        // block maps the same name to this same class.
        EftPosProtocolFactory.register(EftPosProtocolPaytenAPos.class, PROTOCOL_NAME);
    }

    /**
     * The Context is accepted only to match the constructor the factory invokes by reflection, and
     * it is ignored.
     */
    @SuppressWarnings("unused")
    public EftPosProtocolPaytenAPos(Context context) {
    }

    @Override
    public void ping(EftPos eftPos, int transactionId) throws EftPosException {
        try {
            // ping command
            send(eftPos, new PaytenServiceRequest(new Status()));
        } catch (Exception e) {
            // e.toString() keeps the exception class name and message in the text, but the
            // exception is not attached as a cause.
            throw new EftPosException(e.toString());
        }
    }

    @Override
    public void charge(EftPos eftPos, int transactionId, BigDecimal amount, boolean print)
            throws EftPosException {
        try {
            // financial sale command
            send(eftPos, new PaytenServiceRequest(Financial.createSale(amount.toString(), transactionId)));
        } catch (Exception e) {
            throw new EftPosException(e.toString());
        }
    }

    @Override
    public void reversal(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print)
            throws EftPosException {
        try {
            // financial void command
            send(eftPos, new PaytenServiceRequest(Financial.createVoid(invoiceNumber, amount.toString(), transactionId)));
        } catch (Exception e) {
            throw new EftPosException(e.toString());
        }
    }

    @Override
    public void refund(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print)
            throws EftPosException {
        try {
            // financial refund command
            send(eftPos, new PaytenServiceRequest(Financial.createRefund(invoiceNumber, amount.toString(), transactionId)));
        } catch (Exception e) {
            throw new EftPosException(e.toString());
        }
    }

    @Override
    public boolean isResponseReady(EftPos eftPos) {
        // Returns early when nothing is waiting, so no buffer is allocated on an idle poll.
        if (!eftPos.isDataAvailable()) {
            return false;
        }

        // The reply is assembled in one fixed 64 KiB buffer, and pos counts the bytes stored so
        // far.
        byte[] data = new byte[65536];
        int pos = 0;
        while (eftPos.isDataAvailable()) {
            try {
                // Reads exactly the reported available count, then pauses 50 ms so the rest of the
                // reply can arrive. The loop ends only after a pause in which no new data shows
                // up. A failed read is logged and polling continues.
                byte[] buf = eftPos.readBytes(eftPos.bytesAvailable());
                System.arraycopy(buf, 0, data, pos, buf.length);
                pos += buf.length;
                // Make sure we receive everything
                Thread.sleep(50);
            } catch (Exception e) {
                logger.error("Exception", e);
            }
        }

        // If every read failed or returned nothing, the poll counts as not ready and the previous
        // lastResponse is kept.
        if (pos == 0) {
            return false;
        }

        // Decoding happens only after all chunks are joined, so a multi-byte UTF-8 character split
        // across two reads still decodes correctly.
        String json = new String(Arrays.copyOf(data, pos), StandardCharsets.UTF_8);
        logger.debug("Response: {}", json);

        lastResponse = Utils.fromJson(json, PaytenServiceResponse.class);

        return true;
    }

    @Override
    public Response getResponse(EftPos eftPos, int requestTransactionId, TransactionType transactionType) {
        Response response = new Response();

        // No reply, no response body, or a body with neither a financial nor a status part yields
        // failure code 900 with the current time; transactionId stays 0.
        if (lastResponse == null || lastResponse.response == null
                || (lastResponse.response.financial == null && lastResponse.response.status == null)) {
            response.success = false;
            response.statusCode = "900";
            response.responseText = "Aplikacija za pla\u0107anje karticama nije spremna.";
            response.transactionDateTime = new Date();
            return response;
        }

        // When a reply carries both a financial and a status part, the financial part wins.
        if (lastResponse.response.financial != null) {
            // Transform financial data into EftPosProtocol.Response
            Financial financial = lastResponse.response.financial;
            response.transactionId = requestTransactionId;
            // Success gives status "000"; any other outcome gives "900" with success false.
            response.success = financial.isSuccess();
            response.statusCode = financial.isSuccess() ? "000" : "900";
            response.transactionDateTime = new Date();
            // Each lookup is guarded because id and card may be absent; a missing part leaves the
            // field null.
            response.terminalId = financial.id != null ? financial.id.terminal : null;
            response.merchantId = financial.id != null ? financial.id.merchant : null;
            response.invoiceNumber = financial.id != null ? financial.id.invoice : null;
            response.approvalNumber = financial.id != null ? financial.id.authorization : null;
            response.rrn = financial.id != null ? financial.id.reference : null;
            response.cardNumber = financial.id != null && financial.id.card != null ? financial.id.card.pan : null;
            // This protocol never supplies a card expiry date.
            response.cardExpiryDate = null;
            response.cardName = financial.id != null && financial.id.card != null ? financial.id.card.name : null;
            // Uses the terminal's message when a result is present. Without one, the text is null
            // on success and a fixed generic error text on failure.
            response.responseText = financial.result != null ? financial.result.message : financial.isSuccess() ? null : "Nedefinisana gre\u0161ka";
            response.cardHolderVerificationType = financial.flags != null && financial.flags.cvm != null ? financial.flags.cvm.getCardHolderVerificationType() : null;
            response.applicationName = financial.emv != null ? financial.emv.aidLabel : null;
            response.applicationId = financial.emv != null ? financial.emv.aid : null;
            response.cardEntryType = financial.id != null && financial.id.card != null ? financial.id.card.getCardEntryType() : null;
        } else {
            // Transform status data into EftPosProtocol.Response
            if (lastResponse.response.config != null) {
                response.applicationName = lastResponse.response.config.applicationVersion;
                if (lastResponse.response.config.acquirerData != null && !lastResponse.response.config.acquirerData.isEmpty()) {
                    response.terminalId = lastResponse.response.config.acquirerData.get(0).acquirerTid;
                    response.merchantId = lastResponse.response.config.acquirerData.get(0).acquirerMid;
                }
            }
            // status is non-null here, because the guard at the top rejected replies that lack
            // both a financial and a status part.
            response.responseCode = lastResponse.response.status.code;
            response.responseText = lastResponse.response.status.message;
        }

        return response;
    }

    private void send(EftPos eftPos, PaytenServiceRequest request) throws EftPosException {
        logger.debug("Request: {}", Utils.toJson(request));
        // Every send flushes the channel before writing; the request is logged as JSON text and
        // written as the bytes of that same object.
        eftPos.flush();
        eftPos.writeBytes(Utils.toJsonBytes(request));
    }
}
