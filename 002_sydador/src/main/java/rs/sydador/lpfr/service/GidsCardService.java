/*
 * Talks to a smart card through command/response exchanges to load key and certificate data and to
 * have the card sign data. initialize holds the card lock while it selects the applet (verifying
 * the stored PIN if one is provided). It then reads the master file directory into dataObjects,
 * uses that directory to find the container map file and the certificate, and reads the key map
 * record that later supplies the signing key reference. computeDigitalSignature relies on the
 * loaded keyInfo, so it needs a successful initialize first. The selected applet is recorded in
 * the shared SmartCardService, and card removal clears initialized so the next initialize reads
 * everything again.
 */
package rs.sydador.lpfr.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.smartcard.SmartCardResponse;
import rs.sydador.lpfr.system.Context;

public class GidsCardService implements SmartCardService.Callback {
    private static final Logger logger = LoggerFactory.getLogger(GidsCardService.class);

    /**
     * Directory entry from the master file: the directory and file names as read from the card,
     * plus the file and data object identifiers that readDataObject needs to fetch the object.
     */
    private static class DataObject {
        String directory;
        String filename;
        int fileIdentifier;
        int dataObjectIdentifier;
        private DataObject(String directory, String filename, int fileIdentifier, int dataObjectIdentifier) {
            this.directory = directory;
            this.filename = filename;
            this.fileIdentifier = fileIdentifier;
            this.dataObjectIdentifier = dataObjectIdentifier;
        }
    }

    /**
     * Fields read from the key map record; only keyReference is used later, as the key byte in the
     * signature setup command, and the rest are only logged.
     */
    private static class KeyInfo {
        public int state;
        public byte algorithmId;
        public byte keyType;
        public short keyReference;
    }

    /**
     * The class name is the token stored in SmartCardService's selected-applet slot, so
     * selectApplet can tell whether this service's applet is still the selected one.
     */
    private static final String AppletId = GidsCardService.class.getName();

    private final SmartCardService smartCardService;
    private final SecureElementService secureElementService;
    /**
     * Keyed by "directory/filename" as built in readMasterFile, and looked up with
     * ContainerMapFilePath and CertficateFilePath.
     */
    private final Map<String, DataObject> dataObjects = new HashMap<>();

    /**
     * containerMapFile, keyInfo and certificate stay null until the matching read in initialize
     * has run; initialized is set only when every step succeeded, and is cleared on failure or
     * card removal.
     */
    private ContainerMapFile containerMapFile;
    private KeyInfo keyInfo;
    private X509Certificate certificate;
    private boolean initialized;

    private static final String ContainerMapFilePath = "mscp/cmapfile";
    private static final String CertficateFilePath = "mscp/kxc00";

    /**
     * Parsed container map contents, exposed through getContainerMapFile; both sizes are read
     * little-endian from the card.
     */
    public static class ContainerMapFile {
        public String guid;
        public int flags;
        public int signatureKeySizeBits;
        public int keyExchangeKeySizeBits;
    }

