package rs.sydador.lpfr.security.provider;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Builds SslContextProviders by the name they registered under ("Default", "Gids", "SunPkcs11").
 */
public class SslContextProviderFactory {
    private static final Logger logger = LoggerFactory.getLogger(SslContextProviderFactory.class);

    public static final String DEFAULT = "Default";
    public static final String GIDS = "Gids";
    public static final String SUN_PKCS11 = "SunPkcs11";

    /**
     * Filled by subclasses' static initializers, so a class must be loaded before its name can be
     * looked up.
     */
    private final static Map<String, Class<? extends SslContextProvider>> providers = new HashMap<>();

    // Whether the last getInstancePkcs11 gave the SunPKCS11 provider, whose PKCS#11 module expects
    // the GIDS applet to be selected before it uses the card
    private static volatile boolean sunPkcs11;

    public static synchronized void register(String name, Class<? extends SslContextProvider> clazz) {
        logger.debug("Registered SSL context provider {}: {}", name, clazz.getName());
        providers.put(name, clazz);
    }

    /**
     * A new instance of the provider registered under the name.
     */
    public static SslContextProvider getInstance(String name, Context context) throws GeneralSecurityException {
        Class<? extends SslContextProvider> clazz;
        // Only the lookup holds the lock. Construction, which may open a card or load a module,
        // runs outside it and does not block registration.
        synchronized (SslContextProviderFactory.class) {
            clazz = providers.get(name);
        }
        if (clazz == null) {
            throw new NoSuchProviderException("SSL context provider not registered: " + name);
        }

        try {
            return clazz.getDeclaredConstructor(Context.class).newInstance(context);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof GeneralSecurityException) {
                throw (GeneralSecurityException) cause;
            }
            throw new GeneralSecurityException("SSL context provider " + name + " failed", cause);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new GeneralSecurityException("SSL context provider " + name + " cannot be created", e);
        }
    }

    /**
     * The provider whose client certificate and key are the smart card's. With the pkcs11Library
     * setting, that is the SunPKCS11 provider over that module; if the setting is empty or the
     * module cannot be used, the card is used directly through its GIDS applet.
     */
    public static SslContextProvider getInstancePkcs11(Context context) throws GeneralSecurityException {
        if (!Utils.isNullOrEmpty(context.configService.settings.pkcs11Library)) {
            try {
                SslContextProvider provider = getInstance(SUN_PKCS11, context);
                // Set only after the SunPKCS11 provider was built. A failure leaves the flag
                // unchanged until the GIDS branch clears it.
                sunPkcs11 = true;
                logger.info("Using SunPKCS11 provider ({})", context.configService.settings.pkcs11Library);
                return provider;
            } catch (GeneralSecurityException e) {
                // Any failure falls back to GIDS, including a SunPkcs11 name that was never
                // registered. Only a GIDS failure reaches the caller.
                logger.error("SunPKCS11 provider not available, using GIDS provider", e);
            }
        }

        SslContextProvider provider = getInstance(GIDS, context);
        // If the GIDS constructor throws, the flag keeps its earlier value.
        sunPkcs11 = false;
        logger.info("Using GIDS provider");
        return provider;
    }

    /**
     * Volatile, so any thread sees the result of the latest getInstancePkcs11 that succeeded.
     */
    public static boolean isSunPkcs11() {
        return sunPkcs11;
    }
}
