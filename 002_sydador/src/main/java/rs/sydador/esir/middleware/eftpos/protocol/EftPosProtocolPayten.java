/*
 * Drives a payment terminal over a byte stream with an STX/ETX framed, LRC-checked protocol,
 * offering ping, sale, void and refund requests and a polling check for the terminal's reply. Each
 * request method fills a MessageRequest, wraps it in a Block and sends it. Block.send fails unless
 * the terminal answers the frame with a single ACK byte. Replies are collected by calling
 * isResponseReady repeatedly: it reads one framed block, lets Message.receive pick a message class
 * from the two-character type code, and turns a final answer or error into the shared lastResponse
 * field, which getResponse hands back. Hold, cancel and unknown messages are acknowledged but make
 * the poll return false, so the caller keeps polling until a final message arrives.
 */
package rs.sydador.esir.middleware.eftpos.protocol;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.github.binaryfoo.DecodedData;
import io.github.binaryfoo.EmvTags;
import io.github.binaryfoo.RootDecoder;
import io.github.binaryfoo.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.eftpos.EftPos;
import rs.sydador.esir.middleware.eftpos.EftPosException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Payten variant of EftPosProtocol; the only state carried from a request to its reply is
 * lastResponse, so results of overlapping conversations would overwrite each other.
 */
public class EftPosProtocolPayten extends EftPosProtocol
{
    private static final Logger logger = LoggerFactory.getLogger(EftPosProtocolPayten.class);

    public final static String PROTOCOL_NAME = "Payten";

    /**
     * Control bytes of the link: STX opens and ETX closes a frame, ACK and NAK acknowledge or
     * reject a whole frame, and FS separates the variable fields inside a message body.
     */
    public final static byte STX = 0x02;
    public final static byte ETX = 0x03;
    public final static byte EOT = 0x04;
    public final static byte ACK = 0x06;
    public final static byte NAK = 0x15;
    public final static byte FS = 0x1C;
    public final static byte RS = 0x1E;

    /**
     * Outcome of the most recent final reply, set by isResponseReady and read by getResponse;
     * ping, charge and reversal reset it to null before sending, so a stale result is not mistaken
     * for the new one.
     */
    private Response lastResponse = null;

    /**
     * The context argument is not read; nothing is configured at construction.
     */
    public EftPosProtocolPayten(Context context)
    {
    }

    @Override
    public void ping(EftPos eftPos, int transactionId) throws EftPosException
    {
        logger.debug("Ping (transactionId {})", transactionId);

        lastResponse = null;

        MessageRequest message = new MessageRequest();
        // transactionId becomes the four-digit sequential number, so only its last four decimal
        // digits reach the terminal (see MessageRequest.build).
        message.setSequentialNumber(transactionId);
        // A get-terminal-ID request serves as the liveness check; its answer arrives later through
        // isResponseReady like any other reply.
        message.setTransactionType(MessageRequest.TRANSACTION_TYPE_GET_TERMINAL_ID);

        Block block = new Block();
        block.setMessage(message);

        // send returns as soon as the terminal has ACKed the frame; it does not wait for the
        // transaction result, which must be polled.
        block.send(eftPos);
    }

    @Override
    public void charge(EftPos eftPos, int transactionId, BigDecimal amount, boolean print) throws EftPosException
    {
        logger.debug("Charge (transactionId {}, amount {})", transactionId, amount);

        // Cleared before sending so getResponse yields null until isResponseReady records the
        // reply to this sale.
        lastResponse = null;

        MessageRequest message = new MessageRequest();
        message.setSequentialNumber(transactionId);
        message.setTransactionType(MessageRequest.TRANSACTION_TYPE_SALE);
        // The amount is in major units here; build converts it to minor units, e.g. 12.50 is sent
        // as 1250.
        message.setAmount(amount);
        message.setReceiptPrint(print);

        Block block = new Block();
        block.setMessage(message);

        block.send(eftPos);
    }

    @Override
    public void reversal(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print) throws EftPosException
    {
        logger.debug("Reversal (transactionId {}, invoiceNumber {})", transactionId, invoiceNumber);

        lastResponse = null;

        MessageRequest message = new MessageRequest();
        message.setSequentialNumber(transactionId);
        message.setTransactionType(MessageRequest.TRANSACTION_TYPE_VOID_TRANSACTION);
        // The invoice number identifies the earlier transaction to void and is written raw
        // straight after the cashier ID, with no separator before it.
        message.setTransactionNumber(invoiceNumber);
        message.setAmount(amount);
        message.setReceiptPrint(print);

        Block block = new Block();
        block.setMessage(message);

        block.send(eftPos);
    }

    @Override
    public void refund(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print) throws EftPosException
    {
        logger.debug("Refund (transactionId {}, amount {})", transactionId, amount);

        MessageRequest message = new MessageRequest();
        message.setSequentialNumber(transactionId);
        // Same request layout as reversal, only with transaction type 05 instead of 10.
        message.setTransactionType(MessageRequest.TRANSACTION_TYPE_REFUND);
        message.setTransactionNumber(invoiceNumber);
        message.setAmount(amount);
        message.setReceiptPrint(print);

        Block block = new Block();
        block.setMessage(message);

        block.send(eftPos);
    }

    /**
     * Sends a cancel-current-transaction request and then blocks for one framed reply. A receive
     * failure propagates after Block.receive has already sent NAK.
     */
    private void cancelCurrentTransaction(EftPos eftPos) throws EftPosException
    {
        MessageCancelCurrentTransaction message = new MessageCancelCurrentTransaction();

        Block block = new Block();
        block.setMessage(message);
        block.send(eftPos);

        block = Block.receive(eftPos);

        // The reply is only logged; it does not touch lastResponse.
        logger.debug("Response: {}", Utils.toJson(block.message));
    }