    public ContainerMapFile getContainerMapFile() {
        return containerMapFile;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Registers with the smart card service at construction, before start, so removal events are
     * seen from then on.
     */
    public GidsCardService(Context context) {
        smartCardService = context.smartCardService;
        secureElementService = context.secureElementService;
        smartCardService.registerCallback(this);
    }

    public GidsCardService start() {
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    @Override
    public void smartCardStateChanged() {
        // SmartCardService calls this on a new thread for each change; only removal matters here,
        // and clearing initialized makes the next initialize run the full read sequence again.
        if (smartCardService.getState() == SmartCardService.State.NotPresent) {
            logger.info("Smart card removed");
            initialized = false;
        }
    }

    /**
     * Asks the card object directly rather than SmartCardService's cached state, and treats a
     * SmartCardException as no card.
     */
    public boolean isCardPresent() {
        try {
            return smartCardService.getSmartCard().isCardPresent();
        } catch (SmartCardException e) {
            return false;
        }
    }

    /**
     * Returns at once when already initialized. Every exception, including a missing card, is
     * logged and swallowed with initialized left false, so no exception reaches the caller and the
     * next call tries again.
     */
    public void initialize() {
        try {
            if (initialized) {
                return;
            }

            logger.info("Initializing");

            // Held across the whole sequence and released in the finally below, even when a step
            // throws.
            smartCardService.getSmartCard().lock();

            try {
                if (! isCardPresent()) {
                    initialized = false;
                    throw new SmartCardException("Smart card is not present");
                }

                // Order matters: the applet is selected before any read, and readMasterFile fills
                // dataObjects, which readContainerMapFile and readCertificate look up;
                // readKeyMapRecord uses a fixed identifier.
                selectApplet();
                readMasterFile();
                readContainerMapFile();
                readKeyMapRecord();
                readCertificate();

                initialized = true;
                logger.info("Initialized");
            } finally {
                smartCardService.getSmartCard().unlock();
            }
        } catch (Exception e) {
            logger.error("Exception", e);
            initialized = false;
        }
    }

    /**
     * Sends the setup command that must come before the signing command. Its data varies only in
     * the byte chosen by noPadding and the low byte of keyInfo.keyReference, so keyInfo must
     * already be loaded by initialize. Any status other than 0x9000 throws.
     */
    private void computeDigitalSignatureInitialize(boolean noPadding) throws SmartCardException {
        logger.debug("Initializing digital signature computation");
        if (! isCardPresent()) {
            logger.error("Smart card is not ready");
            throw new SmartCardException("Smart card is not ready");
        }

        byte[] data = new byte[] {
                (byte) 0x80, (byte) 0x01, (byte) (noPadding ? 0x17 : 0x57), (byte) 0x84, (byte) 0x01, (byte) (keyInfo.keyReference & 0xff)
        };
        // The header's last byte is the data length, 6 here.
        byte[] command = new byte[] {
                (byte) 0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, (byte) (data.length & 0xff)
        };
        SmartCardResponse response = smartCardService.getSmartCard().send(command, data);
        if (response.getSW() != 0x9000) {
            logger.error(String.format("Compute digital signature initialization failed: %04X", response.getSW()));
            throw new SmartCardException("Compute digital signature initialization failed");
        }
    }

    /**
     * Holding the card lock, selects the applet (which may verify the PIN), sends the setup
     * command, then sends data in chunks of at most 200 bytes. For 450 bytes, two 200-byte chunks
     * go with CLA 0x10 and the final 50 bytes with CLA 0x00; the result is the data of that last
     * response, and earlier responses are discarded. Empty data sends no signing command and
     * returns null.
     */
    public byte[] computeDigitalSignature(byte[] data, boolean noPadding) throws SmartCardException {
        logger.debug("Computing digital signature");

        smartCardService.getSmartCard().lock();
        try {
            selectApplet();

            computeDigitalSignatureInitialize(noPadding);

            if (!isCardPresent()) {
                logger.error("Smart card is not ready");
                throw new SmartCardException("Smart card is not ready");
            }

            // The length byte set here is overwritten for each chunk inside the loop.
            byte[] command = new byte[] {
                    (byte) 0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) (data.length & 0xff)
            };

            byte[] result = null;
            int offset = 0;
            int chunkSize = 200;
            for (int remaining = data.length; remaining > 0;) {
                // command chaining: all chunks except the last one are sent with CLA 0x10
                if (remaining > chunkSize) {
                    command[0] = 0x10;
                } else {
                    command[0] = 0x00;
                }

                int len = Math.min(chunkSize, remaining);
                command[4] = (byte) len;
                byte[] subData = Arrays.copyOfRange(data, offset, offset + len);
                SmartCardResponse response = smartCardService.getSmartCard().send(command, subData);
                // A failed chunk aborts the whole signature; the finally below still unlocks the
                // card.
                if (response.getSW() != 0x9000) {
                    logger.error(String.format("Compute digital signature failed: %04X", response.getSW()));
                    throw new SmartCardException("Compute digital signature failed");
                }

                result = response.getData();
                remaining -= len;
                offset += len;
            }

            logger.info("Computing digital signature done successfully");
            return result;
        } finally {
            smartCardService.getSmartCard().unlock();
        }
    }

    /**
     * Does nothing while SmartCardService still records AppletId as selected; reset and clearState
     * in that service drop the record, which forces a fresh selection.
     */
    private void selectApplet() throws SmartCardException {
        if (smartCardService.isSelectedApplet(AppletId)) {
            return;
        }

        logger.debug("Selecting applet");
        if (! isCardPresent()) {
            logger.error("Smart card is not ready");
            throw new SmartCardException("Smart card is not ready");
        }

        byte[] data = new byte[] {
                (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x97, (byte) 0x42, (byte) 0x54, (byte) 0x46, (byte) 0x59
        };
        byte[] command = new byte[] {
                (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) (data.length & 0xff)
        };
        SmartCardResponse response = smartCardService.getSmartCard().send(command, data);
        // Cleared before the status is checked, so after a failed select nothing is recorded as
        // selected and the next call tries again.
        smartCardService.clearSelectedApplet();
        if (response.getSW() != 0x9000) {
            logger.error(String.format("Select applet failed: %04X", response.getSW()));
            throw new SmartCardException("Select applet failed");
        }

        logger.info("Selecting applet done successfully");

        // A failed PIN check removes the PIN from the secure element service and rethrows. Because
        // setSelectedApplet is not reached, the next call selects again and, with no PIN stored,
        // skips verification.
        if (secureElementService.isPinProvided()) {
            try {
                verifyPin(secureElementService.getPin());
            } catch (Exception e) {
                logger.error("Forgetting PIN to avoid locking card due to too many wrong attempts");
                secureElementService.clearPin();
                throw e;
            }
        }

        // Recorded only after a successful select and, when a PIN is stored, a successful
        // verification.
        smartCardService.setSelectedApplet(AppletId);
    }

    /**
     * Sends the PIN as UTF-8 bytes with their count in the last header byte; any status other than
     * 0x9000 throws, and selectApplet then forgets the PIN.
     */
    private void verifyPin(String pin) throws SmartCardException {
        logger.debug("Verifying pin");
        if (!isCardPresent()) {
            logger.error("Smart card is not ready");
            throw new SmartCardException("Smart card is not ready");
        }

        byte[] data = pin.getBytes(StandardCharsets.UTF_8);
        byte[] command = new byte[] {
                (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x80, (byte) (data.length & 0xff)
        };
        SmartCardResponse response = smartCardService.getSmartCard().send(command, data);
        if (response.getSW() != 0x9000) {
            logger.error(String.format("Verify pin failed: %04X", response.getSW()));
            throw new SmartCardException("Verify pin failed");
        }

        logger.info("Pin verified successfully");
    }

    /**
     * Fetches one data object. The data object identifier goes high byte first, and the file
     * identifier fills the third and fourth header bytes, so 0xA000 becomes 0xA0, 0x00. The reply
     * is unwrapped by parseAsn1Data using the same data object identifier.
     */
    private byte[] readDataObject(int fileIdentifier, int dataObjectIdentifier) throws SmartCardException {
        logger.debug(String.format("Reading data object %X/%X", fileIdentifier, dataObjectIdentifier));
        if (! isCardPresent()) {
            logger.error("Smart card is not ready");
            throw new SmartCardException("Smart card is not ready");
        }

        byte[] data = new byte[] {
                (byte) 0x5C, (byte) 0x02, (byte) ((dataObjectIdentifier & 0xff00) >> 8), (byte) (dataObjectIdentifier & 0xff)
        };
        byte[] command = new byte[] {
                (byte) 0x00, (byte) 0xCB, (byte) ((fileIdentifier & 0xff00) >> 8), (byte) (fileIdentifier & 0xff), (byte) (data.length & 0xff)
        };
        SmartCardResponse response = smartCardService.getSmartCard().send(command, data);
        if (response.getSW() != 0x9000) {
            logger.error(String.format("Read data object %X/%X failed: %04X", fileIdentifier, dataObjectIdentifier, response.getSW()));
            throw new SmartCardException("Read data object failed");
        }

        byte[] dataObjectData = response.getData();
        return parseAsn1Data(dataObjectData, dataObjectIdentifier);
    }

    /**
     * Fills dataObjects. After one skipped leading byte, the data is read as 28-byte records: a
     * 9-byte directory name, a 9-byte file name, a skipped short, the data object identifier, a
     * skipped short, the file identifier and a final skipped short. The data must end on a record
     * boundary; otherwise ByteBuffer.get throws BufferUnderflowException, which initialize
     * catches.
     */
    private void readMasterFile() throws SmartCardException {
        logger.debug("Reading master file");
        byte[] data = readDataObject(0xA000, 0xDF1F);

        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.position(1);

        logger.debug("Master file content:");
        while (bb.position() < bb.capacity()) {
            byte[] buf = new byte[9];
            bb.get(buf);
            // String.trim removes spaces and control characters such as NUL at both ends, which
            // drops the padding of the fixed 9-byte fields.
            String directory = new String(buf).trim();
            bb.get(buf);
            String filename = new String(buf).trim();
            bb.getShort();
            // Identifiers are stored low byte first: bytes 0x1F, 0xDF give 0xDF1F.
            int dataObjectIdentifier = bb.get() & 0xff | (bb.get() & 0xff) << 8;
            bb.getShort();
            int fileIdentifier = bb.get() & 0xff | (bb.get() & 0xff) << 8;
            bb.getShort();

            // An entry with the same path replaces an earlier one.
            dataObjects.put(directory + "/" + filename, new DataObject(directory, filename, fileIdentifier, dataObjectIdentifier));
            logger.debug(String.format("  %s/%s %04X %04X", directory, filename, fileIdentifier, dataObjectIdentifier));
        }
    }

    private void readContainerMapFile() throws SmartCardException {
        logger.debug("Reading container map file");
        // Needs readMasterFile to have run; without a cmapfile entry this throws.
        DataObject containerMapFileInfo = dataObjects.get(ContainerMapFilePath);
        if (containerMapFileInfo == null) {
            logger.error("Container map file not found in master file");
            throw new SmartCardException("Container map file not found in master file");
        }

        byte[] data = readDataObject(containerMapFileInfo.fileIdentifier, containerMapFileInfo.dataObjectIdentifier);

        containerMapFile = new ContainerMapFile();
        ByteBuffer bb = ByteBuffer.wrap(data);
        // The first 80 bytes hold the GUID as 40 UTF-16LE characters, trimmed of padding.
        byte[] buf = new byte[80];
        bb.get(buf);
        containerMapFile.guid = new String(buf, StandardCharsets.UTF_16LE).trim();
        // Read without masking, so a byte of 0x80 or more gives a negative flags value; the byte
        // after it is skipped.
        containerMapFile.flags = bb.get();
        bb.get();
        // Little-endian 16-bit sizes: bytes 0x00, 0x08 give 2048.
        containerMapFile.signatureKeySizeBits = bb.get() & 0xff | (bb.get() & 0xff) << 8;
        containerMapFile.keyExchangeKeySizeBits = bb.get() & 0xff | (bb.get() & 0xff) << 8;

        logger.debug("Container map file content:");
        logger.debug("  Guid: {}", containerMapFile.guid);
        logger.debug("  Flags: {}", containerMapFile.flags);
        logger.debug("  Signature Key Size: {} bits", containerMapFile.signatureKeySizeBits);
        logger.debug("  Exchange Key Size: {} bits", containerMapFile.keyExchangeKeySizeBits);
    }

    private void readPublicKey() throws SmartCardException {
        try {
            logger.debug("Reading public key");
            byte[] data = new byte[] {
                    (byte) 0x70, (byte) 0x08, (byte) 0x84, (byte) 0x01, (byte) 0x81, (byte) 0xa5, (byte) 0x03, (byte) 0x7f, (byte) 0x49, (byte) 0x80
            };
            byte[] command = new byte[] {
                    (byte) 0x00, (byte) 0xCB, (byte) 0x3F, (byte) 0xFF, (byte) (data.length & 0xff)
            };
            SmartCardResponse response = smartCardService.getSmartCard().send(command, data);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            ByteBuffer buff = ByteBuffer.wrap(response.getData());

            byte[] mod = new byte[256];
            byte[] exp = new byte[3];

            buff.position(0);
            buff.get(mod);
            buff.get(exp);

            BigInteger modulus = new BigInteger(1, mod);
            BigInteger exponent = new BigInteger(1, exp);

            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
            keyFactory.generatePublic(spec);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.error("Exception", e);
            throw new SmartCardException("Export public key failed (#2)");
        }
    }

    /**
     * Needs readMasterFile to have run. The first four bytes of the object are skipped, and the
     * rest is inflated as zlib data by InflaterInputStream before X.509 parsing.
     */
    private void readCertificate() throws SmartCardException {
        logger.debug("Reading certificate");
        DataObject certificateFileInfo = dataObjects.get(CertficateFilePath);
        if (certificateFileInfo == null) {
            logger.error("Certificate file not found in master file");
            throw new SmartCardException("Certificate file not found in master file");
        }

        byte[] data = readDataObject(certificateFileInfo.fileIdentifier, certificateFileInfo.dataObjectIdentifier);
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(Arrays.copyOfRange(data, 4, data.length));
            InflaterInputStream iis = new InflaterInputStream(bais);
            certificate = (X509Certificate) certFactory.generateCertificate(iis);
        } catch (CertificateException e) {
            logger.error("Exception", e);
            throw new SmartCardException(e);
        }

        logger.debug("Certificate information:");
        logger.debug("  Version: {}", certificate.getVersion());
        logger.debug("  Issuer: {}", certificate.getIssuerDN());
        logger.debug("  Subject: {}", certificate.getSubjectDN());
        logger.debug("  Not Before: {}", certificate.getNotBefore());
        logger.debug("  Not After: {}", certificate.getNotAfter());
    }

    /**
     * Reads the fixed object 0xA000/0xDF20. After one skipped byte come a 4-byte little-endian
     * state, one algorithm byte, one key type byte and a 2-byte little-endian key reference; for
     * example, bytes 0x02, 0x01 give 0x0102.
     */
    private void readKeyMapRecord() throws SmartCardException {
        logger.debug("Reading key map record");
        byte[] data = readDataObject(0xA000, 0xdf20);

        keyInfo = new KeyInfo();
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get();
        keyInfo.state = (bb.get() & 0xff | (bb.get() & 0xff) << 8 | (bb.get() & 0xff) << 16 | (bb.get() & 0xff) << 24);
        keyInfo.algorithmId = bb.get();
        keyInfo.keyType = bb.get();
        keyInfo.keyReference = (short) (bb.get() & 0xff | (bb.get() & 0xff) << 8);

        logger.debug("Key map record:");
        logger.debug("  State: {}", keyInfo.state);
        logger.debug("  Algorithm Id: {}", keyInfo.algorithmId);
        logger.debug("  Key Type: {}", String.format("%X", keyInfo.keyType));
        logger.debug("  Key Reference: {}", String.format("%X", keyInfo.keyReference));
    }

    /**
     * Splits the identifier into a tag class from its top two bits and a tag number from its low
     * byte: 0xDF1F gives class 0xC0 and number 0x1F, and 0xDF20 gives 0xC0 and 0x20. Top-level
     * objects are scanned in order and the first matching both is returned. A tagged object's base
     * must be an octet string, whose bytes are returned, while an application-specific object
     * yields its contents. No match throws.
     */
    private byte[] parseAsn1Data(byte[] dataObjectData, int dataObjectIdentifier)
            throws SmartCardException
    {
        int asn1class = (dataObjectIdentifier & 0xc000) >> 8;
        int asn1tag = dataObjectIdentifier & 0xff;

        ASN1InputStream asn1InputStream = new ASN1InputStream(dataObjectData);
        try {
            ASN1Primitive object;
            while ((object = asn1InputStream.readObject()) != null) {
                if (object instanceof ASN1TaggedObject) {
                    ASN1TaggedObject tag = ASN1TaggedObject.getInstance(object);
                    if (tag.getTagClass() == asn1class && tag.getTagNo() == asn1tag) {
                        ASN1OctetString octetString = ASN1OctetString.getInstance(tag.getBaseObject());
                        return octetString.getOctets();
                    }
                } else if (object instanceof ASN1ApplicationSpecific) {
                    ASN1ApplicationSpecific tag = ASN1ApplicationSpecific.getInstance(object);
                    if (tag.getTagClass() == asn1class && tag.getTagNo() == asn1tag) {
                        return tag.getContents();
                    }
                }
            }
        } catch (IOException e) {
            logger.error("ASN1 parse exception: {}", e.toString());
            throw new SmartCardException(e);
        }

        logger.error(String.format("ASN1 parse error: dataObjectIdentifier %04X not found", dataObjectIdentifier));
        throw new SmartCardException("ASN1 parse error");
    }
}
