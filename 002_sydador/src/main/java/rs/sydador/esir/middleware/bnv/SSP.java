package rs.sydador.esir.middleware.bnv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Utils;

/**
 * ITL SSP (Smiley Secure Protocol) master side for a bill validator, over a BnvComm byte
 * transport, without encryption.
 *
 * <p>Packet: STX (0x7F), SEQ/ID (bit 7 is the sequence flag, bits 0-6 the slave id), LEN, DATA
 * (command or response code first), CRC-16 low and high byte. The CRC (polynomial 0x8005, seed
 * 0xFFFF) covers SEQ/ID, LEN and DATA. Every 0x7F after the STX is sent twice. The sequence flag
 * toggles with each new command; a repeated flag asks the slave to resend its last reply, which is
 * how failed exchanges are retried. SYNC (sent with the flag set) makes the slave expect a cleared
 * flag next.
 */
public class SSP {
    private static final Logger logger = LoggerFactory.getLogger(SSP.class);

    private static final byte STX = 0x7F;
    /**
     * Bits 0-6 of SEQ/ID. Every packet built here addresses slave 0.
     */
    private static final int SLAVE_ID = 0x00;
    private static final int SEQ_FLAG = 0x80;

    /**
     * MSB first, no reflection and no final XOR, as crc16 below computes it.
     */
    private static final int CRC_POLY = 0x8005;
    private static final int CRC_SEED = 0xFFFF;

    private static final byte CMD_RESET = 0x01;
    private static final byte CMD_SET_INHIBITS = 0x02;
    private static final byte CMD_SETUP_REQUEST = 0x05;
    private static final byte CMD_HOST_PROTOCOL_VERSION = 0x06;
    private static final byte CMD_POLL = 0x07;
    private static final byte CMD_REJECT = 0x08;
    private static final byte CMD_DISABLE = 0x09;
    private static final byte CMD_ENABLE = 0x0A;
    private static final byte CMD_SYNC = 0x11;
    private static final byte CMD_LAST_REJECT_CODE = 0x17;
    private static final byte CMD_HOLD = 0x18;

    /**
     * Host protocol versions tried in order by init(); the event table in Event matches these
     * levels. A unit that refuses all of them keeps its own default level.
     */
    private static final byte[] HOST_PROTOCOL_VERSIONS = {7, 6};

    /**
     * Attempts per command: a bad CRC, a wrong sequence flag or a timeout repeats the packet with
     * the same flag.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Upper bound of bytes skipped while looking for the STX of a reply.
     */
    private static final int MAX_SKIPPED_BYTES = 256;

    private final BnvComm bnvComm;

    /**
     * Starts set. init() sets it again through sync() before anything else is sent.
     */
    private boolean seqFlag = true;

    public SSP(BnvComm bnvComm) {
        this.bnvComm = bnvComm;
    }

    /**
     * Synchronises the sequence flag and negotiates the host protocol version.
     */
    public void init() throws IOException {
        // Must come first, so the version command goes out with the cleared flag the slave now
        // expects.
        sync();

        for (byte version : HOST_PROTOCOL_VERSIONS) {
            // Uses transact rather than command, because a refusal means "try the next version"
            // and is not an error. A missing reply still throws.
            byte[] response = transact(new byte[]{CMD_HOST_PROTOCOL_VERSION, version});
            if (response[0] == (byte) Response.OK.getCode()) {
                logger.debug("Host protocol version {} accepted", version);
                return;
            }

            logger.debug("Host protocol version {} not accepted ({})", version, Response.fromCode(response[0]));
        }

        logger.warn("No host protocol version accepted, using the unit's default");
    }

    public void enable() throws IOException {
        command(CMD_ENABLE);
    }

    public void disable() throws IOException {
        command(CMD_DISABLE);
    }

    /**
     * Keeps a note in escrow; the unit rejects it unless hold (or poll) follows within its
     * timeout.
     */
    public void hold() throws IOException {
        command(CMD_HOLD);
    }

    /**
     * Returns the note in escrow to the customer.
     */
    public void reject() throws IOException {
        command(CMD_REJECT);
    }

    /**
     * Restarts the unit; it stops answering for a while and needs init() afterwards.
     */
    public void reset() throws IOException {
        command(CMD_RESET);
    }

    public RejectReason getLastRejectReason() throws IOException {
        // data[0] is the OK code and data[1] the reject code.
        byte[] data = command(CMD_LAST_REJECT_CODE);
        if (data.length < 2) {
            throw new IOException("Invalid last reject code response: " + Utils.byteArrayToHexString(data));
        }

        return RejectReason.fromCode(data[1] & 0xFF);
    }

    /**
     * Channel masks for the set-inhibits command: bit n of mask1 enables channel n + 1, bit n of
     * mask2 channel n + 9; a cleared bit inhibits the channel.
     */
    public void setAvailableChannels(byte mask1, byte mask2) throws IOException {
        // For example, mask1 0x05 with mask2 0x00 enables channels 1 and 3 and inhibits all
        // others.
        command(CMD_SET_INHIBITS, mask1, mask2);
    }

