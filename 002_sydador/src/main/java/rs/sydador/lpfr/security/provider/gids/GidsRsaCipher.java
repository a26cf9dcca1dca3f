package rs.sydador.lpfr.security.provider.gids;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.GidsCardService;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Context;

/**
 * RSA/ECB with PKCS#1 v1.5 padding or without padding. With the card key (GidsPrivateKey) the
 * private-key operation runs on the card: encryption is the card's signature, which pads PKCS#1
 * type 1 itself or, without padding, is the raw RSA operation; decryption is the raw operation,
 * after which PKCS#1 type 2 padding is removed here. Any other RSA key is handed to the next
 * installed provider of the same transformation.
 */
public class GidsRsaCipher extends CipherSpi {
    private static final Logger logger = LoggerFactory.getLogger(GidsRsaCipher.class);

    /**
     * PKCS#1 v1.5 adds at least 00, a block type byte, 8 padding bytes and a 00 separator.
     * Example: a 2048-bit key (256-byte block) takes at most 245 data bytes.
     */
    private static final int PKCS1_PADDING_OVERHEAD = 11;

    private final GidsCardService gidsCardService;
    /**
     * Not final: engineSetPadding may change it after construction.
     */
    private boolean noPadding;

    /**
     * On the card path, update only collects data here. The whole input goes to the card in one
     * operation at doFinal.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int opmode;
    private GidsPrivateKey cardKey;
    private int modulusLength;
    private Cipher delegate;

    public GidsRsaCipher(Context context, String algorithm) throws NoSuchAlgorithmException {
        this.gidsCardService = context.gidsCardService;
        switch (algorithm) {
            case "RSA/ECB/PKCS1Padding":
                noPadding = false;
                break;
            case "RSA/ECB/NoPadding":
                noPadding = true;
                break;
            default:
                throw new NoSuchAlgorithmException("Unsupported algorithm: " + algorithm);
        }
    }

    private String getTransformation() {
        return noPadding ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding";
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("Unsupported mode: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding.equalsIgnoreCase("PKCS1Padding")) {
            noPadding = false;
        } else if (padding.equalsIgnoreCase("NoPadding")) {
            noPadding = true;
        } else {
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // As with RSA in the standard providers: no block size.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        if (delegate != null) {
            return delegate.getOutputSize(inputLen);
        }
        // One modulus-length block on the card path, or 0 before init. After decryption with
        // padding the result is shorter.
        return modulusLength;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // For the card key this reads the certificate from the card.
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        throw new InvalidKeyException("Not an RSA key: " + (key == null ? "null" : key.getClass().getName()));
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Cleared first, so a failed init leaves the cipher uninitialized instead of on the
        // previous key.
        buffer.reset();
        cardKey = null;
        delegate = null;
        modulusLength = 0;

        if (key instanceof GidsPrivateKey) {
            // Wrap and unwrap modes are refused for the card key.
            if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("Card key supports only encryption and decryption, not mode " + opmode);
            }
            this.opmode = opmode;
            cardKey = (GidsPrivateKey) key;
            try {
                // Bytes per block, rounding up. Example: 2048 bits gives 256 bytes; a 1023-bit
                // modulus gives 128.
                modulusLength = (cardKey.getModulus().bitLength() + 7) / 8;
            } catch (ProviderException e) {
                // init may only throw InvalidKeyException, so a card read failure is converted.
                throw new InvalidKeyException("Card key is not available", e);
            }
            return;
        }

        // opmode is set only after a provider accepted the key. On failure cardKey and delegate
        // stay null and checkInitialized rejects use.
        delegate = getSoftwareCipher(opmode, key, random);
        this.opmode = opmode;
    }

    /**
     * A cipher of the first other installed provider that has this transformation and accepts the
     * key.
     */
    private Cipher getSoftwareCipher(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        String transformation = getTransformation();
        InvalidKeyException lastException = null;
        // Each provider is asked for the whole transformation, which also finds providers that
        // register only "RSA" with supported modes and paddings.
        for (Provider provider : Security.getProviders()) {
            // Skipped, so the result is never another cipher of this class, which would only
            // delegate again.
            if (provider instanceof GidsProvider) continue;
            try {
                Cipher cipher = Cipher.getInstance(transformation, provider);
                cipher.init(opmode, key, random);
                return cipher;
            } catch (InvalidKeyException e) {
                // Kept so that, when every candidate rejects the key, the caller sees a provider's
                // own reason.
                lastException = e;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                // this provider has no such cipher
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        throw new InvalidKeyException("No provider for " + transformation + " supports key " +
                (key == null ? "null" : key.getClass().getName()));
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // RSA/ECB with PKCS#1 v1.5 or no padding takes no parameters.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Parameters not supported");
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Parameters not supported");
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        checkInitialized();
        if (delegate != null) {
            return delegate.update(input, inputOffset, inputLen);
        }
        // No output before doFinal on the card path.
        if (inputLen > 0) {
            buffer.write(input, inputOffset, inputLen);
        }
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        checkInitialized();
        if (delegate != null) {
            return delegate.update(input, inputOffset, inputLen, output, outputOffset);
        }
        if (inputLen > 0) {
            buffer.write(input, inputOffset, inputLen);
        }
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        checkInitialized();
        if (delegate != null) {
            return delegate.doFinal(input, inputOffset, inputLen);
        }
        // Input may be null when no final bytes are given.
        if (input != null && inputLen > 0) {
            buffer.write(input, inputOffset, inputLen);
        }
        byte[] data = buffer.toByteArray();
        // As with any Cipher, doFinal leaves it ready for another operation with the same key
        buffer.reset();
        // With the card key, opmode is only ENCRYPT_MODE or DECRYPT_MODE, as init checks.
        return opmode == Cipher.ENCRYPT_MODE ? cardEncrypt(data) : cardDecrypt(data);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        checkInitialized();
        if (delegate != null) {
            return delegate.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
        // Checked before the card runs, so a short buffer does not cost a card operation. A full
        // block is required even for padded decryption.
        if (output.length - outputOffset < modulusLength) {
            throw new ShortBufferException("Output buffer needs " + modulusLength + " bytes");
        }
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    private void checkInitialized() {
        if (cardKey == null && delegate == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
    }

    /**
     * Private-key encryption, i.e. an RSA signature of the data as given.
     */
    private byte[] cardEncrypt(byte[] data) throws IllegalBlockSizeException {
        if (noPadding) {
            // Without padding the input is one whole block at most.
            if (data.length > modulusLength) {
                throw new IllegalBlockSizeException("Data must not be longer than " + modulusLength + " bytes");
            }
            // Shorter input is taken as a number, i.e. left-padded with zeros to the modulus length
            byte[] block = new byte[modulusLength];
            // Example: 255 bytes in a 256-byte block start at offset 1 behind one zero byte.
            System.arraycopy(data, 0, block, modulusLength - data.length, data.length);
            return fitToModulusLength(computeOnCard(block, true));
        }
        // Example: a 256-byte block takes at most 245 bytes.
        if (data.length > modulusLength - PKCS1_PADDING_OVERHEAD) {
            throw new IllegalBlockSizeException("Data must not be longer than " + (modulusLength - PKCS1_PADDING_OVERHEAD) + " bytes");
        }
        // The card applies type 1 padding itself, so the data goes as given (rawRsa false).
        return fitToModulusLength(computeOnCard(data, false));
    }

    /**
     * Private-key decryption: the raw RSA operation on the card, then removal of the type 2
     * padding 00 02 PS 00 M (PS at least 8 non-zero bytes).
     */
    private byte[] cardDecrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        // A ciphertext is exactly one block; shorter or longer input cannot be decrypted.
        if (data.length != modulusLength) {
            throw new IllegalBlockSizeException("Data must be " + modulusLength + " bytes");
        }
        byte[] block = fitToModulusLength(computeOnCard(data, true));
        if (noPadding) {
            return block;
        }
        if (block[0] != 0x00 || block[1] != 0x02) {
            throw new BadPaddingException("Decryption error");
        }
        int i = 2;
        // The first zero after 00 02 ends PS.
        while (i < block.length && block[i] != 0x00) {
            i++;
        }
        // No separator, or fewer than 8 PS bytes. Example: a separator at index 10 gives exactly 8
        // PS bytes, the shortest accepted.
        if (i >= block.length || i - 2 < 8) {
            throw new BadPaddingException("Decryption error");
        }
        // Empty when the separator is the last byte.
        return Arrays.copyOfRange(block, i + 1, block.length);
    }

    private byte[] computeOnCard(byte[] data, boolean rawRsa) {
        try {
            gidsCardService.initialize();
            byte[] result = gidsCardService.computeDigitalSignature(data, rawRsa);
            // An empty answer counts as a failure, not as a zero result.
            if (result == null || result.length == 0) {
                throw new ProviderException("Smart card returned no result");
            }
            return result;
        } catch (SmartCardException e) {
            logger.error("Exception", e);
            // Unchecked, so it passes through Cipher methods that cannot declare
            // SmartCardException.
            throw new ProviderException("Smart card RSA operation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Results are modulus-length blocks; a card may drop leading zero bytes, which are restored.
     */
    private byte[] fitToModulusLength(byte[] result) {
        if (result.length == modulusLength) {
            return result;
        }
        if (result.length > modulusLength) {
            // A longer result cannot be a block for this key.
            throw new ProviderException("Smart card result is " + result.length + " bytes, expected " + modulusLength);
        }
        byte[] block = new byte[modulusLength];
        // Example: a 255-byte result goes at offset 1 of a 256-byte block, the first byte restored
        // as zero.
        System.arraycopy(result, 0, block, modulusLength - result.length, result.length);
        return block;
    }
}
