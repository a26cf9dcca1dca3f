/*
 * Provides byte-level reading and writing for a payment terminal link, on top of transport methods
 * supplied by subclasses. Reads can peek one byte ahead through lookupByte and pushByte. Each byte
 * taken from the transport is XORed into a running LRC, which callers clear with resetLrc before a
 * block and read with getLrc after it. Writes are logged and passed straight to write, without
 * affecting the LRC.
 */
package rs.sydador.esir.middleware.eftpos;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public abstract class EftPos {
    private final static Logger logger = LoggerFactory.getLogger(EftPos.class);

    private final ConfigService configService;
    private byte lastByte;
    private boolean hasLastByte = false;
    /**
     * Running XOR of received bytes since the last resetLrc; 0x02 then 0x31 gives 0x33.
     */
    private byte lrc = 0;

    protected EftPos(Context context) {
        this.configService = context.configService;
    }

    public abstract List<String> getAvailableDevices();

    public abstract void write(byte[] data) throws EftPosException;
    public abstract byte[] read(int length) throws EftPosException;
    public abstract void close();
    public abstract void restart() throws EftPosException;

    public abstract void flush() throws EftPosException;
    public abstract boolean isDataAvailable();
    public abstract int bytesAvailable();

    /**
     * Peeks without consuming: a fresh byte is read and pushed back, so the next readByte or
     * readBytes returns it again.
     */
    public byte lookupByte() throws EftPosException {
        if (hasLastByte) {
            return lastByte;
        }
        else {
            byte b = readByte();
            pushByte(b);
            return b;
        }
    }

    /**
     * Holds at most one byte; a second push before the first is read throws.
     */
    public void pushByte(byte b) {
        if (hasLastByte) {
            throw new RuntimeException("Double byte push");
        }
        hasLastByte = true;
        lastByte = b;
    }

    public byte readByte() throws EftPosException {
        // A pushed-back byte was already XORed into the LRC when it was first read, so it is
        // returned without counting it again.
        if (hasLastByte) {
            hasLastByte = false;
            return lastByte;
        }

        byte[] buf = read(1);
        lrc ^= buf[0];
        logger.debug("<< {}", String.format("%02X", buf[0]));
        return buf[0];
    }

    /**
     * A byte left by lookupByte comes first, so the block keeps the order of the bytes received.
     */
    public byte[] readBytes(int len) throws EftPosException {
        if (hasLastByte && len > 0) {
            byte[] buf = new byte[len];
            buf[0] = readByte();
            if (len > 1) {
                // The pushed byte has been consumed by now, so the recursive call reads the
                // remaining bytes straight from the transport.
                System.arraycopy(readBytes(len - 1), 0, buf, 1, len - 1);
            }
            return buf;
        }

        byte[] buf = read(len);
        for (byte b : buf) {
            lrc ^= b;
        }
        logger.debug("<< {}", Utils.byteArrayToHexString(buf));
        return buf;
    }

    public void writeByte(byte b) throws EftPosException {
        byte[] buf = new byte[1];
        buf[0] = b;
        writeBytes(buf);
    }

    public void writeBytes(byte[] buf) throws EftPosException {
        logger.debug(">> {}", Utils.byteArrayToHexString(buf));
        write(buf);
    }

    public byte getLrc() {
        return lrc;
    }

    public void resetLrc() {
        this.lrc = 0;
    }
}
