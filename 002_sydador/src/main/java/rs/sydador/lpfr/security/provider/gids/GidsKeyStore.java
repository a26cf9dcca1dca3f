/*
 * Exposes the smart card as a read-only Java KeyStore holding exactly one key entry. Every read
 * method except the two fixed-answer ones first calls gidsCardService.initialize() and then
 * answers from the card. The single alias is the guid of the card's container map file, the
 * certificate is the card's certificate, and the private key is a GidsPrivateKey that delegates to
 * the card service. Writes, deletes, storing, creation dates and direct key lookup all throw
 * ProviderException wrapping UnsupportedOperationException.
 */
package rs.sydador.lpfr.security.provider.gids;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import rs.sydador.lpfr.service.GidsCardService;
import rs.sydador.lpfr.system.Context;

public class GidsKeyStore extends KeyStoreSpi {

    private final GidsCardService gidsCardService;

    public GidsKeyStore(Context context) {
        this.gidsCardService = context.gidsCardService;
    }

    @Override
    public synchronized KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam) {
        gidsCardService.initialize();
        return new KeyStore.PrivateKeyEntry(new GidsPrivateKey(gidsCardService), new Certificate[] { gidsCardService.getCertificate() } );
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        gidsCardService.initialize();
        return new Certificate[] {gidsCardService.getCertificate()};
    }

    @Override
    public Certificate engineGetCertificate(String s) {
        gidsCardService.initialize();
        return gidsCardService.getCertificate();
    }

    @Override
    public Date engineGetCreationDate(String s) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public void engineSetKeyEntry(String s, Key key, char[] chars, Certificate[] certificates) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public void engineSetKeyEntry(String s, byte[] bytes, Certificate[] certificates) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public void engineSetCertificateEntry(String s, Certificate certificate) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public void engineDeleteEntry(String s) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public Enumeration<String> engineAliases() {
        gidsCardService.initialize();
        // Returns a one-element enumeration, which matches engineSize().
        return Collections.enumeration(Collections.singletonList(gidsCardService.getContainerMapFile().guid));
    }

    @Override
    public boolean engineContainsAlias(String s) {
        gidsCardService.initialize();
        // The guid is the only alias. A null s throws NullPointerException from the equals call.
        return s.equals(gidsCardService.getContainerMapFile().guid);
    }

    @Override
    public int engineSize() {
        // Returns 1 without reading any entry, but still triggers initialization first.
        gidsCardService.initialize();
        return 1;
    }

    @Override
    public boolean engineIsKeyEntry(String s) {
        gidsCardService.initialize();
        return s.equals(gidsCardService.getContainerMapFile().guid);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream output, char[] chars) {
        throw new ProviderException(new UnsupportedOperationException());
    }

    @Override
    public void engineLoad(InputStream input, char[] chars) {
        gidsCardService.initialize();
    }
}
