/*
 * Implements a serial protocol for a card payment terminal. Keep-alive, purchase, void and refund
 * requests are built as MessageTransaction objects. Block frames each one as STX, a fixed ASCII
 * header, FS-led fields, ETX and a one-byte XOR checksum, and writes it to the EftPos link.
 * Sending waits only for a single ACK byte; getResponse reads the terminal's answer later, parses
 * it back into the same Message, Field and SubField types, checks it against the request and
 * answers with ACK or NAK. Parsing uses one byte of lookahead from EftPos (lookupByte and
 * pushByte) to stop at the next FS, RS or ETX without consuming it.
 */
package rs.sydador.esir.middleware.eftpos.protocol;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.eftpos.EftPos;
import rs.sydador.esir.middleware.eftpos.EftPosException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Each call builds a fresh message and block, so calls share nothing but the EftPos link passed
 * in.
 */
public class EftPosProtocolIngenico extends EftPosProtocol {
    private static final Logger logger = LoggerFactory.getLogger(EftPosProtocolIngenico.class);

    public static final String PROTOCOL_NAME = "Ingenico";

    /**
     * Every request is stamped with this ECR id, which goes out as the six-digit header part
     * 000001.
     */
    private static final int DEFAULT_ECR_ID = 1;

    /**
     * Framing bytes: STX opens a block, ETX ends the message body, ACK and NAK are single-byte
     * replies, FS starts a field and RS starts a sub-field inside a field.
     */
    public static final byte STX = (byte)0x02;
    public static final byte ETX = (byte)0x03;
    public static final byte ACK = (byte)0x06;
    public static final byte NAK = (byte)0x15;
    public static final byte FS = (byte)0x1c;
    public static final byte RS = (byte)0x1e;

    public EftPosProtocolIngenico(Context context) {
    }

    /**
     * Sends a keep-alive request with no fields and returns once the terminal ACKs the block; the
     * reply itself must be read through getResponse with TransactionType.Ping.
     */
    @Override
    public void ping(EftPos eftPos, int transactionId) throws EftPosException {
        logger.debug("Ping (transactionId {})", transactionId);

        MessageTransaction request = new MessageTransaction();
        request.setTransactionId(transactionId);
        request.setEcrId(DEFAULT_ECR_ID);
        request.setMessageType(MessageTransaction.MESSAGE_TYPE_REQUEST);
        request.setTransactionType(MessageTransaction.TRANSACTION_TYPE_KEEP_ALIVE);
        request.setTransactionDateTime(new Date());
        request.setStatusCode(MessageTransaction.STATUS_CODE_OK);

        Block block = new Block();
        block.setMessage(request);
        block.send(eftPos);
    }

    @Override
    public void charge(EftPos eftPos, int transactionId, BigDecimal amount, boolean print) throws EftPosException {
        logger.debug("Charge (transactionId {}, amount {})", transactionId, amount);

        // The amount goes over the wire in minor units as a plain decimal string: 12.50 becomes
        // 1250.00, intValue gives 1250, and the field text is 1250. intValue drops digits past the
        // second decimal, so 12.345 gives 1234.
        int amountInt = amount.multiply(new BigDecimal(100)).intValue();

        MessageTransaction request = new MessageTransaction();
        request.setTransactionId(transactionId);
        request.setEcrId(DEFAULT_ECR_ID);
        request.setMessageType(MessageTransaction.MESSAGE_TYPE_REQUEST);
        request.setTransactionType(MessageTransaction.TRANSACTION_TYPE_PURCHASE);
        request.setTransactionDateTime(new Date());
        request.setStatusCode(MessageTransaction.STATUS_CODE_OK);
        request.addField(new Field(Field.FIELD_TRANSACTION_AMOUNT, Integer.toString(amountInt)));

        Block block = new Block();
        block.setMessage(request);
        block.send(eftPos);
    }

    /**
     * Identifies the transaction to void by the invoice number field alone, sent with transaction
     * type 07.
     */
    @Override
    public void reversal(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print) throws EftPosException {
        logger.debug("Reversal (transactionId {}, invoiceNumber {})", transactionId, invoiceNumber);

        MessageTransaction request = new MessageTransaction();
        request.setTransactionId(transactionId);
        request.setEcrId(DEFAULT_ECR_ID);
        request.setMessageType(MessageTransaction.MESSAGE_TYPE_REQUEST);
        request.setTransactionType(MessageTransaction.TRANSACTION_TYPE_VOID);
        request.setTransactionDateTime(new Date());
        request.setStatusCode(MessageTransaction.STATUS_CODE_OK);
        request.addField(new Field(Field.FIELD_INVOICE_NUMBER, invoiceNumber));

        Block block = new Block();
        block.setMessage(request);
        block.send(eftPos);
    }

