/*
 * Part of the stand-in for the LPFR's secure element smart card (see CardProvider): the card's
 * keys, certificate and state, in <folder>/card, made on first use and kept across starts
 * (<folder> is the stand-ins' folder, system property standin.folder, default "standin"; the
 * stand-in CA lives in <folder>/ca). card.p12 holds the card's own RSA key and its certificate,
 * issued by the stand-in CA with the TaxCore URL and TIN extensions; audit.p12 holds the key pair
 * TaxCore decrypts audit packages with and signs proofs of audit with (the card uses only its
 * public part); state.json holds the PIN, its tries left, the counters, the running sum and
 * limit, the last signature and the pending audit request. A file named "removed" in the folder
 * takes the card out of the reader.
 */
package standin.card;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import standin.StandInCa;

final class CardData {
    /**
     * The TaxCore stand-in's address at its default port; the certificate carries it.
     */
    static final String TAX_CORE_URL = "https://localhost:8443";
    static final String TIN = "100000001";
    static final int PIN_TRIES = 5;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * What the card remembers between commands and starts. Amounts are in ten-thousandths.
     */
    public static class State {
        public String pin = "1234";
        public int pinTriesLeft = PIN_TRIES;
        public int totalCounter;
        public int[] transactionCounters = new int[10];
        public long amountSum;
        public long amountLimit = 100_000_000_000L;
        public byte[] lastSignResponse;
        public byte[] auditRequest;
    }

    final Path folder;
    final String serialNumber;
    final PrivateKey key;
    final X509Certificate certificate;
    final PublicKey auditKey;
    final State state;

    private CardData(Path folder, PrivateKey key, X509Certificate certificate, PublicKey auditKey, State state) {
        this.folder = folder;
        this.serialNumber = serialNumber(certificate);
        this.key = key;
        this.certificate = certificate;
        this.auditKey = auditKey;
        this.state = state;
    }

    static Path folder() {
        return Path.of(System.getProperty("standin.folder", "standin")).resolve("card");
    }

    static boolean isInserted() {
        return !Files.exists(folder().resolve("removed"));
    }

    /**
     * Loads the card from its folder, or makes it there on first use.
     */
    static synchronized CardData open() throws IOException, GeneralSecurityException {
        Path folder = folder();
        Files.createDirectories(folder);
        StandInCa ca = StandInCa.open(folder.getParent().resolve("ca"));
        Path cardFile = folder.resolve("card.p12");
        if (!Files.exists(cardFile)) {
            String serialNumber = serialNumber();
            KeyPair pair = StandInCa.newRsaKeyPair();
            X509Certificate issued = ca.issue("CN=" + serialNumber + ",O=Stand-in Shop,OU=Stand-in Shop 1,STREET=Main Street 1,"
                    + "L=Beograd,C=RS,SERIALNUMBER=" + serialNumber, pair.getPublic(), Map.of(
                            "1.3.6.1.4.1.49952.1.5", TAX_CORE_URL.getBytes(StandardCharsets.US_ASCII),
                            "1.3.6.1.4.1.49952.1.6", TIN.getBytes(StandardCharsets.US_ASCII)), false);
            save(cardFile, "card", pair.getPrivate(), issued, ca.certificate());
            KeyPair audit = StandInCa.newRsaKeyPair();
            save(folder.resolve("audit.p12"), "audit", audit.getPrivate(),
                    ca.issue("CN=Stand-in TaxCore audit key,O=Stand-in,C=RS", audit.getPublic(), Map.of(), false), ca.certificate());
        }
        KeyStore card = StandInCa.load(cardFile);
        KeyStore audit = StandInCa.load(folder.resolve("audit.p12"));
        Path stateFile = folder.resolve("state.json");
        State state = Files.exists(stateFile) ? MAPPER.readValue(stateFile.toFile(), State.class) : new State();
        return new CardData(folder, (PrivateKey) card.getKey("card", StandInCa.PASSWORD), (X509Certificate) card.getCertificate("card"),
                audit.getCertificate("audit").getPublicKey(), state);
    }

    void save() throws IOException {
        MAPPER.writeValue(folder.resolve("state.json").toFile(), state);
    }

    /**
     * The SERIALNUMBER of the certificate's subject: the card's UID.
     */
    static String serialNumber(X509Certificate certificate) {
        return IETFUtils.valueToString(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded())
                .getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue());
    }

    private static String serialNumber() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder serialNumber = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            serialNumber.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return serialNumber.toString();
    }

    private static void save(Path file, String alias, PrivateKey privateKey, X509Certificate issued, X509Certificate ca)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, privateKey, StandInCa.PASSWORD, new Certificate[]{issued, ca});
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, StandInCa.PASSWORD);
        }
    }
}