    /**
     * Reads the unit's setup: type, firmware, currency, protocol level and the value of each
     * channel (numbered from 1). From protocol level 6 the values come from the expanded 4-byte
     * section with a currency per channel; below it, from the one-byte values times the value
     * multiplier, in the unit's currency.
     */
    public Info getInfo() throws IOException {
        byte[] data = command(CMD_SETUP_REQUEST);

        // Response code, unit type, firmware (4), country code (3), value multiplier (3), channels
        int pos = 1;
        // 13 bytes: the code byte plus 12 bytes of fixed fields up to and including the channel
        // count.
        requireLength(data, pos + 12);

        byte unitType = data[pos++];
        String firmware = new String(data, pos, 4, StandardCharsets.US_ASCII);
        pos += 4;
        String countryCode = new String(data, pos, 3, StandardCharsets.US_ASCII);
        pos += 3;
        // Big-endian, unlike the expanded channel values.
        int valueMultiplier = readInt24(data, pos);
        pos += 3;
        int numberOfChannels = data[pos++] & 0xFF;

        // Short channel values, security levels, real value multiplier (3), protocol version
        requireLength(data, pos + 2 * numberOfChannels + 4);

        // With 8 channels the reply must be at least 13 + 20 = 33 bytes.
        int[] shortValues = new int[numberOfChannels];
        for (int i = 0; i < numberOfChannels; ++i) {
            shortValues[i] = data[pos + i] & 0xFF;
        }
        // Skips the short values and the security levels, one byte each per channel.
        pos += 2 * numberOfChannels;
        // Skips the real value multiplier, which is not used here.
        pos += 3;
        byte protocolVersion = data[pos++];

        // Keys are channel numbers starting at 1.
        Map<Integer, Channel> channels = new HashMap<>();

        // The expanded section holds 3 currency bytes then 4 value bytes per channel: 56 bytes for
        // 8 channels. If it is shorter, the short values are used even at level 6 or above.
        if (protocolVersion >= 6 && data.length >= pos + 7 * numberOfChannels) {
            int valuesPos = pos + 3 * numberOfChannels;
            for (int i = 0; i < numberOfChannels; ++i) {
                String currency = new String(data, pos + 3 * i, 3, StandardCharsets.US_ASCII);
                int value = readInt32LittleEndian(data, valuesPos + 4 * i);
                channels.put(i + 1, new Channel(value, currency));
            }
        } else {
            for (int i = 0; i < numberOfChannels; ++i) {
                // Short value 5 with multiplier 100 gives 500, using the country code as the
                // currency.
                channels.put(i + 1, new Channel(shortValues[i] * valueMultiplier, countryCode));
            }
        }

        return new Info()
                .setUnitType(unitType)
                .setFirmware(firmware)
                .setCountryCode(countryCode)
                .setProtocolVersion(protocolVersion)
                .setChannels(channels);
    }

    /**
     * Returns the events reported since the previous poll, in the order the unit sent them; an
     * event that carries a value (channel number) has it set on the returned constant.
     */
    public List<Event> poll() throws IOException {
        byte[] data = command(CMD_POLL);

        List<Event> events = new LinkedList<>();

        // Skips the response code.
        int pos = 1;
        while (pos < data.length) {
            Event event = Event.fromCode(data[pos++]);

            int value = 0;
            // Value bytes are little-endian. If the data ends early, the value keeps only the
            // bytes read, without an error.
            for (int i = 0; i < event.getValueLength() && pos < data.length; ++i) {
                value |= (data[pos++] & 0xFF) << (8 * i);
            }
            event.setValue(value);

            events.add(event);
        }

        return events;
    }

    private void sync() throws IOException {
        // SYNC always goes out with the flag set, so the next command carries a cleared flag
        seqFlag = true;
        // After a successful reply transact clears the flag.
        command(CMD_SYNC);
    }

    /**
     * Sends a command and fails unless the unit answers OK; returns the reply data, response code
     * first.
     */
    private byte[] command(byte... command) throws IOException {
        byte[] response = transact(command);

        // Any answer other than OK becomes an IOException naming the command and the code.
        if (response[0] != (byte) Response.OK.getCode()) {
            Response code = Response.fromCode(response[0]);
            throw new IOException(String.format("Command 0x%02X failed: %s (0x%02X)", command[0], code, response[0] & 0xFF));
        }

        return response;
    }

