/*
 * Supplies TLS client credentials from the smart card. Every client alias choice returns the fixed
 * alias "SmartCard", and every server-side choice returns null, so it acts only as a client key
 * manager. The certificate and private key both come from context.gidsCardService, and the alias
 * argument is never consulted.
 */
package rs.sydador.lpfr.security.provider.gids;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import rs.sydador.lpfr.system.Context;

public class GidsKeyManager extends X509ExtendedKeyManager {

    private final Context context;

    public GidsKeyManager(Context context) {
        this.context = context;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return "SmartCard";
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    /**
     * Calls initialize() on the card service before reading it, so the chain is always the card's
     * single certificate.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        context.gidsCardService.initialize();
        return new X509Certificate[] { context.gidsCardService.getCertificate() };
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { "SmartCard" };
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * Does not initialize the card here; the returned key is a GidsPrivateKey wrapper around the
     * card service.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        return new GidsPrivateKey(context.gidsCardService);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return "SmartCard";
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return null;
    }
}
