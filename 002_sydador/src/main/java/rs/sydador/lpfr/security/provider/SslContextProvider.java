package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

/**
 * Source of the TLS contexts for the TaxCore API and of the RSA cipher for audit packages.
 * Subclasses register a name with SslContextProviderFactory and need a public constructor taking
 * a Context.
 */
public abstract class SslContextProvider {

    private static final Logger logger = LoggerFactory.getLogger(SslContextProvider.class);

    private SSLContext sslContext;

    public SslContextProvider(Context context) {}

    /**
     * Context for server-authenticated TLS only (no client certificate): the runtime's default
     * key and trust managers, with a fresh random source.
     */
    public synchronized SSLContext getSslContext() throws GeneralSecurityException {
        // Built once per provider instance and reused; synchronized so concurrent first calls
        // create only one context.
        if (sslContext == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            sslContext = context;
        }
        return sslContext;
    }

    /**
     * Context that also presents a client certificate, for the TaxCore token request.
     */
    public abstract SSLContext getSslContextClientCertificateAuth() throws GeneralSecurityException;

    /**
     * A new, uninitialized RSA/ECB/PKCS1Padding cipher.
     */
    public abstract Cipher getRsaCipher() throws GeneralSecurityException;

    /**
     * Replaces a provider of the same name installed earlier (for an earlier run or card session).
     */
    protected static synchronized void install(Provider provider) {
        // addProvider does nothing when a provider of that name is already present, so the old one
        // has to be removed first. Removal of a name not installed is a no-op.
        Security.removeProvider(provider.getName());
        // Appended at the end of the preference order, so the standard providers keep precedence
        // for algorithms they also offer.
        Security.addProvider(provider);
        logger.debug("Installed security provider {}", provider.getName());
    }
}