    @Override
    public boolean isResponseReady(EftPos eftPos)
    {
        // Without pending bytes the poll returns false at once instead of starting a read, which
        // keeps each call short.
        if (!eftPos.isDataAvailable()) return false;

        try
        {
            // Reads a whole frame including STX, ETX and the LRC; a framing, parse or checksum
            // failure raises EftPosException after receive has sent NAK, and the catch below turns
            // it into false.
            Block block = Block.receive(eftPos);
            Message message = block.message;

            logger.debug("Response: {}", Utils.toJson(message));

            // Authorized and declined answers are both final and fill lastResponse; hold and
            // cancel replies fall through to the last branch.
            if (message instanceof MessageAnswer)
            {
                MessageAnswer messageAnswer = (MessageAnswer) message;

                // isAuthorized is true only for transaction flags 01 and 02; any other flag is
                // reported as a failure carrying the flag as statusCode.
                if (messageAnswer.isAuthorized())
                {
                    BigDecimal amount = messageAnswer.getAmount();
                    // The terminal sends minor units: e.g. '12345' is scaled to 12345.00 and
                    // divided by 100 keeping scale 2, giving 123.45. A missing amount field leaves
                    // the amount null.
                    if (amount != null)
                    {
                        // Amount is received in the smallest currency unit
                        amount = amount.setScale(2, RoundingMode.HALF_UP).divide(new BigDecimal("100"), RoundingMode.HALF_UP);
                    }

                    // A successful result copies the terminal, card, receipt and EMV details;
                    // statusCode stays unset on this path.
                    lastResponse = new Response();
                    // This is the sequential number echoed by the terminal, i.e. the last four
                    // digits of the request's transactionId, not necessarily the full id.
                    lastResponse.transactionId = messageAnswer.getSequentialNumber();
                    lastResponse.success = true;
                    lastResponse.transactionDateTime = messageAnswer.getTransactionDateTime();
                    lastResponse.terminalId = messageAnswer.getTid();
                    lastResponse.merchantId = messageAnswer.getMid();
                    lastResponse.amount = amount;
                    lastResponse.invoiceNumber = messageAnswer.getTransactionNumber();
                    lastResponse.rrn = messageAnswer.getRrn();
                    lastResponse.approvalNumber = messageAnswer.getAuthorizationCode();
                    lastResponse.responseCode = messageAnswer.getPrintResponseCode();
                    lastResponse.transactionStatus = messageAnswer.getPrintTransactionStatus();
                    lastResponse.cardNumber = messageAnswer.getCardNumber();
                    lastResponse.cardExpiryDate = messageAnswer.getExpirationDate();
                    lastResponse.cardName = messageAnswer.getCompanyName();
                    lastResponse.responseText = messageAnswer.getDisplayMessage();
                    lastResponse.cardEntryType = stringToCardEntryType(messageAnswer.getCardDataSource());

                    // EMV data exists only when the answer carried field 23, and its values may
                    // still be null if decoding failed inside EmvData.
                    EmvData emvData = messageAnswer.getEmvData();
                    if (emvData != null)
                    {
                        lastResponse.applicationId = emvData.getDedicatedFileName();
                        lastResponse.applicationName = emvData.getApplicationPreferredName();
                        lastResponse.cryptogramData = emvData.getApplicationCryptogram();
                    }
                } else
                {
                    // Failed
                    lastResponse = new Response();
                    // A declined answer keeps only the transaction flag and the display text; the
                    // other answer fields are not copied.
                    lastResponse.success = false;
                    lastResponse.statusCode = messageAnswer.getTransactionFlag();
                    lastResponse.responseText = messageAnswer.getDisplayMessage();
                }
            } else if (Message.MESSAGE_TYPE_EXTENDED_ERROR.equals(message.getMessageType()))
            {
                // Type 26 is always parsed as MessageExtendedError by Message.receive, so this
                // cast holds; its code is the field following the display message.
                MessageExtendedError messageExtendedError = (MessageExtendedError) message;

                // Failed
                lastResponse = new Response();
                lastResponse.success = false;
                lastResponse.statusCode = messageExtendedError.getCode();
                lastResponse.responseText = messageExtendedError.getDisplayMessage();
            } else if (Message.MESSAGE_TYPE_CARD_DATA.equals(message.getMessageType()))
            {
                // Type 22 is shared by MESSAGE_TYPE_ERROR and MESSAGE_TYPE_CARD_DATA and
                // Message.receive parses it as MessageError, so the cast holds; no status code is
                // available for it.
                MessageError messageError = (MessageError) message;

                // Failed
                lastResponse = new Response();
                lastResponse.success = false;
                lastResponse.responseText = messageError.getDisplayMessage();
            } else
            {
                // Any other message (holds, cancel responses, unknown types) is acknowledged so
                // the terminal can carry on, but the poll reports that no final result is ready
                // yet.
                eftPos.writeByte(ACK);
                return false;
            }

            // A final message is ACKed only after lastResponse has been filled from it.
            eftPos.writeByte(ACK);
            return true;
        } catch (EftPosException ex)
        {
            // lastResponse is left as it was; the NAK for the bad frame was already sent inside
            // Block.receive.
            logger.error("Exception", ex);
            return false;
        }
    }

    @Override
    public Response getResponse(EftPos eftPos, int requestTransactionId, TransactionType requestTransactionType) throws EftPosException
    {
        // Returns whatever the last final reply produced, or null if none arrived since it was
        // cleared; the transaction id and type arguments are not compared against it.
        return lastResponse;
    }

    private CardEntryType stringToCardEntryType(String value)
    {
        if (value == null) return null;
        if (value.equals("S")) return CardEntryType.Chip;
        if (value.equals("M")) return CardEntryType.Swipe;
        if (value.equals("C")) return CardEntryType.Contactless;
        if (value.equals("K")) return CardEntryType.ManualCardEntry;
        if (value.equals("I")) return CardEntryType.InstantPayment;
        return CardEntryType.Other;
    }

    /**
     * One frame on the wire: STX, the message body, ETX and a one-byte LRC. build produces the
     * whole frame at once for send, while receive reads a frame back byte by byte from EftPos.
     */
    private static class Block
    {
        private Message message;

