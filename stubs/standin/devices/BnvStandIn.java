/*
 * Stand-in for a bill validator speaking SSP without encryption (BnvRs232 with SSP), slave id 0,
 * with eight channels of Serbian dinar notes (10 to 2000 RSD) and protocol levels up to 6.
 * Packets: STX 0x7F, SEQ/ID, LEN, DATA, CRC-16 (poly 0x8005, seed 0xFFFF) over SEQ/ID, LEN and
 * DATA, low byte first, every 0x7F after the STX doubled. A packet with a bad CRC gets no answer; a
 * repeated sequence flag gets the last answer again. An inserted note waits until the unit is
 * enabled; the next poll reads it into escrow (or rejects it if its channel is inhibited), the
 * poll after that stacks and credits it unless the host rejected it.
 * Start: java -cp target/esir-lpfr.jar standin.devices.BnvStandIn /dev/ttyEsirBnv
 * then type a channel number (1 to 8) on its input to insert that note.
 */
package standin.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class BnvStandIn extends SerialStandIn {
    private static final int STX = 0x7F;
    private static final int SEQ_FLAG = 0x80;
    private static final int[] VALUES = {10, 20, 50, 100, 200, 500, 1000, 2000};
    private static final String CURRENCY = "RSD";
    private static final int MAX_PROTOCOL_VERSION = 6;

    private static final int OK = 0xF0;
    private static final int COMMAND_NOT_RECOGNISED = 0xF2;
    private static final int WRONG_NO_OF_PARAMETERS = 0xF3;
    private static final int CANNOT_BE_PROCESSED = 0xF5;
    private static final int FAIL = 0xF8;

    private static final int SLAVE_RESET = 0xF1;
    private static final int READ_NOTE = 0xEF;
    private static final int CREDIT_NOTE = 0xEE;
    private static final int NOTE_REJECTING = 0xED;
    private static final int NOTE_REJECTED = 0xEC;
    private static final int NOTE_STACKED = 0xEB;
    private static final int DISABLED = 0xE8;
    private static final int NOTE_STACKING = 0xCC;

    private static final int REJECT_CHANNEL_INHIBITED = 6;
    private static final int REJECT_BY_HOST = 8;

    private final Deque<Integer> inserted = new ArrayDeque<>();
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private Integer lastSeq;
    private byte[] lastAnswer;
    private int protocolVersion = MAX_PROTOCOL_VERSION;
    private boolean enabled;
    private int inhibits = 0xFFFF;
    private Integer escrow;
    private boolean rejecting;
    private int lastRejectReason;

    /**
     * Puts a note of the channel (1 to 8) into the slot.
     */
    public synchronized void insert(int channel) {
        inserted.add(channel);
    }

    @Override
    protected void serve() throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            if (b != STX) {
                continue;
            }
            int seqId = readUnstuffed();
            int length = readUnstuffed();
            byte[] body = new byte[length + 4];
            body[0] = (byte) seqId;
            body[1] = (byte) length;
            for (int i = 2; i < body.length; i++) {
                body[i] = (byte) readUnstuffed();
            }
            int crc = (body[length + 2] & 0xFF) | (body[length + 3] & 0xFF) << 8;
            if (crc != crc16(body, length + 2) || (seqId & ~SEQ_FLAG) != 0 || length == 0) {
                continue;
            }
            byte[] data = new byte[length];
            System.arraycopy(body, 2, data, 0, length);
            int seq = seqId & SEQ_FLAG;
            byte[] answer;
            synchronized (this) {
                if (data[0] != 0x11 && lastSeq != null && lastSeq == seq) {
                    answer = lastAnswer;
                } else {
                    answer = packet(seqId, execute(data));
                    lastAnswer = answer;
                    lastSeq = data[0] == 0x01 ? null : seq;
                }
            }
            out.write(answer);
            out.flush();
        }
    }

    private int readUnstuffed() throws IOException {
        int b = in.read();
        if (b == STX && in.read() != STX) {
            throw new IOException("STX inside a packet");
        }
        if (b < 0) {
            throw new IOException("Port closed");
        }
        return b;
    }

    /**
     * Runs one command; returns the answer's data, response code first.
     */
    private byte[] execute(byte[] command) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(OK);
        switch (command[0]) {
            case 0x01 -> { // reset
                enabled = false;
                inhibits = 0xFFFF;
                escrow = null;
                rejecting = false;
                protocolVersion = MAX_PROTOCOL_VERSION;
                events.reset();
                events.write(SLAVE_RESET);
            }
            case 0x02 -> { // set inhibits
                if (command.length != 3) {
                    return new byte[]{(byte) WRONG_NO_OF_PARAMETERS};
                }
                inhibits = (command[1] & 0xFF) | (command[2] & 0xFF) << 8;
            }
            case 0x05 -> setup(answer);
            case 0x06 -> { // host protocol version
                if (command.length != 2 || command[1] > MAX_PROTOCOL_VERSION) {
                    return new byte[]{(byte) FAIL};
                }
                protocolVersion = command[1];
            }
            case 0x07 -> poll(answer);
            case 0x08 -> { // reject
                if (escrow == null) {
                    return new byte[]{(byte) CANNOT_BE_PROCESSED};
                }
                escrow = null;
                rejecting = true;
                lastRejectReason = REJECT_BY_HOST;
            }
            case 0x09 -> enabled = false;
            case 0x0A -> enabled = true;
            case 0x11 -> { // sync
            }
            case 0x17 -> answer.write(lastRejectReason);
            // In this stub, hold does not keep the note: the next poll still stacks it, while an
            // SSP unit keeps a held note in escrow.
            case 0x18 -> { // hold
                if (escrow == null) {
                    return new byte[]{(byte) CANNOT_BE_PROCESSED};
                }
            }
            default -> {
                return new byte[]{(byte) COMMAND_NOT_RECOGNISED};
            }
        }
        return answer.toByteArray();
    }

    private void setup(ByteArrayOutputStream answer) {
        answer.write(0x00); // unit type: note validator
        answer.writeBytes("0100".getBytes(StandardCharsets.US_ASCII));
        answer.writeBytes(CURRENCY.getBytes(StandardCharsets.US_ASCII));
        answer.writeBytes(new byte[]{0, 0, 1}); // value multiplier
        answer.write(VALUES.length);
        for (int value : VALUES) {
            answer.write(value <= 0xFF ? value : 0); // one-byte values, 0 where a note's does not fit
        }
        for (int ignored : VALUES) {
            answer.write(2); // security level
        }
        answer.writeBytes(new byte[]{0, 0, 1}); // real value multiplier
        answer.write(protocolVersion);
        if (protocolVersion >= 6) {
            for (int ignored : VALUES) {
                answer.writeBytes(CURRENCY.getBytes(StandardCharsets.US_ASCII));
            }
            for (int value : VALUES) {
                answer.writeBytes(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
            }
        }
    }

    /**
     * Moves a note one step on and reports what happened since the last poll.
     */
    private void poll(ByteArrayOutputStream answer) {
        if (rejecting) {
            rejecting = false;
            events.writeBytes(new byte[]{(byte) NOTE_REJECTING, (byte) NOTE_REJECTED});
        } else if (!enabled) {
            events.write(DISABLED);
        } else if (escrow != null) {
            events.writeBytes(new byte[]{(byte) NOTE_STACKING, (byte) CREDIT_NOTE, escrow.byteValue(), (byte) NOTE_STACKED});
            escrow = null;
        } else if (!inserted.isEmpty()) {
            int channel = inserted.poll();
            if ((inhibits & 1 << channel - 1) == 0) {
                lastRejectReason = REJECT_CHANNEL_INHIBITED;
                events.writeBytes(new byte[]{(byte) READ_NOTE, 0, (byte) NOTE_REJECTING, (byte) NOTE_REJECTED});
            } else {
                escrow = channel;
                events.writeBytes(new byte[]{(byte) READ_NOTE, (byte) channel});
            }
        }
        answer.writeBytes(events.toByteArray());
        events.reset();
    }

    private static byte[] packet(int seqId, byte[] data) {
        byte[] body = new byte[data.length + 4];
        body[0] = (byte) seqId;
        body[1] = (byte) data.length;
        System.arraycopy(data, 0, body, 2, data.length);
        int crc = crc16(body, data.length + 2);
        body[data.length + 2] = (byte) crc;
        body[data.length + 3] = (byte) (crc >> 8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(STX);
        for (byte b : body) {
            packet.write(b);
            if ((b & 0xFF) == STX) {
                packet.write(STX);
            }
        }
        return packet.toByteArray();
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x8005) & 0xFFFF : crc << 1 & 0xFFFF;
            }
        }
        return crc;
    }

    public static void main(String[] args) throws Exception {
        BnvStandIn bnv = new BnvStandIn();
        bnv.open(args[0]);
        readCommands(bnv, line -> bnv.insert(Integer.parseInt(line)));
    }
}
