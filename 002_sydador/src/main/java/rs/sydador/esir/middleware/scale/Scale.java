/*
 * Abstract byte transport to a weighing scale. Subclasses supply the device list, array reads and
 * writes, flush and close. The single-byte write and readByte both go through the array methods.
 */
package rs.sydador.esir.middleware.scale;

import java.util.List;

import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;

public abstract class Scale {

    private final ConfigService configService;

    protected Scale(Context context) {
        this.configService = context.configService;
    }

    public abstract List<String> getAvailableDevices();

    public abstract void write(byte[] data) throws ScaleException;

    public void write(byte b) throws ScaleException {
        write(new byte[]{b});
    }

    public abstract byte[] read(int bytesToRead) throws ScaleException;

    /**
     * Relies on read returning at least one byte or throwing; only the first byte is used.
     */
    public byte readByte() throws ScaleException {
        byte[] data = read(1);
        return data[0];
    }

    public abstract void close();

    public abstract void flush() throws ScaleException;

}
