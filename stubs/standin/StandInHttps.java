/*
 * Part of the stand-ins for the outside servers the programs reach (TaxCore and its VSDC, SEF):
 * an HTTPS server on this machine (the JDK's com.sun.net.httpserver) whose certificate the
 * stand-in CA issues for localhost and 127.0.0.1, optionally asking for a client certificate of
 * that CA.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class StandInHttps {

    private StandInHttps() {
    }

    /**
     * An HTTPS server on 127.0.0.1 and the port (0: any free one), not yet started. Its key
     * lives in the CA's folder as <name>.p12. With wantClientAuth, a client certificate of the CA
     * is asked for (not required: the handlers decide).
     */
    public static HttpsServer create(StandInCa ca, String name, int port, boolean wantClientAuth)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = ca.keyStore(name + ".p12", name, "CN=localhost,O=Stand-in " + name + ",C=RS", Map.of(), true);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, StandInCa.PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                // A client certificate is only wanted here, so a handshake without one still
                // succeeds, unlike TaxCore's VSDC, which requires one.
                parameters.setWantClientAuth(wantClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }
}
