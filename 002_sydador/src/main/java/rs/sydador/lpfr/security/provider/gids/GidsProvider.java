/*
 * Registers the "Gids" security provider with a KeyManagerFactory, two RSA cipher modes, a
 * KeyStore type and three RSA signature algorithms. Each service is a GidsService carrying the
 * shared Context. Its newInstance builds the implementation from the service type, not from the
 * class-name string given here.
 */
package rs.sydador.lpfr.security.provider.gids;

import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import rs.sydador.lpfr.system.Context;

public class GidsProvider extends Provider {

    public GidsProvider(Context context) {
        super("Gids", 1.0, "Gids");

        // Requested as "Gids" or by the alias "X509". No service here is given an attributes map.
        putService(new GidsService(context, this, "KeyManagerFactory", "Gids", "rs.sydador.lpfr.security.provider.gids.GidsKeyManagerFactory",
                s("X509"), null));
        putService(new GidsService(context, this, "Cipher", "RSA/ECB/PKCS1Padding", "rs.sydador.lpfr.security.provider.gids.GidsRsaCipher",
                s("RSA/None/PKCS1Padding"), null));
        putService(new GidsService(context, this, "Cipher", "RSA/ECB/NoPadding", "rs.sydador.lpfr.security.provider.gids.GidsRsaCipher",
                s("RSA/ECB/NoPadding"), null));
        putService(new GidsService(context, this, "KeyStore", "GidsKeyStore", "rs.sydador.lpfr.security.provider.gids.GidsKeyStore", null, null));
        // The dotted strings are registered as extra names under which this signature algorithm
        // can be requested.
        putService(new GidsService(context, this, "Signature", "SHA256withRSA", "rs.sydador.lpfr.security.provider.gids.GidsSignature",
                s("1.2.840.113549.1.1.11", "OID.1.2.840.113549.1.1.11"), null));
        putService(new GidsService(context, this, "Signature", "SHA384withRSA", "rs.sydador.lpfr.security.provider.gids.GidsSignature",
                s("1.2.840.113549.1.1.12", "OID.1.2.840.113549.1.1.12"), null));
        putService(new GidsService(context, this, "Signature", "SHA512withRSA", "rs.sydador.lpfr.security.provider.gids.GidsSignature",
                s("1.2.840.113549.1.1.13", "OID.1.2.840.113549.1.1.13"), null));
    }

    /**
     * Returns a fixed-size list backed by the varargs array.
     */
    private static List<String> s(String... alias) {
        return Arrays.asList(alias);
    }
}
