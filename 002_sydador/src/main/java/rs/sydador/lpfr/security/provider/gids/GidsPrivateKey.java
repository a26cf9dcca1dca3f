package rs.sydador.lpfr.security.provider.gids;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

import rs.sydador.lpfr.service.GidsCardService;

/**
 * Handle for the RSA key inside the card's GIDS applet. The key never leaves the card, so it has
 * no encoding; GidsSignature and GidsRsaCipher use it through GidsCardService.
 * <p>
 * It is an RSAKey so the key size can be read from the modulus of the card certificate: the Java
 * TLS implementation only picks an RSA signature scheme for a key whose size it knows.
 */
public class GidsPrivateKey implements PrivateKey, RSAKey {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; after deserialization it is null and getModulus throws.
     */
    private final transient GidsCardService gidsCardService;

    public GidsPrivateKey(GidsCardService gidsCardService) {
        this.gidsCardService = gidsCardService;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Null: the key cannot be exported.
     */
    @Override
    public String getFormat() {
        return null;
    }

    /**
     * Null: the key cannot be exported.
     */
    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * The modulus of the public key in the card's certificate (the card is read first if needed).
     * Throws ProviderException when no card certificate can be read.
     */
    @Override
    public BigInteger getModulus() {
        if (gidsCardService == null) {
            throw new ProviderException("Smart card is not available");
        }
        // Initialize first so the certificate can be read even when no card operation has run yet.
        gidsCardService.initialize();
        X509Certificate certificate = gidsCardService.getCertificate();
        if (certificate == null) {
            throw new ProviderException("Smart card certificate is not available");
        }
        PublicKey publicKey = certificate.getPublicKey();
        if (!(publicKey instanceof RSAPublicKey)) {
            throw new ProviderException("Smart card certificate key is not an RSA key: " + publicKey.getAlgorithm());
        }
        // Example: a 2048-bit modulus, which GidsRsaCipher turns into 256-byte blocks.
        return ((RSAPublicKey) publicKey).getModulus();
    }
}