        public Message getMessage()
        {
            return message;
        }

        public void setMessage(Message message)
        {
            this.message = message;
        }

        public byte[] build() throws EftPosException
        {
            // Fixed 8 KiB scratch buffer; a body longer than that makes ByteBuffer.put throw
            // BufferOverflowException.
            ByteBuffer bb = ByteBuffer.allocate(8 * 1024);
            // Start Of Text
            bb.put(STX);
            // Message
            message.build(bb);
            // End Of Text
            bb.put(ETX);
            // Longitudinal Redundancy Check
            byte lrc = 0;
            // The LRC is the XOR of every byte after STX up to and including ETX, which is why the
            // loop restarts at index 1. E.g. a body of '0','0' gives 0x30 ^ 0x30 ^ 0x03 = 0x03.
            // The loop ends with the position at the end, so the LRC is appended right after ETX.
            int length = bb.position();
            bb.position(1);
            while (bb.position() < length)
            {
                lrc ^= bb.get();
            }
            bb.put(lrc);
            // Return final message as byte array
            byte[] data = new byte[bb.position()];
            // position() now counts STX through LRC; rewinding and copying that many bytes drops
            // the unused rest of the buffer.
            bb.rewind();
            bb.get(data);
            return data;
        }

        public void send(EftPos eftPos) throws EftPosException
        {
            eftPos.flush();
            eftPos.writeBytes(build());

            // Exactly one byte is expected in reply; anything other than ACK, including NAK, fails
            // the send with the received byte shown in hex, e.g. 0x15 for NAK.
            byte b = eftPos.readByte();
            if (b != ACK)
            {
                logger.error("ACK not received");
                eftPos.flush();
                throw new EftPosException(String.format("Read failed: ack expected, 0x%02X received", b));
            }
        }

        /**
         * Reads one frame and returns it with its parsed message. Any failure on the way, whether
         * a wrong STX, a wrong ETX, a bad checksum or a parse error, sends NAK before the
         * exception is rethrown.
         */
        public static Block receive(EftPos eftPos) throws EftPosException
        {
            try
            {
                Block block = new Block();

                byte b = eftPos.readByte();
                if (b != STX) throw new EftPosException(String.format("Read failed: expected STX, received 0x%02X", b));
                // The running check on eftPos restarts right after STX, matching build, which
                // leaves STX out of the LRC.
                eftPos.resetLrc();

                block.setMessage(Message.receive(eftPos));

                // The sender's LRC equals the XOR of body and ETX, so folding it in with them
                // yields 0 for an intact frame; a nonzero getLrc is reported as a checksum error.
                eftPos.readByte(); // LRC
                if (eftPos.getLrc() != 0) throw new EftPosException("Read failed: invalid checksum");

                return block;
            } catch (EftPosException ex)
            {
                logger.warn("Exception", ex);
                eftPos.writeByte(NAK);
                throw ex;
            }
        }
    }

    /**
     * Base of all message bodies: a two-character ASCII type code followed by type-specific
     * content. Subclasses implement build for what is sent and parse for what is received; where a
     * direction does not apply the method throws EftPosException, and only
     * MessageCancelCurrentTransaction implements both.
     */
    public static abstract class Message
    {
        public static final String MESSAGE_TYPE_REQUEST = "00";
        public static final String MESSAGE_TYPE_ANSWER = "10";
        public static final String MESSAGE_TYPE_HOLD = "20";
        /**
         * ERROR and CARD_DATA share the code 22; receive parses it as MessageError, and
         * isResponseReady matches it through the CARD_DATA name.
         */
        public static final String MESSAGE_TYPE_ERROR = "22";
        public static final String MESSAGE_TYPE_CARD_DATA = "22";
        public static final String MESSAGE_TYPE_CANCEL_CURRENT_TRANSACTION_REQUEST = "23";
        public static final String MESSAGE_TYPE_CANCEL_CURRENT_TRANSACTION_RESPONSE = "24";
        public static final String MESSAGE_TYPE_EXTENDED_HOLD = "25";
        public static final String MESSAGE_TYPE_EXTENDED_ERROR = "26";
        public static final String MESSAGE_TYPE_SEND_MIFARE_COMMAND = "27";
        public static final String MESSAGE_TYPE_SEND_MIFARE_RESPONSE = "28";
        public static final String MESSAGE_TYPE_TRANSPORTATION_DEFERRED_AUTHORIZATION_INDICATION = "29";
        public static final String MESSAGE_TYPE_FUNCTION_PROCESSING_REQUEST = "31";
        public static final String MESSAGE_TYPE_FUNCTION_PROCESSING_RESPONSE = "32";
        public static final String MESSAGE_TYPE_INTERMEDIATE_TRANSPORTATION_TRANSACTION_INFORMATION = "33";
        public static final String MESSAGE_TYPE_INTERMEDIATE_TRANSPORTATION_TRANSACTION_INFORMATION_RESPONSE = "34";

        private String messageType;

        public String getMessageType()
        {
            return messageType;
        }

        public void setMessageType(String messageType)
        {
            this.messageType = messageType;
        }

        public abstract void build(ByteBuffer bb) throws EftPosException;

        public abstract Message parse(EftPos eftPos) throws EftPosException;

