package rs.sydador.lpfr.security.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import rs.sydador.lpfr.security.provider.gids.GidsProvider;
import rs.sydador.lpfr.system.Context;

/**
 * TLS with the smart card's client certificate and key, used directly through the card's GIDS
 * applet (GidsCardService): the Gids key store and key manager give the card certificate and
 * key, and GidsSignature signs the TLS handshake on the card.
 * <p>
 * The Gids provider is installed among the runtime's providers (last, so ordinary keys stay with
 * the standard providers), because the TLS implementation looks up its signature by algorithm
 * name. TLS 1.2 is the newest version used with the card key: the card signs only PKCS#1 v1.5,
 * which TLS 1.3 does not allow for handshake signatures.
 */
public class SslContextProviderGids extends SslContextProvider {

    static {
        SslContextProviderFactory.register(SslContextProviderFactory.GIDS, SslContextProviderGids.class);
    }

    private final Provider provider;
    private SSLContext sslContextClientCertificateAuth;

    public SslContextProviderGids(Context context) {
        super(context);
        provider = new GidsProvider(context);
        // Each instance installs its own GidsProvider, replacing the one an earlier instance put
        // in under the same name.
        install(provider);
    }

    /**
     * Built on first use; loading the Gids key store reads the card (applet, key map,
     * certificate). The key manager reads the certificate again for each handshake, so the context
     * follows the card in the reader.
     */
    @Override
    public synchronized SSLContext getSslContextClientCertificateAuth() throws GeneralSecurityException {
        if (sslContextClientCertificateAuth == null) {
            // Key store and key manager are taken from this instance's provider object, not looked
            // up by name, so they belong to this context.
            KeyStore keyStore = KeyStore.getInstance("GidsKeyStore", provider);
            try {
                // Null stream and password: nothing is read from a file, and the load goes to the
                // card. IOException is wrapped so callers handle only GeneralSecurityException.
                keyStore.load(null, null);
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("Gids", provider);
            keyManagerFactory.init(keyStore, null);

            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null trust managers: server certificates are checked against the runtime's default
            // trust store.
            context.init(keyManagerFactory.getKeyManagers(), null, null);
            sslContextClientCertificateAuth = context;
        }
        return sslContextClientCertificateAuth;
    }

    /**
     * The Gids RSA cipher: the card's key on the card, any other RSA key (such as the secure
     * element's public key) in software.
     */
    @Override
    public Cipher getRsaCipher() throws GeneralSecurityException {
        // The provider object is named here, so the Gids cipher is used even though other
        // providers come first in the preference order.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    }
}
