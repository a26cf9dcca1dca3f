package rs.sydador.lpfr.security.provider.gids;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

import rs.sydador.lpfr.system.Context;

/**
 * Gives the one GidsKeyManager. The key manager reads the certificate and key from the card
 * itself, so the key store and password passed to init are not used; init is still required, as
 * for any KeyManagerFactory.
 */
public class GidsKeyManagerFactory extends KeyManagerFactorySpi {

    private final Context context;
    private GidsKeyManager keyManager;

    public GidsKeyManagerFactory(Context context) {
        this.context = context;
    }

    @Override
    protected void engineInit(KeyStore keyStore, char[] password) {
        // A new key manager on every init; arrays returned before keep the earlier one.
        keyManager = new GidsKeyManager(context);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Only the KeyStore form of init is supported.
        throw new InvalidAlgorithmParameterException("GidsKeyManagerFactory does not use ManagerFactoryParameters");
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        // getKeyManagers before init.
        if (keyManager == null) {
            throw new IllegalStateException("GidsKeyManagerFactory is not initialized");
        }
        return new KeyManager[] { keyManager };
    }
}