        /**
         * Reads the type code, hands the rest of the body to the matching subclass's parse, then
         * requires the closing ETX, which the parse methods leave unread. Unrecognized codes are
         * kept as raw bytes by MessageUnknown instead of being rejected, so the frame can still be
         * checked and acknowledged.
         */
        public static Message receive(EftPos eftPos) throws EftPosException
        {
            byte[] buf = eftPos.readBytes(2);
            // The code is the first two ASCII bytes of the body, e.g. '10' for an answer or '20'
            // for a hold.
            String identifier = new String(buf, 0, 2, StandardCharsets.US_ASCII);
            Message message;
            if (identifier.equals(MESSAGE_TYPE_ANSWER))
            {
                message = new MessageAnswer().parse(eftPos);
            } else if (identifier.equals(MESSAGE_TYPE_EXTENDED_HOLD))
            {
                message = new MessageExtendedHold().parse(eftPos);
            } else if (identifier.equals(MESSAGE_TYPE_HOLD))
            {
                message = new MessageHold().parse(eftPos);
            } else if (identifier.equals(MESSAGE_TYPE_CANCEL_CURRENT_TRANSACTION_RESPONSE))
            {
                message = new MessageCancelCurrentTransaction().parse(eftPos);
            } else if (identifier.equals(MESSAGE_TYPE_EXTENDED_ERROR))
            {
                message = new MessageExtendedError().parse(eftPos);
            } else if (identifier.equals(MESSAGE_TYPE_CARD_DATA))
            {
                // Code 22 lands here as MessageError whether it is meant as an error or as a card
                // data message.
                message = new MessageError().parse(eftPos);
            } else
            {
                message = new MessageUnknown().parse(eftPos);
            }
            byte b = eftPos.readByte(); // ETX
            if (b != ETX) throw new EftPosException(String.format("Read failed: expected ETX, received 0x%02X", b));
            return message;
        }

        /**
         * Reads one FS-terminated field. The FS is consumed, but an ETX is pushed back so the
         * caller's loop or Message.receive still sees the end of the body. An empty field, such as
         * two FS in a row, returns null instead of an empty string.
         */
        protected String getFieldValue(EftPos eftPos) throws EftPosException
        {
            StringBuilder sb = new StringBuilder();
            while (true)
            {
                byte b = eftPos.readByte();
                if (b == FS)
                {
                    break;
                } else if (b == ETX)
                {
                    eftPos.pushByte(b);
                    break;
                }
                // Each byte becomes one char directly, with no charset decoding.
                sb.append((char) b);
            }
            return sb.length() > 0 ? sb.toString() : null;
        }
    }

    /**
     * Outgoing transaction request. With the defaults, build writes a 15-byte ASCII header (type,
     * terminal ID, source ID, sequential number, transaction type, print flag, cashier ID), an
     * optional transaction number and then 26 field separators, of which only the amount, amount
     * exponent and currency fields carry values.
     */
    public static class MessageRequest extends Message
    {
        public static final String TRANSACTION_TYPE_INITIALIZATION = "00";
        public static final String TRANSACTION_TYPE_SALE = "01";
        public static final String TRANSACTION_TYPE_PREAUTHORIZATION = "02";
        public static final String TRANSACTION_TYPE_CASH_ADVANCE = "03";
        public static final String TRANSACTION_TYPE_PREAUTHORIZATION_COMPLETION = "04";
        public static final String TRANSACTION_TYPE_REFUND = "05";
        public static final String TRANSACTION_TYPE_OFFLINE_SALE = "06";
        public static final String TRANSACTION_TYPE_SALE_CASH = "07";
        public static final String TRANSACTION_TYPE_PAYSERVICES = "08";
        public static final String TRANSACTION_TYPE_BALANCE_INQUIRY = "09";
        public static final String TRANSACTION_TYPE_VOID_TRANSACTION = "10";
        public static final String TRANSACTION_TYPE_CANCEL_PREVIOUS_TRANSACTION = "11";
        public static final String TRANSACTION_TYPE_VOID_AUTHORIZATION = "12";
        public static final String TRANSACTION_TYPE_SALE_WITH_INSTALLMENTS = "20";
        public static final String TRANSACTION_TYPE_SETTLEMENT = "30";
        public static final String TRANSACTION_TYPE_BATCH_STATUS = "31";
        public static final String TRANSACTION_TYPE_CURRENT_TOTALS = "32";
        public static final String TRANSACTION_TYPE_CURRENT_ISSUER_TOTALS = "33";
        public static final String TRANSACTION_TYPE_CURRENT_ISSUER_TRANSACTIONS_AND_TOTALS = "34";
        public static final String TRANSACTION_TYPE_READ_PERSONAL_CARD_DATA = "78";
        public static final String TRANSACTION_TYPE_READ_VEHICLE_CARD_DATA = "79";
        public static final String TRANSACTION_TYPE_PIN_VERIFY_BEGIN = "80";
        public static final String TRANSACTION_TYPE_PIN_VERIFY_END = "81";
        public static final String TRANSACTION_TYPE_RESTART_TERMINAL = "82";
        public static final String TRANSACTION_TYPE_CHECK_PIN = "83";
        public static final String TRANSACTION_TYPE_SOCAR_TRANSACTION = "88";
        public static final String TRANSACTION_TYPE_INSTANT_PAYMENT_REFUND = "89";
        public static final String TRANSACTION_TYPE_INSTANT_PAYMENT_INQUIRY = "90";
        public static final String TRANSACTION_TYPE_READ_PAYMENT_CARD = "91";
        public static final String TRANSACTION_TYPE_AS24_FLEET_CARD_TRANSACTION_COMPLETION = "92";
        public static final String TRANSACTION_TYPE_AS24_FLEET_CARD_TRANSACTION = "93";
        public static final String TRANSACTION_TYPE_BUS_PLUS_LOYALTY_CHECK = "94";
        public static final String TRANSACTION_TYPE_SLEEP_TRANSACTION = "95";
        public static final String TRANSACTION_TYPE_GET_TERMINAL_ID = "96";
        public static final String TRANSACTION_TYPE_PRINT_DATA = "97";
        public static final String TRANSACTION_TYPE_CARD_READ = "98";
        public static final String TRANSACTION_TYPE_INPUT_DATA = "99";

        /**
         * Defaults used for every request unless a setter replaces them; build writes these
         * strings verbatim without padding, so their lengths shape the fixed-width header.
         */
        private static final String DEFAULT_TERMINAL_ID = "00";
        private static final String DEFAULT_SOURCE_ID = "00";
        private static final String DEFAULT_CURRENCY = "941"; // RSD - Dinar
        private static final String DEFAULT_CASHIER_ID = "00";

