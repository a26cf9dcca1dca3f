/*
 * Stand-in for the certificate authority behind the tax authority's servers and the secure
 * elements it issues (not reachable here). It keeps one CA key and certificate in a folder
 * (ca.p12), made on first use and kept across starts, issues the certificates the other
 * stand-ins need (server, client, card) and writes truststore.p12, which the programs are given
 * with -Djavax.net.ssl.trustStore=<folder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandInCa {
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    private final Path folder;
    private final PrivateKey key;
    private final X509Certificate certificate;

    private StandInCa(Path folder, PrivateKey key, X509Certificate certificate) {
        this.folder = folder;
        this.key = key;
        this.certificate = certificate;
    }

    /**
     * Loads the CA from the folder, or makes it there (with its trust store) on first use.
     */
    public static synchronized StandInCa open(Path folder) throws IOException, GeneralSecurityException {
        Files.createDirectories(folder);
        Path store = folder.resolve("ca.p12");
        if (Files.exists(store)) {
            KeyStore keyStore = load(store);
            return new StandInCa(folder, (PrivateKey) keyStore.getKey("ca", PASSWORD),
                    (X509Certificate) keyStore.getCertificate("ca"));
        }
        KeyPair pair = newRsaKeyPair();
        X500Name name = new X500Name("CN=Stand-in TaxCore CA,O=Stand-in,C=RS");
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial(),
                    new Date(System.currentTimeMillis() - YEAR), new Date(System.currentTimeMillis() + 20 * YEAR),
                    name, pair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            X509Certificate certificate = sign(builder, pair.getPrivate());
            StandInCa ca = new StandInCa(folder, pair.getPrivate(), certificate);
            ca.save(store, "ca", pair.getPrivate(), certificate);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-in-ca", certificate);
            try (OutputStream out = Files.newOutputStream(folder.resolve("truststore.p12"))) {
                trust.store(out, PASSWORD);
            }
            return ca;
        } catch (IOException | GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static KeyPair newRsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    public Path folder() {
        return folder;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /**
     * Issues a certificate for the key. Extensions are given as OID to raw extension value
     * bytes, which is how the programs read the tax authority's URL and TIN extensions. A server
     * certificate names localhost and 127.0.0.1; a client one is for TLS client authentication.
     */
    public X509Certificate issue(String subject, PublicKey publicKey, Map<String, byte[]> extensions, boolean server)
            throws GeneralSecurityException {
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()), serial(),
                    new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), new Date(System.currentTimeMillis() + 5 * YEAR),
                    new X500Name(subject), publicKey);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(server ? KeyPurposeId.id_kp_serverAuth : KeyPurposeId.id_kp_clientAuth));
            if (server) {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            }
            for (Map.Entry<String, byte[]> extension : extensions.entrySet()) {
                builder.addExtension(new ASN1ObjectIdentifier(extension.getKey()), false, extension.getValue());
            }
            return sign(builder, key);
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * A PKCS#12 key store holding the key and its certificate chain (this CA last) under the
     * alias, password "changeit"; kept in the CA's folder under the given file name.
     */
    public KeyStore keyStore(String fileName, String alias, String subject, Map<String, byte[]> extensions, boolean server)
            throws IOException, GeneralSecurityException {
        Path file = folder.resolve(fileName);
        if (Files.exists(file)) {
            return load(file);
        }
        KeyPair pair = newRsaKeyPair();
        return save(file, alias, pair.getPrivate(), issue(subject, pair.getPublic(), extensions, server));
    }

    private KeyStore save(Path file, String alias, PrivateKey privateKey, X509Certificate issued)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        Certificate[] chain = issued.equals(certificate) ? new Certificate[]{issued} : new Certificate[]{issued, certificate};
        keyStore.setKeyEntry(alias, privateKey, PASSWORD, chain);
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
        return keyStore;
    }

    private static BigInteger serial() {
        return new BigInteger(64, new SecureRandom());
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder builder, PrivateKey signer) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }
}
