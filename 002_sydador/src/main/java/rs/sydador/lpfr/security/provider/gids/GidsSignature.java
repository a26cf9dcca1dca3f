/*
 * Produces RSA signatures on the smart card: the message is hashed locally, and only the prefixed
 * digest is sent to the card. The service's algorithm name selects both the digest in the
 * constructor and the fixed prefix in getComputeDigitalSignatureHeader, so the two switches must
 * list the same three names. Calls follow the Signature order: initSign resets the digest, update
 * feeds it, and sign finishes it and asks the card to sign.
 */
package rs.sydador.lpfr.security.provider.gids;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.service.GidsCardService;
import rs.sydador.lpfr.system.Context;

public class GidsSignature extends SignatureSpi {

    private static final Logger logger = LoggerFactory.getLogger(GidsSignature.class);

    private final GidsCardService gidsCardService;
    private final GidsService service;
    private final MessageDigest md;

    public GidsSignature(Context context, GidsService service) throws NoSuchAlgorithmException {
        gidsCardService = context.gidsCardService;
        this.service = service;
        // An algorithm outside the three names fails here, when the object is created, rather than
        // at sign time.
        switch (this.service.getAlgorithm()) {
            case "SHA256withRSA":
                md = MessageDigest.getInstance("SHA-256");
                break;
            case "SHA384withRSA":
                md = MessageDigest.getInstance("SHA-384");
                break;
            case "SHA512withRSA":
                md = MessageDigest.getInstance("SHA-512");
                break;
            default:
                throw new NoSuchAlgorithmException("Unsupported algorithm: " + this.service.getAlgorithm());
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) {
    }

    /**
     * The private key argument is not used; signing always goes through the card service. The
     * reset drops bytes left over from any earlier unfinished use.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) {
        md.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        md.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) {
        md.update(bytes, offset, length);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // Header plus digest: for SHA256withRSA, the 19-byte header and 32-byte digest give a
            // 51-byte array. SHA384withRSA gives 67 bytes and SHA512withRSA gives 83.
            byte[] header = getComputeDigitalSignatureHeader();
            // digest() also resets md, so the object is ready for a new message after signing.
            byte[] digest = md.digest();
            byte[] bytes = new byte[header.length + digest.length];
            System.arraycopy(header, 0, bytes, 0, header.length);
            System.arraycopy(digest, 0, bytes, header.length, digest.length);
            // The card is initialized right before the card operation. This class always passes
            // false as the second argument.
            gidsCardService.initialize();
            return gidsCardService.computeDigitalSignature(bytes, false);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw new SignatureException(e.getMessage());
        }
    }

    /**
     * Each prefix is 19 bytes long and is specific to its algorithm. It must stay paired with the
     * digest chosen in the constructor.
     */
    private byte[] getComputeDigitalSignatureHeader() throws SignatureException {
        switch (service.getAlgorithm()) {
            case "SHA256withRSA":
                return new byte[] {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
            case "SHA384withRSA":
                return new byte[] {0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
            case "SHA512withRSA":
                return new byte[] {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};
            default:
                throw new SignatureException("Unsupported algorithm " + service.getAlgorithm());
        }
    }

    @Override
    protected boolean engineVerify(byte[] bytes) {
        return false;
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        return null;
    }
}