        private static final boolean DEFAULT_RECEIPT_PRINT = true;

        private String terminalId;
        private String sourceId;
        /**
         * Only sequentialNumber % 10000 is sent, as four zero-padded digits: e.g. 123456 is sent
         * as 3456 and 7 as 0007.
         */
        private int sequentialNumber;
        private String transactionType;
        private String transactionNumber;
        private BigDecimal amount;
        private String currency;
        private boolean receiptPrint;
        private String cashierId;

        public MessageRequest()
        {
            terminalId = DEFAULT_TERMINAL_ID;
            sourceId = DEFAULT_SOURCE_ID;
            currency = DEFAULT_CURRENCY;
            receiptPrint = DEFAULT_RECEIPT_PRINT;
            cashierId = DEFAULT_CASHIER_ID;
        }

        @Override
        public void build(ByteBuffer bb)
        {
            // Message type
            bb.put(MESSAGE_TYPE_REQUEST.getBytes(StandardCharsets.US_ASCII));
            // The "Terminal ID" (OPTIONAL) data field must contain the ID of the used POS terminal
            // Value of this field is assigned for every POS terminal in the process of its initialization
            bb.put(terminalId.getBytes(StandardCharsets.US_ASCII));
            // The “Source ID” (OPTIONAL) data field value is set for every POS terminal during the initialization.
            // It does not have a significance for the message exchange between the POS terminal and an Application
            // software, but it has an important role when it comes to digital receipt transmission into the information
            // system of the merchant. If the Source ID value is not singular, Sending of every transaction made on a POS
            // terminal with the same Source ID value will be prevented.
            bb.put(sourceId.getBytes(StandardCharsets.US_ASCII));
            // The “Sequential Number” data field value is defined by the Application and does not have a significance
            // for the exchange of messages between the POS terminal and the Application. It can be used for checking
            // whether every request is processed only once. Every header must have a singular Sequential Number value.
            // If two headers with an identical Sequential Number value are received during one second, the POS terminal
            // rejects to process the request.
            bb.put(String.format("%04d", sequentialNumber % 10000).getBytes(StandardCharsets.US_ASCII));
            // The “Transaction Type” data field values that can be requested by the Application are presented below.
            // If a requested function is not supported by the POS terminal, it returns an error message.
            bb.put(transactionType.getBytes(StandardCharsets.US_ASCII));
            // The “Receipt Print” (OPTIONAL) data field can be used for the account receipt printing management after
            // the performed transaction.
            // If this data field value is 1, the POS terminal will print the account receipt in the usual manner.
            // If this data field value is 0, the account receipt will not be printed, but the request with this
            // header will be processed in the usual manner.
            bb.put((receiptPrint ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
            // The “Cashier ID” (OPTIONAL) data field's value is set by the merchant and it does not have a crucial
            // significance.
            bb.put(cashierId.getBytes(StandardCharsets.US_ASCII));
            // The “Transaction Number” (OPTIONAL) data field identifies a previous transaction, e.g. the one to be
            // reversed (10) or refunded (05).
            if (transactionNumber != null) bb.put(transactionNumber.getBytes(StandardCharsets.US_ASCII));
            // Field separator
            bb.put(FS);
            // The “Amount” data field volume when a processing request is performed contains the transaction amount
            // without a separator, and an integer 1 corresponds to a grapheme with the lowest value in the particular
            // currency (e.g. 100 is a unit of measurement for Serbian dinar).
            if (amount != null)
            {
                // Amount in the smallest currency unit
                int amountInt = amount.multiply(new BigDecimal(100)).intValue();
                // intValue drops any fraction left after scaling: e.g. 12.345 becomes 1234.500 and
                // is sent as 1234, while 12.5 is sent as 1250.
                bb.put(String.format("%d", amountInt).getBytes(StandardCharsets.US_ASCII));
            }
            // Field separator
            bb.put(FS);
            // Field separator
            bb.put(FS);
            // “Amount Exponent” (OPTIONAL) - only sent together with the amount, always "+0".
            if (amount != null)
            {
                bb.put("+0".getBytes(StandardCharsets.US_ASCII));
            }
            // Field separator
            bb.put(FS);
            // The “Currency” (OPTIONAL) data field is only sent together with the amount.
            if (amount != null)
            {
                bb.put(currency.getBytes(StandardCharsets.US_ASCII));
            }
            // Separators of the remaining, empty fields
            bb.put(FS);
            // Together with the one above these make 22 separators, bringing the total after the
            // header to 26; the filled positions 1, 3 and 4 are the same indexes MessageAnswer
            // reads amount, exponent and currency from.
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
            bb.put(FS);
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            // Requests are only sent; Message.receive never creates a MessageRequest.
            throw new EftPosException("Parsing not supported for message " + getMessageType());
        }

        public String getTerminalId()
        {
            return terminalId;
        }

        public void setTerminalId(String terminalId)
        {
            this.terminalId = terminalId;
        }

        public String getSourceId()
        {
            return sourceId;
        }

        public void setSourceId(String sourceId)
        {
            this.sourceId = sourceId;
        }

        public int getSequentialNumber()
        {
            return sequentialNumber;
        }

        public void setSequentialNumber(int sequentialNumber)
        {
            this.sequentialNumber = sequentialNumber;
        }

        public String getTransactionType()
        {
            return transactionType;
        }

        public void setTransactionType(String transactionType)
        {
            this.transactionType = transactionType;
        }

        public String getTransactionNumber()
        {
            return transactionNumber;
        }

        public void setTransactionNumber(String transactionNumber)
        {
            this.transactionNumber = transactionNumber;
        }

        public BigDecimal getAmount()
        {
            return amount;
        }

        public void setAmount(BigDecimal amount)
        {
            this.amount = amount;
        }

        public String getCurrency()
        {
            return currency;
        }

        /**
         * The setters for currency, receipt print and cashier ID return this so they can be
         * chained; the other setters return void.
         */
        public MessageRequest setCurrency(String currency)
        {
            this.currency = currency;
            return this;
        }

        public boolean isReceiptPrint()
        {
            return receiptPrint;
        }

        public MessageRequest setReceiptPrint(boolean receiptPrint)
        {
            this.receiptPrint = receiptPrint;
            return this;
        }

        public String getCashierId()
        {
            return cashierId;
        }

        public MessageRequest setCashierId(String cashierId)
        {
            this.cashierId = cashierId;
            return this;
        }
    }

    /**
     * Terminal's reply to a request: a fixed 34-byte header after the type code (terminal ID,
     * source ID, sequential number, transaction type, transaction flag, transaction number, batch
     * number, date and time), followed by FS-separated fields told apart only by their position.
     */
    public static class MessageAnswer extends Message
    {
        /**
         * Zero-based position of each field after the fixed header, counting empty fields too;
         * positions without a constant are read and then discarded.
         */
        private static final int FIELD_AMOUNT = 1;
        private static final int FIELD_AMOUNT_EXPONENT = 3;
        private static final int FIELD_CURRENCY = 4;
        private static final int FIELD_CARD_DATA_SOURCE = 5;
        private static final int FIELD_CARD_NUMBER = 6;
        private static final int FIELD_EXPIRATION_DATE = 7;
        private static final int FIELD_AUTHORIZATION_CODE = 10;
        private static final int FIELD_TID = 11;
        private static final int FIELD_MID = 12;
        private static final int FIELD_COMPANY_NAME = 13;
        private static final int FIELD_DISPLAY_MESSAGE = 20;
        private static final int FIELD_EMV_DATA = 23;
        private static final int FIELD_PRINT_SIGNATURE_LINE = 24;
        private static final int FIELD_MORE_MESSAGE_FLAG = 26;
        private static final int FIELD_PRINT_RESPONSE_CODE = 28;
        private static final int FIELD_PRINT_TRANSACTION_STATUS = 29;
        private static final int FIELD_CARD_HOLDER_NAME = 33;
        private static final int FIELD_RRN = 34;

        /**
         * Transaction flag values; isAuthorized counts only 01 and 02 as authorized.
         */
        private static final String TRANSACTION_FLAG_ERROR_IN_FORMAT = "00";
        private static final String TRANSACTION_FLAG_ACCEPTED_WITHOUT_AUTHORIZATION_CODE = "01";
        private static final String TRANSACTION_FLAG_ACCEPTED_WITH_AUTHORIZATION_CODE = "02";
        private static final String TRANSACTION_FLAG_TRANSACTION_REFUSED = "04";
        private static final String TRANSACTION_FLAG_TERMINAL_ID = "05";
        private static final String TRANSACTION_FLAG_COMMUNICATION_ERROR = "06";
        private static final String TRANSACTION_FLAG_SLEEP_MODE = "07";
        private static final String TRANSACTION_FLAG_PERSONAL_VEHICLE_CARD_DATA = "08";
        private static final String TRANSACTION_FLAG_MIFARE_CARD_APPROACHED_TO_READER = "09";

        private String terminalId;
        private String sourceId;
        private int sequentialNumber;
        private String transactionType;
        private String transactionNumber;
        private String transactionFlag;
        private String batchNumber;
        /**
         * When serialized with Jackson, this date is written as an ISO-style string in the
         * Europe/Belgrade zone.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        private Date transactionDateTime;
        private BigDecimal amount;
        /**
         * Kept exactly as received, e.g. '+0'; isResponseReady does not apply it and always
         * divides the amount by 100.
         */
        public String amountExponent;
        private String currency;
        private String cardDataSource;
        private String cardNumber;
        private String expirationDate;
        private String authorizationCode;
        private String tid;
        private String mid;
        private String companyName;
        private String displayMessage;
        private EmvData emvData;
        /**
         * Boxed so that null marks an absent field, as distinct from false.
         */
        private Boolean printSignatureLine;
        private Boolean moreMessage;
        private String printResponseCode;
        private String printTransactionStatus;
        private String cardHolderName;
        private String rrn;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            throw new EftPosException("Building not supported for message " + getMessageType());
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            try
            {
                // The reads follow the fixed header exactly; each readBytes consumes that many
                // bytes, so any change in one width shifts every later field.
                setMessageType(MESSAGE_TYPE_ANSWER);
                terminalId = new String(eftPos.readBytes(2), StandardCharsets.US_ASCII);
                sourceId = new String(eftPos.readBytes(2), StandardCharsets.US_ASCII);
                // parseInt fails on non-digit characters, and the catch below turns that into
                // EftPosException.
                sequentialNumber = Integer.parseInt(new String(eftPos.readBytes(4), StandardCharsets.US_ASCII));
                transactionType = new String(eftPos.readBytes(2), StandardCharsets.US_ASCII);
                transactionFlag = new String(eftPos.readBytes(2), StandardCharsets.US_ASCII);
                transactionNumber = new String(eftPos.readBytes(6), StandardCharsets.US_ASCII);
                // The batch number is followed by twelve digits of date and time, parsed by a
                // lenient SimpleDateFormat in the JVM's default time zone, so out-of-range parts
                // roll over instead of failing.
                batchNumber = new String(eftPos.readBytes(4), StandardCharsets.US_ASCII);
                // DateTime: DDMMYYHHMMSS
                transactionDateTime = new SimpleDateFormat("ddMMyyHHmmss").parse(new String(eftPos.readBytes(12), StandardCharsets.US_ASCII));

                // Field numbers start at 0 right after the header and grow with every separator,
                // empty fields included, which keeps them aligned with the FIELD_ constants.
                // lookupByte checks for ETX without consuming it, leaving it for Message.receive.
                int fieldNumber = 0;
                while (eftPos.lookupByte() != ETX)
                {
                    String value = getFieldValue(eftPos);
                    if (value != null)
                    {
                        logger.debug("Field {}: '{}'", fieldNumber, value);
                        // Fields without a case, such as 0, 2 or 8, are logged and otherwise
                        // ignored.
                        switch (fieldNumber)
                        {
                            // Holds the raw minor-unit digits; a non-numeric value aborts the
                            // whole parse.
                            case FIELD_AMOUNT: amount = new BigDecimal(value); break;
                            case FIELD_AMOUNT_EXPONENT: amountExponent = value; break;
                            case FIELD_CURRENCY: currency = value; break;
                            case FIELD_CARD_DATA_SOURCE: cardDataSource = value; break;
                            case FIELD_CARD_NUMBER: cardNumber = value; break;
                            case FIELD_EXPIRATION_DATE: expirationDate = value; break;
                            case FIELD_AUTHORIZATION_CODE: authorizationCode = value; break;
                            case FIELD_TID: tid = value; break;
                            case FIELD_MID: mid = value; break;
                            case FIELD_COMPANY_NAME: companyName = value; break;
                            case FIELD_DISPLAY_MESSAGE: displayMessage = value; break;
                            // EmvData swallows its own decoding errors, so a bad EMV field never
                            // fails the answer.
                            case FIELD_EMV_DATA: emvData = new EmvData(value); break;
                            // printSignatureLine is true only when the field is '0', and
                            // moreMessage only when it is '1'; any other value gives false.
                            case FIELD_PRINT_SIGNATURE_LINE: printSignatureLine = value.equals("0"); break;
                            case FIELD_MORE_MESSAGE_FLAG: moreMessage = value.equals("1"); break;
                            case FIELD_PRINT_RESPONSE_CODE: printResponseCode = value; break;
                            case FIELD_PRINT_TRANSACTION_STATUS: printTransactionStatus = value; break;
                            case FIELD_CARD_HOLDER_NAME: cardHolderName = value; break;
                            case FIELD_RRN: rrn = value; break;
                        }
                    }
                    fieldNumber++;
                }
                return this;
            } catch (Exception ex)
            {
                // Every failure, including date and number format errors, is rethrown as
                // EftPosException, so Block.receive sends NAK for the frame.
                throw new EftPosException("MessageAnswer parsing failed: " + ex);
            }
        }

        public boolean isAuthorized()
        {
            return TRANSACTION_FLAG_ACCEPTED_WITH_AUTHORIZATION_CODE.equals(transactionFlag) || TRANSACTION_FLAG_ACCEPTED_WITHOUT_AUTHORIZATION_CODE.equals(transactionFlag);
        }

        public String getTerminalId()
        {
            return terminalId;
        }

        public String getSourceId()
        {
            return sourceId;
        }

        public int getSequentialNumber()
        {
            return sequentialNumber;
        }

        public String getTransactionType()
        {
            return transactionType;
        }

        public String getTransactionNumber()
        {
            return transactionNumber;
        }

        public String getTransactionFlag()
        {
            return transactionFlag;
        }

        public String getBatchNumber()
        {
            return batchNumber;
        }

        public Date getTransactionDateTime()
        {
            return transactionDateTime;
        }

        public BigDecimal getAmount()
        {
            return amount;
        }

        public String getAmountExponent()
        {
            return amountExponent;
        }

        public String getCurrency()
        {
            return currency;
        }

        public String getCardDataSource()
        {
            return cardDataSource;
        }

        public String getCardNumber()
        {
            return cardNumber;
        }

        public String getExpirationDate()
        {
            return expirationDate;
        }

        public String getAuthorizationCode()
        {
            return authorizationCode;
        }

        public String getTid()
        {
            return tid;
        }

        public String getMid()
        {
            return mid;
        }

        public String getCompanyName()
        {
            return companyName;
        }

        public String getDisplayMessage()
        {
            return displayMessage;
        }

        public String getCardHolderName()
        {
            return cardHolderName;
        }

        public String getRrn()
        {
            return rrn;
        }

        public EmvData getEmvData()
        {
            return emvData;
        }

        public Boolean getPrintSignatureLine()
        {
            return printSignatureLine;
        }

        public Boolean getMoreMessage()
        {
            return moreMessage;
        }

        public String getPrintResponseCode()
        {
            return printResponseCode;
        }

        public String getPrintTransactionStatus()
        {
            return printTransactionStatus;
        }
    }