    @Override
    public void refund(EftPos eftPos, int transactionId, String invoiceNumber, BigDecimal amount, boolean print) throws EftPosException {
        logger.debug("Refund (transactionId {}, amount {})", transactionId, amount);

        // Same minor-unit conversion as in charge, so 3.99 becomes 399. The request differs from a
        // purchase only in transaction type 06.
        int amountInt = amount.multiply(new BigDecimal(100)).intValue();

        MessageTransaction requestMessage = new MessageTransaction();
        requestMessage.setTransactionId(transactionId);
        requestMessage.setEcrId(DEFAULT_ECR_ID);
        requestMessage.setMessageType(MessageTransaction.MESSAGE_TYPE_REQUEST);
        requestMessage.setTransactionType(MessageTransaction.TRANSACTION_TYPE_REFUND);
        requestMessage.setTransactionDateTime(new Date());
        requestMessage.setStatusCode(MessageTransaction.STATUS_CODE_OK);
        requestMessage.addField(new Field(Field.FIELD_TRANSACTION_AMOUNT, Integer.toString(amountInt)));

        Block requestBlock = new Block();
        requestBlock.setMessage(requestMessage);
        requestBlock.send(eftPos);
    }

    /**
     * Readiness is only whether the EftPos link reports data available; no framing is checked
     * here.
     */
    @Override
    public boolean isResponseReady(EftPos eftPos) {
        return eftPos.isDataAvailable();
    }