    /**
     * One exchange: sends the packet and reads the reply, repeating the same packet (same
     * sequence flag) on a bad or missing reply, then toggles the flag for the next command.
     */
    private byte[] transact(byte[] command) throws IOException {
        // Fails at once, without retries.
        if (bnvComm == null) {
            throw new IOException("No BNV device");
        }

        // Computed once, so every attempt resends an identical packet and the slave can repeat its
        // last reply.
        int seqId = SLAVE_ID | (seqFlag ? SEQ_FLAG : 0);
        byte[] packet = buildPacket(seqId, command);

        IOException lastException = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; ++attempt) {
            logger.debug("Send: {}", Utils.byteArrayToHexString(packet));
            // An IOException from sending is not caught and ends the exchange at once.
            bnvComm.sendBytes(packet);

            try {
                byte[] response = receivePacket(seqId);
                // The flag toggles only after a valid reply. When every attempt fails, it stays as
                // it was.
                seqFlag = !seqFlag;
                return response;
            } catch (IOException e) {
                logger.debug("Command 0x{} attempt {} failed: {}", String.format("%02X", command[0]), attempt, e.getMessage());
                lastException = e;
            }
        }

        // Never null here, since MAX_ATTEMPTS is at least 1.
        throw lastException;
    }

    static byte[] buildPacket(int seqId, byte[] data) {
        // Layout: SEQ/ID, LEN, data, CRC low byte, CRC high byte.
        byte[] body = new byte[data.length + 4];
        body[0] = (byte) seqId;
        // LEN is a single byte, so data longer than 255 bytes does not fit.
        body[1] = (byte) data.length;
        System.arraycopy(data, 0, body, 2, data.length);

        // The STX is not part of the CRC.
        int crc = crc16(body, 0, data.length + 2);
        body[data.length + 2] = (byte) (crc & 0xFF);
        body[data.length + 3] = (byte) ((crc >> 8) & 0xFF);

        // Worst case: every body byte is doubled, plus the STX.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 2 + 1);
        out.write(STX);
        for (byte b : body) {
            out.write(b);
            // Stuffing also covers LEN and the CRC bytes.
            if (b == STX) {
                out.write(STX);
            }
        }

        return out.toByteArray();
    }

    private byte[] receivePacket(int expectedSeqId) throws IOException {
        int skipped = 0;
        // Up to 256 non-STX bytes are skipped. The 257th ends the attempt.
        while (bnvComm.recvByte() != STX) {
            if (++skipped > MAX_SKIPPED_BYTES) {
                throw new IOException("No STX received");
            }
        }

        // Header bytes are unstuffed too, as the sender doubles every 0x7F after the STX.
        int seqId = recvUnstuffed() & 0xFF;
        int length = recvUnstuffed() & 0xFF;

        byte[] body = new byte[length + 4];
        body[0] = (byte) seqId;
        body[1] = (byte) length;
        // Reads the data plus the two CRC bytes.
        for (int i = 0; i < length + 2; ++i) {
            body[i + 2] = recvUnstuffed();
        }

        logger.debug("Recv: {}", Utils.byteArrayToHexString(body));

        // The CRC is checked first, so a corrupt header is reported as a CRC error, not as a wrong
        // SEQ/ID.
        int crc = crc16(body, 0, length + 2);
        int receivedCrc = (body[length + 2] & 0xFF) | ((body[length + 3] & 0xFF) << 8);
        if (crc != receivedCrc) {
            throw new IOException(String.format("CRC mismatch (calculated %04X, received %04X)", crc, receivedCrc));
        }

        // A reply carrying the other flag is rejected, and transact resends the packet.
        if (seqId != expectedSeqId) {
            throw new IOException(String.format("Unexpected SEQ/ID %02X (expected %02X)", seqId, expectedSeqId));
        }

        // Callers read data[0] as the response code, so an empty reply is refused here.
        if (length == 0) {
            throw new IOException("Empty response");
        }

        // Returns only the data: response code first, without header or CRC.
        return Arrays.copyOfRange(body, 2, length + 2);
    }

    /**
     * Reads one byte after the STX, collapsing a doubled 0x7F into one.
     */
    private byte recvUnstuffed() throws IOException {
        // A single 0x7F followed by another byte means a new packet started. That throws, and
        // transact repeats the command.
        byte b = bnvComm.recvByte();
        if (b == STX) {
            byte next = bnvComm.recvByte();
            if (next != STX) {
                throw new IOException("Unexpected STX inside packet");
            }
        }
        return b;
    }

    static int crc16(byte[] data, int offset, int length) {
        int crc = CRC_SEED;
        for (int i = offset; i < offset + length; ++i) {
            // Example for readInt24 below: bytes 00 01 00 give 256.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; ++bit) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ CRC_POLY) & 0xFFFF;
                } else {
                    crc = (crc << 1) & 0xFFFF;
                }
            }
        }
        return crc;
    }

    private static int readInt24(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
    }

    private static int readInt32LittleEndian(byte[] data, int pos) {
        // Bytes 10 27 00 00 give 0x2710 = 10000.
        return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
    }

    private static void requireLength(byte[] data, int length) throws IOException {
        if (data.length < length) {
            throw new IOException("Response too short: " + Utils.byteArrayToHexString(data));
        }
    }
}
