/*
 * Part of the stand-in for the LPFR's secure element smart card (see CardProvider): the TaxCore
 * secure element applet, version 3.2.5 (ASCII PIN, PIN tries left, last signature, CRC32 on
 * P1P2 = 0102). It signs invoices with the card's key over the answer's fields (the request as
 * received, the counters and the internal data, which is encrypted to the audit key), keeps the
 * counters and the running sum of the signed amounts against the limit, hands out the audit
 * request and takes back the proof of audit (the request signed with the audit key, which
 * subtracts the audited sum) and directives (a type byte, 1 = new limit, then a 7-byte value,
 * signed with the audit key).
 */
package standin.card;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

final class SecureElementApplet {
    private static final byte[] VERSION = ByteBuffer.allocate(12).putInt(3).putInt(2).putInt(5).array();

    private final StandInCard card;
    private final CardData data;

    SecureElementApplet(StandInCard card, CardData data) {
        this.card = card;
        this.data = data;
    }

    byte[] process(CommandAPDU command) throws CardException {
        if (command.getCLA() != 0x88) {
            return StandInCard.status(0x6E00);
        }
        boolean crc = command.getP1() == 0x01 && command.getP2() == 0x02;
        CardData.State state = data.state;
        try {
            switch (command.getINS()) {
                case 0x08:
                case 0x09:
                    return StandInCard.response(VERSION, 0x9000);
                case 0x07:
                    return StandInCard.response(publicKey(), 0x9000);
                case 0x04:
                    return StandInCard.response(data.certificate.getEncoded(), 0x9000);
                case 0x14:
                    return StandInCard.response(ByteBuffer.allocate(14).put(amount(state.amountSum)).put(amount(state.amountLimit)).array(), 0x9000);
                case 0x11:
                    byte[] pin = command.getData().clone();
                    for (int i = 0; command.getP1() == 0x04 && i < pin.length; i++) {
                        pin[i] += '0';
                    }
                    return StandInCard.status(card.verifyPin(new String(pin, StandardCharsets.US_ASCII)));
                case 0x16:
                    return StandInCard.response(new byte[]{(byte) state.pinTriesLeft}, 0x9000);
                default:
                    break;
            }
            if (!card.pinVerified) {
                return StandInCard.status(0x6301);
            }
            byte[] in = command.getData();
            if (crc && command.getINS() != 0x15 && command.getINS() != 0x21) {
                if (in.length < 4 || !Arrays.equals(crc(Arrays.copyOf(in, in.length - 4)), Arrays.copyOfRange(in, in.length - 4, in.length))) {
                    return StandInCard.status(0x6A80);
                }
                in = Arrays.copyOf(in, in.length - 4);
            }
            switch (command.getINS()) {
                case 0x13:
                    return sign(in, crc);
                case 0x15:
                    return state.lastSignResponse == null ? StandInCard.status(0x6A88)
                            : StandInCard.response(withCrc(state.lastSignResponse, crc), 0x9000);
                case 0x21:
                    ByteBuffer request = ByteBuffer.allocate(42).put(data.serialNumber.getBytes(StandardCharsets.US_ASCII))
                            .put(amount(state.amountSum)).put(amount(state.amountLimit)).putInt(state.totalCounter);
                    byte[] nonce = new byte[16];
                    new SecureRandom().nextBytes(nonce);
                    state.auditRequest = request.put(nonce).array();
                    card.save();
                    return StandInCard.response(withCrc(state.auditRequest, crc), 0x9000);
                case 0x20:
                    if (state.auditRequest == null || !verify(state.auditRequest, in)) {
                        return StandInCard.status(0x6A80);
                    }
                    state.amountSum -= ByteBuffer.wrap(state.auditRequest, 8 - 1, 8).getLong() & 0xFFFFFFFFFFFFFFL;
                    state.auditRequest = null;
                    card.save();
                    return StandInCard.status(0x9000);
                case 0x40:
                    if (in.length < 8 || !verify(Arrays.copyOf(in, 8), Arrays.copyOfRange(in, 8, in.length)) || in[0] != 1) {
                        return StandInCard.status(0x6A80);
                    }
                    state.amountLimit = ByteBuffer.wrap(in, 0, 8).getLong() & 0xFFFFFFFFFFFFFFL;
                    card.save();
                    return StandInCard.status(0x9000);
                default:
                    return StandInCard.status(0x6D00);
            }
        } catch (GeneralSecurityException e) {
            throw new CardException("Card crypto failed", e);
        }
    }

    /**
     * The request: date 8, TIN 20, buyer 20, invoice type, transaction type, amount 7, n, then n
     * times category id 1 and amount 7. The answer repeats its first 57 bytes, then the counters,
     * the internal data and the signature.
     */
    private byte[] sign(byte[] request, boolean crc) throws CardException, GeneralSecurityException {
        CardData.State state = data.state;
        if (request.length < 58 || request.length != 58 + 8 * (request[57] & 0xFF) || request[48] < 0 || request[48] > 4
                || request[49] < 0 || request[49] > 1) {
            return StandInCard.status(0x6A80);
        }
        if (state.amountSum >= state.amountLimit) {
            return StandInCard.status(0x6305);
        }
        long amount = ByteBuffer.wrap(request, 50 - 1, 8).getLong() & 0xFFFFFFFFFFFFFFL;
        int type = request[48] * 2 + request[49];
        state.totalCounter++;
        state.transactionCounters[type]++;
        state.amountSum += amount;

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, data.auditKey);
        byte[] internalData = cipher.doFinal(ByteBuffer.allocate(24).put(request, 48, 9)
                .putInt(state.transactionCounters[type]).putInt(state.totalCounter).put(amount(state.amountSum)).array());
        ByteBuffer answer = ByteBuffer.allocate(65 + internalData.length + 256).put(request, 0, 57)
                .putInt(state.transactionCounters[type]).putInt(state.totalCounter).put(internalData);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(data.key);
        signature.update(answer.array(), 0, answer.position());
        answer.put(signature.sign());
        state.lastSignResponse = answer.array();
        card.save();
        return StandInCard.response(withCrc(state.lastSignResponse, crc), 0x9000);
    }

    private boolean verify(byte[] signed, byte[] signatureBytes) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(data.auditKey);
        signature.update(signed);
        return signature.verify(signatureBytes);
    }

    private byte[] publicKey() {
        RSAPublicKey key = (RSAPublicKey) data.auditKey;
        byte[] modulus = key.getModulus().toByteArray();
        byte[] exponent = key.getPublicExponent().toByteArray();
        return ByteBuffer.allocate(259).put(modulus, modulus.length - 256, 256).put(new byte[3 - exponent.length]).put(exponent).array();
    }

    static byte[] amount(long value) {
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(value).array(), 1, 8);
    }

    private static byte[] crc(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(crc32.getValue()).array(), 4, 8);
    }

    private static byte[] withCrc(byte[] bytes, boolean crc) {
        if (!crc) {
            return bytes;
        }
        byte[] result = Arrays.copyOf(bytes, bytes.length + 4);
        System.arraycopy(crc(bytes), 0, result, bytes.length, 4);
        return result;
    }
}