    /**
     * Intermediate message sent while the terminal is busy: the six bytes after the type code are
     * skipped and one display text field is kept.
     */
    public static class MessageHold extends Message
    {
        private String displayMessage;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            throw new EftPosException("Building not supported for message " + getMessageType());
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            setMessageType(MESSAGE_TYPE_HOLD);
            eftPos.readBytes(6);
            displayMessage = getFieldValue(eftPos);
            return this;
        }

        public String getDisplayMessage()
        {
            return displayMessage;
        }
    }

    /**
     * A hold with an extra status code field after the display message; the code is kept as the
     * raw string.
     */
    public static class MessageExtendedHold extends MessageHold
    {
        public static final String ECR_HOLD_PLEASEWAIT = "50";
        public static final String ECR_HOLD_INSERTCARD = "51";
        public static final String ECR_HOLD_REMOVECARD = "52";
        public static final String ECR_HOLD_SWIPECARD = "53";
        public static final String ECR_HOLD_CARDINSERTED = "54";
        public static final String ECR_HOLD_ENTERPIN = "55";
        public static final String ECR_HOLD_PINOK = "56";
        public static final String ECR_HOLD_HOSTCOMM = "57";
        public static final String ECR_HOLD_INPUTDATA = "58";
        public static final String ECR_HOLD_CANCELED = "59";
        public static final String ECR_HOLD_PRESENTCARD = "60";

