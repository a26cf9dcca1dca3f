/*
 * Byte-level link to a device: list device names, write a byte array, read single bytes, and
 * release the device.
 */
package rs.sydador.esir.middleware.bnv;

import java.io.IOException;
import java.util.List;

public interface BnvComm {
    List<String> getAvailableDevices();

    void close();

    void sendBytes(byte[] b) throws IOException;

    byte recvByte() throws IOException;
}
