package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;

import rs.sydador.lpfr.system.Context;

/**
 * The Java runtime's own TLS and RSA: servers are trusted through the default trust store (the
 * javax.net.ssl.trustStore property when set, else the runtime's CA certificates). There is no
 * card key here, so a client certificate comes only from the javax.net.ssl.keyStore property.
 */
public class SslContextProviderDefault extends SslContextProvider {

    static {
        // Registered when the class is loaded; getInstance(DEFAULT) fails until then.
        SslContextProviderFactory.register(SslContextProviderFactory.DEFAULT, SslContextProviderDefault.class);
    }

    public SslContextProviderDefault(Context context) {
        super(context);
    }

    @Override
    public SSLContext getSslContextClientCertificateAuth() throws GeneralSecurityException {
        // The runtime's default context is the one built from the javax.net.ssl.keyStore and
        // trustStore properties.
        return SSLContext.getDefault();
    }

    @Override
    public Cipher getRsaCipher() throws GeneralSecurityException {
        // The first installed provider with this transformation is taken when the cipher is
        // created.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }
}
