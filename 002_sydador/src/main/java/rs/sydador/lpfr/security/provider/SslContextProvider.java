package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;

import rs.sydador.lpfr.system.Context;

/**
 * Source of the TLS contexts for the TaxCore API and of the RSA cipher for audit packages.
 * Subclasses register a name with SslContextProviderFactory and need a public constructor taking
 * a Context.
 */
public abstract class SslContextProvider {

    public SslContextProvider(Context context) {}

    /**
     * Context for server-authenticated TLS only (no client certificate).
     */
    public abstract SSLContext getSslContext() throws GeneralSecurityException;

    /**
     * Context that also presents a client certificate, for the TaxCore token request.
     */
    public abstract SSLContext getSslContextClientCertificateAuth() throws GeneralSecurityException;

    /**
     * A new, uninitialized RSA/ECB/PKCS1Padding cipher.
     */
    public abstract Cipher getRsaCipher() throws GeneralSecurityException;
}