    /**
     * Reads one full block, maps it into a Response, then validates it against the request before
     * acknowledging. The body is always parsed as a MessageTransaction, and failures while reading
     * it are NAKed inside Block.receive. A mismatched id, transaction type or message type is
     * NAKed here, and only a reply that passes all three checks gets an ACK.
     */
    @Override
    public Response getResponse(EftPos eftPos, int requestTransactionId, TransactionType requestTransactionType) throws EftPosException {
        Block block = Block.receive(eftPos, MessageTransaction.class);
        MessageTransaction message = (MessageTransaction)block.getMessage();

        logger.debug("Response: {}", Utils.toJson(message));

        // The amount arrives in minor units: 1250 is scaled to 1250.00 and divided by 100 at that
        // scale, giving 12.50. A missing field leaves amount null rather than zero.
        String amountField = message.getFieldValue(Field.FIELD_TRANSACTION_AMOUNT);
        BigDecimal amount = amountField != null ? new BigDecimal(amountField) : null;
        if (amount != null) {
            amount = amount.setScale(2, RoundingMode.HALF_UP).divide(new BigDecimal("100"), RoundingMode.HALF_UP);
        }

        EftPosProtocol.Response response = new EftPosProtocol.Response();
        response.transactionId = message.getTransactionId();
        // success first reflects the header status code alone, where only 000 counts; the
        // authorization response code refines it below.
        response.success = MessageTransaction.STATUS_CODE_OK.equals(message.getStatusCode());
        response.statusCode = message.getStatusCode();
        response.transactionDateTime = message.getTransactionDateTime();
        response.terminalId = message.getFieldValue(Field.FIELD_TERMINAL_ID);
        response.merchantId = message.getFieldValue(Field.FIELD_MERCHANT_ID);
        response.amount = amount;
        response.invoiceNumber = message.getFieldValue(Field.FIELD_INVOICE_NUMBER);
        response.approvalNumber = message.getFieldValue(Field.FIELD_APPROVAL_NUMBER);
        response.rrn = message.getFieldValue(Field.FIELD_RRN);
        response.authorizationResponseCode = message.getFieldValue(Field.FIELD_AUTHORIZATION_RESPONSE_CODE);
        response.cardNumber = message.getFieldValue(Field.FIELD_CARD_NUMBER);
        response.cardExpiryDate = message.getFieldValue(Field.FIELD_CARD_EXPIRY_DATE);
        // Receipt-data lookups return null when the FIELD_RECEIPT_DATA field or the sub-field is
        // absent, and both converters pass that null through.
        response.cardName = message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_CARD_NAME);
        response.responseText = message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_HOST_REPONSE_TEXT);
        response.cardHolderVerificationType = stringToCardHolderVerificationType(message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_CARDHOLDER_VERIFICATION));
        response.applicationName = message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_APPLICATION_NAME);
        response.applicationId = message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_APPLICATION_ID);
        response.cryptogramData = message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_CRYPTOGRAM_DATA);
        response.cardEntryType = stringToCardEntryType(message.getSubFieldValue(Field.FIELD_RECEIPT_DATA, SubField.SUBFIELD_CARD_ENTRY_TYPE));

        // For a non-ping reply with status 000, the authorization response code is required and
        // must parse to an integer from 0 to 10 inclusive for success to stay true. For example,
        // 05 parses to 5 and keeps success, while 51 turns it false. A missing or non-numeric code
        // throws here, before the validation below, so neither ACK nor NAK is written for it.
        if (response.success && requestTransactionType != TransactionType.Ping) {
            if (response.authorizationResponseCode == null) {
                throw new EftPosException("Missing authorizationResponseCode");
            } else {
                try {
                    int authorizationResponseCode = Integer.parseInt(response.authorizationResponseCode);
                    response.success = authorizationResponseCode >= 0 && authorizationResponseCode <= 10;
                } catch (Exception e) {
                    logger.error("Exception", e);
                    logger.error("Invalid authorizationResponseCode: {}", response.authorizationResponseCode);
                    throw new EftPosException("Invalid authorizationResponseCode");
                }
            }
        }

        // When the receipt data has no host response text, a fixed text derived from the header
        // status code is used instead, so responseText is non-null from here on.
        if (response.responseText == null) {
            response.responseText = mapStatusCodeToResponseText(message.getStatusCode());
        }

        // Validate response

        if (requestTransactionId != message.getTransactionId()) {
            // NAK
            eftPos.writeByte(NAK);
            // The checks run in this order: transaction id, then transaction type, then message
            // type. The first mismatch writes NAK and throws, so the later checks are not reached.
            throw new EftPosException("Unexpected transactionId " + message.getTransactionId() + ", expected " + requestTransactionId);
        }

        // The expected code comes from transactionTypeToString: a Charge request expects 00,
        // Reversal 07, Refund 06 and Ping 30.
        if (!transactionTypeToString(requestTransactionType).equals(message.getTransactionType())) {
            // NAK
            eftPos.writeByte(NAK);
            throw new EftPosException("Unexpected transactionType " + message.getTransactionType() + ", expected " + requestTransactionType);
        }

        // Rejects a frame whose header carries REQ, or anything else, in place of RSP.
        if (!MessageTransaction.MESSAGE_TYPE_RESPONSE.equals(message.getMessageType())) {
            // NAK
            eftPos.writeByte(NAK);
            throw new EftPosException("Unexpected messageType "+ message.getMessageType() + ", expected " + MessageTransaction.MESSAGE_TYPE_RESPONSE);
        }

        // Acknowledge

        try {
            // Short pause before sending ACK
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        // ACK is written only after all checks pass and a 100 ms pause. An interrupt cuts the
        // pause short but does not stop the ACK.
        eftPos.writeByte(ACK);

        return response;
    }

    /**
     * Maps the request enum to its two-character header code. Any enum value outside these four
     * throws, and a null argument fails at the switch with NullPointerException.
     */
    private String transactionTypeToString(TransactionType transactionType) {
        switch (transactionType) {
            case Charge:
                return MessageTransaction.TRANSACTION_TYPE_PURCHASE;
            case Reversal:
                return MessageTransaction.TRANSACTION_TYPE_VOID;
            case Refund:
                return MessageTransaction.TRANSACTION_TYPE_REFUND;
            case Ping:
                return MessageTransaction.TRANSACTION_TYPE_KEEP_ALIVE;
            default:
                throw new RuntimeException("Invalid transaction type " + transactionType);
        }
    }

    /**
     * Inverse of transactionTypeToString for the same four codes. Any other code, such as 01,
     * throws, and a null value fails on the first equals call.
     */
    private TransactionType stringToTransactionType(String value) {
        if (value.equals(MessageTransaction.TRANSACTION_TYPE_PURCHASE)) {
            return TransactionType.Charge;
        } else if (value.equals(MessageTransaction.TRANSACTION_TYPE_VOID)) {
            return TransactionType.Reversal;
        } else if (value.equals(MessageTransaction.TRANSACTION_TYPE_REFUND)) {
            return TransactionType.Refund;
        } else if (value.equals(MessageTransaction.TRANSACTION_TYPE_KEEP_ALIVE)) {
            return TransactionType.Ping;
        } else {
            throw new RuntimeException("Invalid transaction type " + value);
        }
    }

    /**
     * A null sub-field stays null, and any code other than 0 to 3 becomes Other rather than
     * failing.
     */
    private CardHolderVerificationType stringToCardHolderVerificationType(String value) {
        // Cardholder verification
        // 0=no verification performed
        // 1=CVM (PIN)
        // 2=CVM (SIGNATURE)
        // 3=CVM (SIGNATURE and PIN)

        if (value == null) {
            return null;
        }

        if (value.equals("0")) {
            return CardHolderVerificationType.NoVerification;
        } else if (value.equals("1")) {
            return CardHolderVerificationType.Pin;
        } else if (value.equals("2")) {
            return CardHolderVerificationType.Signature;
        } else if (value.equals("3")) {
            return CardHolderVerificationType.PinAndSignature;
        } else {
            return CardHolderVerificationType.Other;
        }
    }

    /**
     * Null passes through. Letters are matched case-sensitively, so a lowercase c or an unlisted
     * letter maps to Other.
     */
    private CardEntryType stringToCardEntryType(String value) {
        // Card entry type
        // C=Chip
        // F=Fallback
        // S=Swipe
        // L=Contactless
        // M=Manual Card Entry

        if (value == null) {
            return null;
        }

        if (value.equals("C")) {
            return CardEntryType.Chip;
        } else if (value.equals("F")) {
            return CardEntryType.Fallback;
        } else if (value.equals("S")) {
            return CardEntryType.Swipe;
        } else if (value.equals("L")) {
            return CardEntryType.Contactless;
        } else if (value.equals("M")) {
            return CardEntryType.ManualCardEntry;
        } else {
            return CardEntryType.Other;
        }
    }

    /**
     * Only user-cancelled (500) and timeout (510) get dedicated texts. Every other code, including
     * 000, yields the generic text followed by the code, for example Greška 900.
     */
    private String mapStatusCodeToResponseText(String statusCode) {
        switch (statusCode) {
            case MessageTransaction.STATUS_CODE_USER_CANCELLED:
                return "Prekinuta transakcija";

            case MessageTransaction.STATUS_CODE_TIMEOUT:
                return "Isteklo vreme za transakciju";

            default:
                return "Greška " + statusCode;
        }
    }

    /**
     * Wraps one message in the outer frame: STX, message bytes, ETX, then an LRC byte. Block
     * writes ETX itself when building, but on receive the message consumes ETX before Block reads
     * the LRC.
     */
    private static class Block {
        private Message message;

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public byte[] build() {
            // The frame is assembled in a fixed 8 KiB buffer; a larger message makes put throw
            // BufferOverflowException.
            ByteBuffer bb = ByteBuffer.allocate(8*1024);
            bb.put(STX);
            message.build(bb);
            bb.put(ETX);

            // Build LRC
            byte lrc = 0;
            // The LRC is the XOR of every byte after STX up to and including ETX: position 1 skips
            // STX, and length was taken after ETX was put. For a body of the single byte 0x31
            // followed by ETX 0x03, the LRC is 0x32.
            int length = bb.position();
            bb.position(1);
            while (bb.position() < length) {
                lrc ^= bb.get();
            }
            // After the loop the position is back at length, so the LRC lands right after ETX.
            bb.put(lrc);

            // Copies out only the bytes written, from index 0 up to the current position.
            byte[] data = new byte[bb.position()];
            bb.rewind();
            bb.get(data);

            return data;
        }

        /**
         * Calls flush, writes the frame, then reads exactly one byte. Anything but ACK, including
         * NAK, flushes again and raises EftPosException without a retry.
         */
        public void send(EftPos eftPos) throws EftPosException {
            eftPos.flush();
            eftPos.writeBytes(build());

            byte b = eftPos.readByte();
            if (b != ACK) {
                logger.error("ACK not received");
                eftPos.flush();
                throw new EftPosException(String.format("Read failed: ack expected, 0x%02X received", b));
            }
        }

        /**
         * Reads STX, has a new instance of clazz (built through its public no-arg constructor)
         * parse the body through ETX, then reads the LRC byte. Any failure, including a reflection
         * error or a NumberFormatException from the header, writes NAK before the exception
         * leaves. Causes that are not EftPosException are wrapped as a System error.
         */
        public static Block receive(EftPos eftPos, Class<? extends Message> clazz) throws EftPosException {
            try {
                Block block = new Block();
                byte b;

                b = eftPos.readByte();
                if (b != STX) {
                    throw new EftPosException(String.format("Read failed: expected STX, received 0x%02X", b));
                }

                eftPos.resetLrc();

                Message message = clazz.getConstructor().newInstance();
                block.setMessage(message.receive(eftPos));

                // The LRC byte is not compared by itself; reading it only feeds it into the value
                // that getLrc reports since resetLrc.
                b = eftPos.readByte();// LRC

                byte lrc = eftPos.getLrc();

                // If that value is a running XOR like the one build computes, a matching LRC byte
                // cancels the preceding bytes to zero, so any nonzero result counts as a checksum
                // error.
                if (lrc != 0) {
                    throw new EftPosException("Read failed: invalid checksum");
                }

                return block;
            } catch (EftPosException e) {
                eftPos.writeByte(NAK);
                throw e;
            } catch (Exception e) {
                eftPos.writeByte(NAK);
                throw new EftPosException("System error: " + e);
            }
        }
    }

    /**
     * build writes only the body between STX and ETX into the shared buffer. receive must read
     * through ETX and returns a new message rather than filling this one.
     */
    public static abstract class Message {
        public Message() {
        }

        public abstract void build(ByteBuffer bb);

        public abstract Message receive(EftPos eftPos) throws EftPosException;

    }

    /**
     * Six fixed-width ASCII header parts followed by any number of FS-led fields; the same class
     * serves for requests and responses.
     */
    public static class MessageTransaction extends Message {
        public static final String MESSAGE_TYPE_REQUEST = "REQ";
        public static final String MESSAGE_TYPE_RESPONSE = "RSP";

        public static final String TRANSACTION_TYPE_PURCHASE = "00";
        public static final String TRANSACTION_TYPE_PREAUTHORIZATION = "01";
        public static final String TRANSACTION_TYPE_PREAUTH_COMPLETION = "03";
        public static final String TRANSACTION_TYPE_CACHE_ADVANCE = "04";
        public static final String TRANSACTION_TYPE_PURCHASE_WITH_CASHBACK = "05";
        public static final String TRANSACTION_TYPE_REFUND = "06";
        public static final String TRANSACTION_TYPE_VOID = "07";
        public static final String TRANSACTION_TYPE_COLLECTION = "08";
        public static final String TRANSACTION_TYPE_REDEMPTION = "09";
        public static final String TRANSACTION_TYPE_CLOSE_BATCH = "10";
        public static final String TRANSACTION_TYPE_CASHIER_LOGON = "11";
        public static final String TRANSACTION_TYPE_CASHIER_LOGOFF = "12";
        public static final String TRANSACTION_TYPE_BALANCE_INQUIRY = "13";
        public static final String TRANSACTION_TYPE_READ_TOTALS = "20";
        public static final String TRANSACTION_TYPE_READ_CARD_DATA = "21";
        public static final String TRANSACTION_TYPE_LAST_TRANSACTION_STATUS = "22";
        public static final String TRANSACTION_TYPE_GET_TERMINAL_INFO = "23";
        public static final String TRANSACTION_TYPE_TERMINAL_INITIALIZATION = "24";
        public static final String TRANSACTION_TYPE_KEEP_ALIVE = "30";
        public static final String TRANSACTION_TYPE_ENABLE_SYSTEM_MENU = "41";
        public static final String TRANSACTION_TYPE_DISABLE_SYSTEM_MENU = "42";

        /**
         * getResponse treats only 000 as success, and only 500 and 510 get their own response
         * texts.
         */
        public static final String STATUS_CODE_OK = "000";
        public static final String STATUS_CODE_NO_PAPER = "100";
        public static final String STATUS_CODE_NO_COMMUNICATION = "110";
        public static final String STATUS_CODE_INVALID_MESSAGE_FORMAT = "120";
        public static final String STATUS_CODE_TRANSACTION_NOT_SUPPORTED = "200";
        public static final String STATUS_CODE_CARD_NOT_SUPPORTED = "210";
        public static final String STATUS_CODE_INVALID_CARD = "211";
        public static final String STATUS_CODE_EXPIRED_CARD = "212";
        public static final String STATUS_CODE_INVALID_INVOICE_NUMBER = "220";
        public static final String STATUS_CODE_INVALID_CURRENCY_CODE = "230";
        public static final String STATUS_CODE_NO_CRYPTO_KEY = "300";
        public static final String STATUS_CODE_BATCH_FULL = "400";
        public static final String STATUS_CODE_BATCH_EMPTY = "401";
        public static final String STATUS_CODE_MEMORY_ERROR = "410";
        public static final String STATUS_CODE_USER_CANCELLED = "500";
        public static final String STATUS_CODE_TIMEOUT = "510";
        public static final String STATUS_CODE_BUSY = "600";
        public static final String STATUS_CODE_BUSY_DOWNLOAD_IN_PROGRESS = "601";
        public static final String STATUS_CODE_BUSY_SETTLEMENT_IN_PROGRESS = "602";
        public static final String STATUS_CODE_LAST_TRANSACTION_NOT_AVAILABLE = "700";
        public static final String STATUS_CODE_GENERAL_ERROR = "900";

        private int transactionId;
        private int ecrId;
        private String messageType;
        private String transactionType;
        /**
         * Jackson renders this date as a string in the Europe/Belgrade zone when it serializes the
         * message. The wire format in build and receive uses the separate yyMMddHHmmss pattern in
         * the JVM default zone.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        private Date transactionDateTime;
        private String statusCode;
        /**
         * Fields keep their order of addition or arrival, duplicates are allowed, and lookups
         * return the first match.
         */
        private List<Field> fields = new LinkedList<>();

        public MessageTransaction() {
        }

        public int getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public int getEcrId() {
            return ecrId;
        }

        public void setEcrId(int ecrId) {
            this.ecrId = ecrId;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public String getTransactionType() {
            return transactionType;
        }

        public void setTransactionType(String transactionType) {
            this.transactionType = transactionType;
        }

        public Date getTransactionDateTime() {
            return transactionDateTime;
        }

        public void setTransactionDateTime(Date transactionDateTime) {
            this.transactionDateTime = transactionDateTime;
        }

        public String getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public List<Field> getFields() {
            return fields;
        }

        public void setFields(List<Field> fields) {
            this.fields = fields;
        }

        public void addField(Field field) {
            fields.add(field);
        }

        /**
         * Linear scan that returns the first field with this id, or null when none matches. A
         * received field holding sub-fields has a null value, so FIELD_RECEIPT_DATA yields null
         * here.
         */
        public String getFieldValue(byte id) {
            for (Field field : fields) {
                if (field.getId() == id) {
                    return field.getValue();
                }
            }

            return null;
        }

        /**
         * Searches every field with this id, not only the first, and returns the first matching
         * sub-field value, or null when nothing matches.
         */
        public String getSubFieldValue(byte id, byte subId) {
            for (Field field : fields) {
                if (field.getId() == id) {
                    for (SubField subField : field.getSubFields()) {
                        if (subField.getId() == subId) {
                            return subField.value;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Header widths are fixed: transactionId is zero-padded to 8 digits (42 becomes 00000042)
         * and ecrId to 6 (1 becomes 000001). They are followed by messageType (3 chars),
         * transactionType (2), the date (12) and statusCode (3), 34 bytes in all. Nothing
         * truncates, so a transactionId above 99999999 writes nine or more digits and shifts every
         * later byte. The string parts and the date must be non-null.
         */
        @Override
        public void build(ByteBuffer bb) {
            bb.put(String.format("%08d", getTransactionId()).getBytes(StandardCharsets.US_ASCII));
            bb.put(String.format("%06d", getEcrId()).getBytes(StandardCharsets.US_ASCII));
            bb.put(getMessageType().getBytes(StandardCharsets.US_ASCII));
            bb.put(getTransactionType().getBytes(StandardCharsets.US_ASCII));
            bb.put(new SimpleDateFormat("yyMMddHHmmss").format(transactionDateTime).getBytes(StandardCharsets.US_ASCII));
            bb.put(getStatusCode().getBytes(StandardCharsets.US_ASCII));
            for (Field field : fields) {
                field.build(bb);
            }
        }

        /**
         * Reads the fixed 34-byte header, then fields while the next byte is FS, and finally
         * requires ETX. A non-digit transactionId or ecrId makes parseInt throw
         * NumberFormatException, which is not caught here and reaches Block.receive.
         */
        @Override
        public MessageTransaction receive(EftPos eftPos) throws EftPosException {
            MessageTransaction message = new MessageTransaction();

            // transactionId (8 bytes), ecrId (6 bytes), messageType (3 bytes), transactionType (2 bytes), dateTime (12 bytes), statusCode (3 bytes)
            byte[] buf = eftPos.readBytes(34);

            // Offsets follow from the widths: 0, 8, 14, 17, 19 and 31, ending at byte 34.
            String strTransactionId = new String(buf, 0, 8, StandardCharsets.US_ASCII);
            String strEcrId = new String(buf, 8, 6, StandardCharsets.US_ASCII);
            String strMessageType = new String(buf, 14, 3, StandardCharsets.US_ASCII);
            String strTransactionType = new String(buf, 17, 2, StandardCharsets.US_ASCII);
            String strDateTime = new String(buf, 19, 12, StandardCharsets.US_ASCII);
            String strStatusCode = new String(buf, 31, 3, StandardCharsets.US_ASCII);

            try {
                message.setTransactionId(Integer.parseInt(strTransactionId));
                message.setEcrId(Integer.parseInt(strEcrId));
                message.setMessageType(strMessageType);
                message.setTransactionType(strTransactionType);
                // A date not matching yyMMddHHmmss raises ParseException, which is reported as
                // EftPosException. SimpleDateFormat is lenient by default, so out-of-range digits
                // such as month 13 roll over instead of failing.
                message.setTransactionDateTime(new SimpleDateFormat("yyMMddHHmmss").parse(strDateTime));
                message.setStatusCode(strStatusCode);
            } catch (ParseException e) {
                throw new EftPosException("Parse date/time failed: " + e);
            }

            // lookupByte peeks without consuming, so the loop stops at the first byte that is not
            // FS, which must then be ETX.
            while (eftPos.lookupByte() == FS) {
                message.addField(Field.receive(eftPos));
            }

            byte b;

            b = eftPos.readByte();// ETX
            if (b != ETX) {
                throw new EftPosException(String.format("Read failed: expected ETX, received 0x%02X", b));
            }

            return message;
        }
    }

    /**
     * A field is FS, a one-byte id, and then either a raw ASCII value or a run of RS-led
     * sub-fields. On receive, the form depends only on whether the byte after the id is RS.
     */
    private static class Field {
        /**
         * getResponse reads sub-fields only from FIELD_RECEIPT_DATA and looks up the other ids as
         * plain values.
         */
        private static final byte FIELD_TRANSACTION_AMOUNT = (byte)0x41;
        private static final byte FIELD_ADDITIONAL_AMOUNT = (byte)0x42;
        private static final byte FIELD_INSTALLMENT_GRACE_PERIOD = (byte)0x43;
        private static final byte FIELD_CURRENCY_CODE = (byte)0x44;
        private static final byte FIELD_TERMINAL_ID = (byte)0x45;
        private static final byte FIELD_MERCHANT_ID = (byte)0x46;
        private static final byte FIELD_INVOICE_NUMBER = (byte)0x47;
        private static final byte FIELD_APPROVAL_NUMBER = (byte)0x48;
        private static final byte FIELD_RRN = (byte)0x49;
        private static final byte FIELD_AUTHORIZATION_RESPONSE_CODE = (byte)0x4a;
        private static final byte FIELD_CARD_NUMBER = (byte)0x4b;
        private static final byte FIELD_CARD_EXPIRY_DATE = (byte)0x4c;
        private static final byte FIELD_TRACK_1_DATA = (byte)0x4d;
        private static final byte FIELD_TRACK_2_DATA = (byte)0x4e;
        private static final byte FIELD_TRANSACTION_TOTALS = (byte)0x4f;
        private static final byte FIELD_VARIABLE_SYMBOL = (byte)0x50;
        private static final byte FIELD_SUPPORTED_TRANSACTION_LIST = (byte)0x51;
        private static final byte FIELD_CURRENCY_EXPONENT = (byte)0x52;
        private static final byte FIELD_CURRENCY_TEXT = (byte)0x53;
        private static final byte FIELD_TMS_TID = (byte)0x54;
        private static final byte FIELD_MPOS_TOKEN = (byte)0x55;
        private static final byte FIELD_MPOS_TOKEN_EXPIRY_DATE = (byte)0x56;
        private static final byte FIELD_INTERNAL_STATUS = (byte)0x5a;
        private static final byte FIELD_RECEIPT_DATA = (byte)0x31;// Sub-Fields follow

        private byte id;
        private String value;// Unusual: all fields are represented as string - it is impossible to distinguish field type while parsing response

        private List<SubField> subFields = new LinkedList<>();

        public Field() {
        }

        public Field(byte id, String value) {
            this.id = id;
            this.value = value;
        }

        public byte getId() {
            return id;
        }

        public void setId(byte id) {
            this.id = id;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<SubField> getSubFields() {
            return subFields;
        }

        public void setSubFields(List<SubField> subFields) {
            this.subFields = subFields;
        }

        public void addSubField(SubField subField) {
            subFields.add(subField);
        }

        /**
         * A non-null value is written and any sub-fields are skipped; sub-fields are written only
         * when the value is null. getBytes with US_ASCII replaces non-ASCII characters with
         * question marks.
         */
        public void build(ByteBuffer bb) {
            bb.put(FS);
            bb.put(id);
            if (value != null) {/// field value
                bb.put(value.getBytes(StandardCharsets.US_ASCII));
            } else {/// subfields
                for (SubField subField : subFields) {
                    subField.build(bb);
                }
            }
        }

        /**
         * Expects to be positioned on FS. If the byte after the id is not RS, every byte up to the
         * next FS or ETX becomes the value, each cast to a char, and an FS or ETX right after the
         * id gives an empty string. Otherwise sub-fields are read while RS follows.
         */
        public static Field receive(EftPos eftPos) throws EftPosException {
            Field field = new Field();
            byte b;

            b = eftPos.readByte();// FS
            if (b != FS) {
                throw new EftPosException(String.format("Read failed: expected FS, received 0x%02X", b));
            }

            field.setId(eftPos.readByte());

            if (eftPos.lookupByte() != RS) {
                StringBuilder s = new StringBuilder();

                // Read until next Field (start with FS) or end of message (ETX)
                while (true) {
                    b = eftPos.readByte();
                    if (b == FS || b == ETX) {
                        break;
                    }

                    s.append((char)b);
                }

                // The terminator is handed back with pushByte so that the caller's FS loop or ETX
                // check sees it.
                eftPos.pushByte(b);

                field.setValue(s.toString());
            } else {
                while (eftPos.lookupByte() == RS) {
                    field.addSubField(SubField.receive(eftPos));
                }
            }

            return field;
        }
    }

    /**
     * A sub-field is RS, a one-byte id and a raw ASCII value, found only inside a field, such as
     * FIELD_RECEIPT_DATA.
     */
    private static class SubField {
        private static final byte SUBFIELD_CARD_NAME = (byte)0x61;
        private static final byte SUBFIELD_HOST_REPONSE_TEXT = (byte)0x62;
        private static final byte SUBFIELD_BATCH_NUMBER = (byte)0x63;
        private static final byte SUBFIELD_HEADER_LINE_1 = (byte)0x64;
        private static final byte SUBFIELD_HEADER_LINE_2 = (byte)0x65;
        private static final byte SUBFIELD_HEADER_LINE_3 = (byte)0x66;
        private static final byte SUBFIELD_FOOTER_LINE_1 = (byte)0x67;
        private static final byte SUBFIELD_FOOTER_LINE_2 = (byte)0x68;
        private static final byte SUBFIELD_FOOTER_LINE_3 = (byte)0x69;
        private static final byte SUBFIELD_CARDHOLDER_VERIFICATION = (byte)0x6a;
        private static final byte SUBFIELD_APPLICATION_NAME = (byte)0x6b;
        private static final byte SUBFIELD_APPLICATION_ID = (byte)0x6c;
        private static final byte SUBFIELD_CRYPTOGRAM_DATA = (byte)0x6d;
        private static final byte SUBFIELD_AVAILABLE_BALANCE = (byte)0x6e;
        private static final byte SUBFIELD_CARD_ENTRY_TYPE = (byte)0x6f;
        private static final byte SUBFIELD_TOTALS_PER_CARD = (byte)0x70;
        private static final byte SUBFIELD_CARDHOLDER_NAME = (byte)0x71;
        private static final byte SUBFIELD_BATCH_DETAILS = (byte)0x72;

        private byte id;
        private String value;// Unusual: all fields are represented as string - it is impossible to distinguish field type while parsing response

        public SubField() {
        }

        public SubField(byte id, String value) {
            this.id = id;
            this.value = value;
        }

        public byte getId() {
            return id;
        }

        public void setId(byte id) {
            this.id = id;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * value must be non-null here; Field.build checks for null, but this method does not, so a
         * null value throws NullPointerException.
         */
        public void build(ByteBuffer bb) {
            bb.put(RS);
            bb.put(id);
            bb.put(value.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * The pushed-back terminator lets Field.receive's RS loop and MessageTransaction.receive's
         * FS loop each see their own marker. An RS, FS or ETX directly after the id gives an empty
         * value.
         */
        public static SubField receive(EftPos eftPos) throws EftPosException {
            SubField subField = new SubField();
            byte b;

            b = eftPos.readByte();// RS
            if (b != RS) {
                throw new EftPosException(String.format("Read failed: expected RS, received 0x%02X", b));
            }

            subField.setId(eftPos.readByte());

            StringBuilder s = new StringBuilder();

            // Read until next SubField (start with RS), new Field (start with FS) or end of message (start with ETX)
            while (true) {
                b = eftPos.readByte();
                if (b == RS || b == FS || b == ETX) {
                    break;
                }

                s.append((char)b);
            }

            eftPos.pushByte(b);

            subField.setValue(s.toString());

            return subField;
        }
    }

}
