package rs.sydador.lpfr.security.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * TLS with the smart card's client certificate and key through the runtime's SunPKCS11 provider
 * over the PKCS#11 module named by the pkcs11Library setting (for example a module with GIDS card
 * support). The module logs in to the card with the secure element PIN, which the GIDS applet
 * shares. The provider is installed among the runtime's providers so the TLS implementation finds
 * its signatures for the token key. TLS 1.2 is the newest version used with the card key: the
 * card signs only PKCS#1 v1.5, which TLS 1.3 does not allow for handshake signatures.
 */
public class SslContextProviderSunPkcs11 extends SslContextProvider {
    private static final String CONFIG_NAME = "LPFR";

    static {
        SslContextProviderFactory.register(SslContextProviderFactory.SUN_PKCS11, SslContextProviderSunPkcs11.class);
    }

    private final Context context;
    private final Provider provider;
    private SSLContext sslContextClientCertificateAuth;

    public SslContextProviderSunPkcs11(Context context) throws GeneralSecurityException {
        super(context);
        // Kept so the PIN is read at the first TLS use, not when the provider is built.
        this.context = context;

        String library = context.configService.settings.pkcs11Library;
        if (Utils.isNullOrEmpty(library)) {
            throw new GeneralSecurityException("No PKCS#11 module configured (pkcs11Library)");
        }

        // Null when the runtime has no SunPKCS11 provider. The exception lets the factory fall
        // back to GIDS.
        Provider sunPkcs11 = Security.getProvider("SunPKCS11");
        if (sunPkcs11 == null) {
            throw new NoSuchProviderException("SunPKCS11 provider is not available");
        }

        // Inline configuration ("--" prefix). The path is quoted; backslashes would be read as
        // escapes there, and forward slashes serve on every system.
        String config = "--name = " + CONFIG_NAME + "\n" +
                "library = \"" + library.replace('\\', '/') + "\"\n";
        try {
            // configure gives a new provider bound to this module, named SunPKCS11-LPFR. install
            // then replaces an earlier one of that name.
            provider = sunPkcs11.configure(config);
        } catch (ProviderException | IllegalArgumentException e) {
            throw new GeneralSecurityException("PKCS#11 module " + library + " cannot be used", e);
        }
        install(provider);
    }

    /**
     * Built on first use: opens the token key store with the secure element PIN.
     */
    @Override
    public synchronized SSLContext getSslContextClientCertificateAuth() throws GeneralSecurityException {
        // If login fails the field stays null, so the next call tries again with the PIN current
        // then.
        if (sslContextClientCertificateAuth == null) {
            String pin = context.secureElementService.getPin();
            // Only a missing PIN is rejected here; an empty one goes to the token login.
            if (pin == null) {
                throw new GeneralSecurityException("PIN is not provided");
            }
            // The same characters serve as the token login and as the key password for the key
            // manager, which needs one to read the token key.
            char[] password = pin.toCharArray();

            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            try {
                keyStore.load(null, password);
            } catch (IOException e) {
                throw new GeneralSecurityException("PKCS#11 token login failed", e);
            }

            // The default algorithm of the standard providers works on any KeyStore, this token
            // store included.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null trust managers: server certificates are checked against the runtime's default
            // trust store.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            sslContextClientCertificateAuth = sslContext;
        }
        return sslContextClientCertificateAuth;
    }

    /**
     * Chosen by key when initialized: the token's key goes to the PKCS#11 provider, other RSA keys
     * (such as the secure element's public key) to the standard providers.
     */
    @Override
    public Cipher getRsaCipher() throws GeneralSecurityException {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }
}