        private String code;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            throw new EftPosException("Building not supported for message " + getMessageType());
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            // The parent skips the six bytes, reads the display message and sets type 20; the type
            // is overwritten with 25 right after.
            super.parse(eftPos);

            setMessageType(MESSAGE_TYPE_EXTENDED_HOLD);
            code = getFieldValue(eftPos);
            return this;
        }

        public String getCode()
        {
            return code;
        }
    }

    /**
     * Cancel-current-transaction exchange: build sends type 23 followed by six ASCII zeros, and
     * parse reads the type 24 reply the same way as a hold, skipping six bytes and keeping one
     * text field.
     */
    public static class MessageCancelCurrentTransaction extends Message
    {
        private String message;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            // UTF-8 and US-ASCII encode these digit characters to identical bytes.
            bb.put(MESSAGE_TYPE_CANCEL_CURRENT_TRANSACTION_REQUEST.getBytes(StandardCharsets.UTF_8));
            bb.put("000000".getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            setMessageType(MESSAGE_TYPE_CANCEL_CURRENT_TRANSACTION_RESPONSE);
            eftPos.readBytes(6);
            message = getFieldValue(eftPos);
            return this;
        }

        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Basic error reply of type 22: six bytes are skipped, then the display message is read.
     */
    public static class MessageError extends Message
    {
        private String displayMessage;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            throw new EftPosException("Building not supported for message " + getMessageType());
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            // ERROR is the same string as CARD_DATA, so isResponseReady finds this message under
            // either name.
            setMessageType(MESSAGE_TYPE_ERROR);
            eftPos.readBytes(6);
            displayMessage = getFieldValue(eftPos);
            return this;
        }

        public String getDisplayMessage()
        {
            return displayMessage;
        }
    }

    /**
     * Error reply with a code field after the display message; isResponseReady copies that code
     * into statusCode.
     */
    public static class MessageExtendedError extends MessageError
    {
        public static final String ECR_ERR_OK = "00";
        public static final String ECR_ERR_FAILED = "01";
        public static final String ECR_ERR_SETTLEREQUIRED = "02";
        public static final String ECR_ERR_TRANSNOTALLOWED = "03";
        public static final String ECR_ERR_UNSUCCESSFUL = "04";
        public static final String ECR_ERR_INVALIDCARD = "05";
        public static final String ECR_ERR_INVALIDENTRY = "06";
        public static final String ECR_ERR_ERROR = "07";
        public static final String ECR_ERR_UNSUPPORTEDCARD = "08";
        public static final String ECR_ERR_CANCELED = "09";
        public static final String ECR_ERR_NOPAPER = "10";
        public static final String ECR_ERR_REMOVECARD = "11";
        public static final String ECR_ERR_CARDEXPIRED = "12";
        public static final String ECR_ERR_DECLINED = "13";
        public static final String ECR_ERR_MANPANNOTALLOWED = "14";
        public static final String ECR_ERR_NOTLOGGEDON = "15";
        public static final String ECR_ERR_CHIPNOTSUPPORTED = "16";
        public static final String ECR_ERR_TRANSNOTFOUND = "17";
        public static final String ECR_ERR_CANCELEDBYECR = "18";
        public static final String ECR_ERR_INITFAILED = "19";
        public static final String ECR_ERR_SETTLEMENTFAILED = "20";
        public static final String ECR_ERR_LOGONFAILED = "21";

        private String code;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            throw new EftPosException("Building not supported for message " + getMessageType());
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            // The parent reads the six skipped bytes and the display message with type 22, and the
            // type is then set to 26.
            super.parse(eftPos);

            setMessageType(MESSAGE_TYPE_EXTENDED_ERROR);
            code = getFieldValue(eftPos);
            return this;
        }

        public String getCode()
        {
            return code;
        }
    }

    /**
     * Fallback for unrecognized type codes: keeps every body byte up to ETX unparsed, so the frame
     * can still be closed, checksummed and ACKed.
     */
    public static class MessageUnknown extends Message
    {
        public byte[] data;

        @Override
        public void build(ByteBuffer bb) throws EftPosException
        {
            throw new EftPosException("Building not supported for message " + getMessageType());
        }

        @Override
        public Message parse(EftPos eftPos) throws EftPosException
        {
            // The catch is needed because close on ByteArrayOutputStream is declared to throw
            // IOException.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream())
            {
                while (eftPos.lookupByte() != ETX)
                {
                    os.write(eftPos.readByte());
                }
                data = os.toByteArray();
                return this;
            } catch (IOException ex)
            {
                throw new EftPosException(ex.toString());
            }
        }

        public byte[] getData()
        {
            return data;
        }
    }

    /**
     * Pulls three EMV values out of the answer's field 23 with the binaryfoo decoder: the
     * dedicated file name, which isResponseReady reports as the application ID, the application
     * preferred name and the application cryptogram.
     */
    public static class EmvData
    {
        private String dedicatedFileName;
        private String applicationPreferredName;
        private String applicationCryptogram;

        public EmvData(String emvData)
        {
            try
            {
                // Only the top-level entries of the decoded list are examined; nested children are
                // not walked.
                List<DecodedData> result = new RootDecoder().decode(emvData, "EMV", "constructed");
                for (DecodedData data : result)
                {
                    Tag tag = data.getTag();
                    // Entries without a tag are skipped.
                    if (tag == null) continue;
                    logger.debug("EmvData Tag {}: {}", tag, data.getDecodedData());
                    if (EmvTags.DEDICATED_FILE_NAME.equals(tag))
                    {
                        dedicatedFileName = data.getDecodedData();
                    } else if (EmvTags.APPLICATION_PREFERRED_NAME.equals(tag))
                    {
                        applicationPreferredName = data.getDecodedData();
                    } else if (EmvTags.APPLICATION_CRYPTOGRAM.equals(tag))
                    {
                        applicationCryptogram = data.getDecodedData();
                    }
                }
            } catch (Throwable ex)
            {
                // Catching Throwable means any decoder failure is only logged; values found before
                // it are kept and the rest stay null.
                logger.error("Exception", ex);
            }
        }

        public String getDedicatedFileName()
        {
            return dedicatedFileName;
        }

        public String getApplicationPreferredName()
        {
            return applicationPreferredName;
        }

        public String getApplicationCryptogram()
        {
            return applicationCryptogram;
        }
    }
}
