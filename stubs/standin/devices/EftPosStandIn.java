/*
 * Stand-in for a card payment terminal speaking the Payten ECR protocol (EftPosProtocolPayten),
 * with one contactless debit card on it whose balance limits what a sale may take.
 * Blocks: STX, message, ETX, LRC (XOR of the message and ETX); each good block is acknowledged
 * with ACK, a bad one with NAK. Requests ("00"): terminal id query (ping), sale, refund and void of
 * an earlier transaction, named by the 6-digit transaction number its answer carried. Each gets
 * one answer ("10") with the request's header echoed, a flag (02 approved, 04 refused, 05 terminal
 * id) and the FS-separated fields the protocol class reads.
 * Start: java -cp target/esir-lpfr.jar standin.devices.EftPosStandIn /dev/ttyEsirEftPos [balance]
 * then type a new card balance (e.g. 2500.00) on its input.
 */
package standin.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.HexUtil;

public class EftPosStandIn extends SerialStandIn {
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final String FS = "\u001C";

    private static final String TID = "ESIR0001";
    private static final String MID = "000000123456";
    private static final String CARD_NUMBER = "476173******0119";
    private static final String CARD_EXPIRY = "12/29";
    private static final String CARD_SCHEME = "VISA";
    private static final String CARD_HOLDER = "STAND-IN CARDHOLDER";
    private static final String AID = "A0000000031010";
    private static final String APPLICATION_NAME = "VISA DEBIT";
    private static final int BATCH = 1;

    /**
     * Amounts in the smallest currency unit (para), as the protocol carries them.
     */
    private long balance;
    private int lastTransactionNumber;
    private final Map<String, long[]> sales = new HashMap<>();
    private byte[] lastAnswer;

    public EftPosStandIn(BigDecimal balance) {
        setBalance(balance);
    }

    public synchronized void setBalance(BigDecimal balance) {
        this.balance = balance.movePointRight(2).longValueExact();
    }

    public synchronized BigDecimal getBalance() {
        return BigDecimal.valueOf(balance, 2);
    }

    @Override
    protected void serve() throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b == NAK && lastAnswer != null) {
                write(lastAnswer);
            } else if (b == STX) {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                int lrc = 0;
                while ((b = in.read()) >= 0) {
                    lrc ^= b;
                    if (b == ETX) {
                        break;
                    }
                    block.write(b);
                }
                if (b < 0 || in.read() != lrc) {
                    write(new byte[]{NAK});
                    continue;
                }
                write(new byte[]{ACK});
                byte[] answer = answer(block.toString(StandardCharsets.ISO_8859_1));
                if (answer != null) {
                    lastAnswer = answer;
                    write(answer);
                }
            }
        }
    }

    private void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * The answer block to a request message, or null for messages it does not take.
     */
    private synchronized byte[] answer(String request) {
        if (!request.startsWith("00") || request.length() < 15) {
            return null;
        }
        String header = request.substring(2, 12); // terminal id, source id, sequential number, transaction type
        String type = request.substring(10, 12);
        String[] fields = request.substring(15).split(FS, -1);
        String reference = fields[0];
        long amount = fields.length > 1 && !fields[1].isEmpty() ? Long.parseLong(fields[1]) : 0;

        String[] answer = new String[35];
        Arrays.fill(answer, "");
        answer[11] = TID;
        answer[12] = MID;
        String flag;
        String number = "000000";
        if (type.equals("96")) {
            flag = "05";
        } else {
            long[] sale = sales.get(reference);
            boolean approved = switch (type) {
                case "01" -> amount > 0 && amount <= balance;
                case "05" -> sale != null && amount > 0 && amount <= sale[0] - sale[1];
                case "10" -> sale != null && sale[1] == 0 && amount == sale[0];
                default -> false;
            };
            flag = approved ? "02" : "04";
            answer[1] = Long.toString(amount);
            answer[3] = "+0";
            answer[4] = fields.length > 4 ? fields[4] : "";
            answer[20] = approved ? "APPROVED" : "DECLINED";
            if (approved) {
                number = String.format("%06d", ++lastTransactionNumber);
                if (type.equals("01")) {
                    balance -= amount;
                    sales.put(number, new long[]{amount, 0});
                } else {
                    balance += amount;
                    sale[1] += amount;
                }
                answer[5] = "C";
                answer[6] = CARD_NUMBER;
                answer[7] = CARD_EXPIRY;
                answer[10] = String.format("%06d", Math.floorMod((number + amount).hashCode(), 1000000));
                answer[13] = CARD_SCHEME;
                answer[23] = emvData(number, amount);
                answer[28] = "00";
                answer[29] = "APPROVED";
                answer[33] = CARD_HOLDER;
                answer[34] = String.format("%06d%s", BATCH, number);
            }
        }
        String message = "10" + header + flag + number + String.format("%04d", BATCH)
                + new SimpleDateFormat("ddMMyyHHmmss").format(new Date()) + String.join(FS, answer);
        byte[] body = (message + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
        int lrc = 0;
        for (byte b : body) {
            lrc ^= b;
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(STX);
        block.writeBytes(body);
        block.write(lrc);
        return block.toByteArray();
    }

    /**
     * The card's EMV data as hex TLV: application id, its name and a cryptogram over the
     * transaction.
     */
    private static String emvData(String number, long amount) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((TID + number + amount).getBytes(StandardCharsets.US_ASCII));
            return HexUtil.toHexString(new BerTlvBuilder()
                    .addHex(new BerTag(0x84), AID)
                    .addText(new BerTag(0x9F, 0x12), APPLICATION_NAME)
                    .addBytes(new BerTag(0x9F, 0x26), Arrays.copyOf(digest, 8))
                    .buildArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        EftPosStandIn eftPos = new EftPosStandIn(new BigDecimal(args.length > 1 ? args[1] : "10000.00"));
        eftPos.open(args[0]);
        readCommands(eftPos, line -> eftPos.setBalance(new BigDecimal(line)));
    }
}
