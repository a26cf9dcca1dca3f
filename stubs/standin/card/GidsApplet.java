/*
 * Part of the stand-in for the LPFR's secure element smart card (see CardProvider): the GIDS
 * applet that holds the card's key for TLS client authentication. GET DATA serves, in file A000,
 * the master file (DF1F) listing mscp/cmapfile (DF21) and mscp/kxc00 (DF22), the key map record
 * (DF20) and those two files: the container map and the card's certificate, zlib-compressed.
 * MANAGE SECURITY ENVIRONMENT picks the key and whether the card pads (PKCS#1 v1.5, 57) or not
 * (17); PERFORM SECURITY OPERATION, chained in parts, then computes with the card's key once the
 * PIN is verified.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

final class GidsApplet {
    private static final int KEY_REFERENCE = 0x81;
    private static final String GUID = "{5A3C9E1B-7D4F-4E2A-9B6C-0F1E2D3C4B5A}";

    private final StandInCard card;
    private final CardData data;
    private final ByteArrayOutputStream chained = new ByteArrayOutputStream();
    private int algorithm;

    GidsApplet(StandInCard card, CardData data) {
        this.card = card;
        this.data = data;
    }

    byte[] process(CommandAPDU command) throws CardException {
        if ((command.getCLA() & ~0x10) != 0) {
            return StandInCard.status(0x6E00);
        }
        byte[] in = command.getData();
        switch (command.getINS()) {
            case 0x20:
                return StandInCard.status(card.verifyPin(new String(in, StandardCharsets.US_ASCII)));
            case 0xCB:
                int fileId = command.getP1() << 8 | command.getP2();
                int dataObject = in.length == 4 && in[0] == 0x5C && in[1] == 0x02 ? (in[2] & 0xFF) << 8 | in[3] & 0xFF : 0;
                byte[] value = fileId == 0xA000 ? dataObject(dataObject) : null;
                return value == null ? StandInCard.status(0x6A88) : StandInCard.response(tlv(dataObject, value), 0x9000);
            case 0x22:
                if (in.length != 6 || in[3] != (byte) 0x84 || (in[5] & 0xFF) != KEY_REFERENCE || (in[2] != 0x57 && in[2] != 0x17)) {
                    return StandInCard.status(0x6A80);
                }
                algorithm = in[2];
                chained.reset();
                return StandInCard.status(0x9000);
            case 0x2A:
                chained.writeBytes(in);
                if ((command.getCLA() & 0x10) != 0) {
                    return StandInCard.status(0x9000);
                }
                byte[] input = chained.toByteArray();
                chained.reset();
                if (!card.pinVerified) {
                    return StandInCard.status(0x6982);
                }
                if (algorithm == 0) {
                    return StandInCard.status(0x6985);
                }
                try {
                    Cipher cipher = Cipher.getInstance(algorithm == 0x57 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, data.key);
                    return StandInCard.response(cipher.doFinal(input), 0x9000);
                } catch (GeneralSecurityException e) {
                    return StandInCard.status(0x6A80);
                }
            default:
                return StandInCard.status(0x6D00);
        }
    }

    private byte[] dataObject(int dataObject) throws CardException {
        switch (dataObject) {
            case 0xDF1F:
                ByteBuffer master = ByteBuffer.allocate(1 + 2 * 28).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1);
                entry(master, "cmapfile", 0xDF21);
                entry(master, "kxc00", 0xDF22);
                return master.array();
            case 0xDF20:
                return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(1).put((byte) 0x06)
                        .put((byte) 0x01).putShort((short) KEY_REFERENCE).array();
            case 0xDF21:
                return ByteBuffer.allocate(86).order(ByteOrder.LITTLE_ENDIAN).put(GUID.getBytes(StandardCharsets.UTF_16LE))
                        .position(80).put((byte) 3).put((byte) 0).putShort((short) 0).putShort((short) 2048).array();
            case 0xDF22:
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] certificate = data.certificate.getEncoded();
                    out.writeBytes(new byte[]{1, 0, (byte) certificate.length, (byte) (certificate.length >> 8)});
                    try (DeflaterOutputStream zlib = new DeflaterOutputStream(out, new Deflater())) {
                        zlib.write(certificate);
                    }
                    return out.toByteArray();
                } catch (IOException | CertificateEncodingException e) {
                    throw new CardException("Certificate not readable", e);
                }
            default:
                return null;
        }
    }

    private static void entry(ByteBuffer buffer, String name, int dataObject) {
        byte[] directory = new byte[9];
        byte[] file = new byte[9];
        System.arraycopy("mscp".getBytes(StandardCharsets.US_ASCII), 0, directory, 0, 4);
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, file, 0, name.length());
        buffer.put(directory).put(file).putShort((short) 0).putShort((short) dataObject).putShort((short) 0)
                .putShort((short) 0xA000).putShort((short) 0);
    }

    /**
     * One BER object with the data object's private-class tag (DF xx) and the value.
     */
    private static byte[] tlv(int dataObject, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(dataObject >> 8);
        out.write(dataObject);
        if (value.length > 255) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }
}
