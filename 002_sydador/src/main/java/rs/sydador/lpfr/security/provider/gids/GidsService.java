/*
 * Provider service entry that builds the GIDS implementations itself. Each one gets the Context
 * captured at registration, so all instances share the same card service.
 */
package rs.sydador.lpfr.security.provider.gids;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;

import rs.sydador.lpfr.system.Context;

public class GidsService extends Provider.Service {

    private final Context context;

    public GidsService(Context context, Provider provider, String type, String algorithm, String className,
            List<String> aliases, Map<String, String> attributes) {
        super(provider, type, algorithm, className, aliases, attributes);
        this.context = context;
    }

    @Override
    public Object newInstance(Object ctrParamObj) throws NoSuchAlgorithmException {
        String type = getType();

        switch (type) {
            case "KeyManagerFactory":
                return new GidsKeyManagerFactory(context);
            case "KeyStore":
                return new GidsKeyStore(context);
            case "Cipher":
                return new GidsRsaCipher(context, getAlgorithm());
            case "Signature":
                return new GidsSignature(context, this);
            default:
                throw new NoSuchAlgorithmException("Unknown type: " + type);
        }
    }
}
