/*
 * Drives a smart-card secure element with APDU commands. When a card is inserted, it selects the
 * applet and reads the applet and element versions, the RSA public key, the X.509 certificate and
 * the running amount sum and limit. It then moves to Ready and tries a remembered or configured
 * PIN to reach Secured. Each public card operation locks the card, selects the applet if needed,
 * builds a command whose header and CRC32 trailer depend on the applet version, and then refreshes
 * the amount status, which raises audit alerts. State and sum changes reach registered callbacks
 * on new threads, and clearState nulls the card-derived fields on removal, stop or failure.
 */
package rs.sydador.lpfr.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.bouncycastle.asn1.ASN1OctetString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.TransactionType;
import rs.sydador.lpfr.model.se.SignInvoiceRequest;
import rs.sydador.lpfr.model.se.SignInvoiceResponse;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.model.system.CertificateInfo;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.smartcard.SmartCardResponse;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Listens for card insertion and removal through SmartCardService.Callback and passes its own
 * state and sum changes on to its own Callback handlers.
 */
public class SecureElementService implements SmartCardService.Callback {
  private static final Logger logger = LoggerFactory.getLogger(SecureElementService.class);
  /**
   * These keys are used with smartCardService's selected-applet tracking. selectApplet and
   * selectGidsApplet skip the select command when their key is already recorded.
   */
  private static final String AppletId = SecureElementService.class.getName();
  private static final String GidsAppletId = SecureElementService.class.getName() + "Gids";

  /**
   * Amounts travel to and from the card as whole ten-thousandths, so 12.34 becomes 123400 and
   * back.
   */
  public static final BigDecimal Multiplier = new BigDecimal(10000);

  /**
   * NotPresent holds after removal or clearState, Ready once the insertion sequence completes, and
   * Secured once a PIN is accepted. isReady treats Ready and Secured alike.
   */
  public enum State {
    NotPresent,
    Ready,
    Secured
  }

  public static class Version {
    public int major;
    public int minor;
    public int revision;
    public Version(int major, int minor, int revision) {
      this.major = major;
      this.minor = minor;
      this.revision = revision;
    }
    @Override
    public String toString() {
      return String.format("%d.%d.%d", major, minor, revision);
    }
    /**
     * Returns true when this version is greater than or equal to the given one, comparing major,
     * then minor, then revision. For 3.2.0 against 3.1.1 the majors tie and minor 2 > 1 gives
     * true; 3.1.0 against 3.1.1 falls through to revision 0 >= 1, which is false.
     */
    public boolean isMin(int major, int minor, int revision) {
      if (this.major < major) return false;
      if (this.major > major) return true;
      if (this.minor < minor) return false;
      if (this.minor > minor) return true;
      return this.revision >= revision;
    }
  }

  /**
   * Handlers are always started on a new thread, never on the thread that detected the change.
   */
  public interface Callback {
    void secureElementStateChanged();
    void secureElementSumChanged();
  }

  private final List<Callback> callbackHandlers = new LinkedList<>();
  private final AlertService alertService;
  private final SmartCardService smartCardService;
  private final ConfigService configService;

  private State state;

  private Version appletVersion;
  private Version version;

  private X509Certificate certificate;
  private String businessName;
  private String shopName;
  private String address;
  private String city;
  private String country;
  private String tin;
  private String serialNumber;
  private Date validFrom;
  private Date validTo;
  private PublicKey publicKey;

  /**
   * This is the PIN accepted for the current card. clearState wipes it on removal, while lastPin
   * survives removal when the slot is permanent.
   */
  private String pin;

  /**
   * Raw values in ten-thousandths, filled by amountStatus. Both stay null until the first
   * successful read, and the long getters unbox them.
   */
  private Long amountSum;
  private Long amountLimit;

  private String taxCoreApiBaseUri;

  // PIN remembered across card removal in permanent card slots
  private String lastPinSerialNumber; // serial number of the card on which the PIN was last verified
  private String lastPin; // last valid PIN

  public SecureElementService(Context context) {
    this.alertService = context.alertService;
    this.smartCardService = context.smartCardService;
    this.configService = context.configService;
  }

  /**
   * Registers for card events and then clears state, so the service starts in NotPresent.
   */
  public SecureElementService start() {
    smartCardService.registerCallback(this);
    clearState();

    logger.info("Service started");
    return this;
  }

  /**
   * Unregisters first so no card event arrives while state is cleared. Handlers are cleared after
   * clearState, so any final NotPresent change is still dispatched to them.
   */
  public void stop() {
    smartCardService.unregisterCallback(this);
    clearState();
    callbackHandlers.clear();

    logger.info("Service stopped");
  }

  /**
   * Synchronized on this, the same monitor setState holds while it iterates, so handlers are not
   * added or removed during that dispatch.
   */
  public synchronized void registerCallback(Callback callback) {
    callbackHandlers.add(callback);
    logger.debug("Registered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
  }

  public synchronized void unregisterCallback(Callback callback) {
    callbackHandlers.remove(callback);
    logger.debug("Unregistered callback handler #{}: {}", callbackHandlers.size(), callback.getClass().getCanonicalName());
  }

  @Override
  public void smartCardStateChanged() {
    // Only Inserted and NotPresent are acted on; other card states leave this service unchanged.
    switch (smartCardService.getState()) {
      case Inserted:
        logger.info("Smart card inserted");
        // The whole insertion sequence runs under the card lock, so no other operation can
        // interleave commands between applet selection and the final PIN attempt.
        smartCardService.getSmartCard().lock();
        try {
          // The order matters. The applet must be selected before its commands, and the applet
          // version must be read before hasCrc and the other feature checks can answer true.
          // exportCertificate sets serialNumber, which the PIN matching below compares against.
          selectApplet();
          readAppletVersion();
          readSecureElementVersion();
          exportPublicKey();
          exportCertificate();
          amountStatus();
          // Ready is reached only if every read above succeeded; any SmartCardException skips to
          // the catch.
          setState(State.Ready);
          logger.info("Smart card is ready");
          // A PIN remembered for this same card serial is retried as non-user input, so a
          // rejection does not wipe it.
          if (lastPinSerialNumber != null &&
              lastPinSerialNumber.equals(serialNumber) &&
              lastPin != null)
          {
            verifyPin(lastPin, false);
          } else if (configService.settings.secureElementUid != null &&
                     configService.settings.secureElementPin != null &&
                     configService.settings.secureElementUid.equals(serialNumber))
          {
            logger.debug("Using configured PIN");
            // Passed as user input, so a rejection also clears the in-memory and remembered PIN.
            int result = verifyPin(configService.settings.secureElementPin, true);
            switch (result)
            {
              // These three status words remove the configured UID and PIN and save the settings.
              // Any other status keeps them for the next insertion.
              case 0x6302:
              case 0x6303:
              case 0x6310:
                logger.error("Configured PIN is not valid, removing from configuration");
                configService.settings.secureElementUid = null;
                configService.settings.secureElementPin = null;
                configService.saveSettings();
                break;
              default:
                // do nothing
                break;
            }
          }
        } catch (SmartCardException e) {
          logger.error("Exception", e);
          // After any card error during insertion, the service pauses five seconds and then clears
          // its state and resets the card service. The finally block still releases the card lock.
          try {
            Thread.sleep(5000);
          } catch (InterruptedException ignored) {
          }
          reset();
        } finally {
          smartCardService.getSmartCard().unlock();
        }
        break;
      case NotPresent:
        logger.info("Smart card removed");
        // Clears all card-derived data. The remembered PIN is kept only for permanent slots, so
        // reinserting the same card there can re-verify it automatically.
        clearState();
        if (!smartCardService.isPermanentSlot())
        {
          lastPin = null;
          lastPinSerialNumber = null;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Each feature gate compares the applet version read at insertion and returns false while no
   * card has been read (appletVersion is null).
   */
  public boolean hasGetLastSignInvoice() {
    return appletVersion != null && appletVersion.isMin(3, 1, 1);
  }

  public boolean hasGetPinAttemptsLeft() {
    return appletVersion != null && appletVersion.isMin(3, 1, 1);
  }

  public boolean hasAsciiPin() {
    return appletVersion != null && appletVersion.isMin(3, 2, 2);
  }

  public boolean hasCrc() {
    return appletVersion != null && appletVersion.isMin(3, 2, 5);
  }

  public State getState() {
    return state;
  }

  public String getBusinessName() {
    return businessName;
  }
  public String getShopName() {
    return shopName;
  }
  public String getAddress() {
    return address;
  }
  public String getCity() {
    return city;
  }
  public String getCountry() {
    return country;
  }
  public String getSerialNumber() {
    return serialNumber;
  }
  public String getTin() { return tin; }
  public Date getValidFrom() { return validFrom; }
  public Date getValidTo() { return validTo; }
  public X509Certificate getCertificate() { return certificate; }
  /**
   * Builds a new object on each call from the current field values set by exportCertificate and
   * the certificate's extensions.
   */
  public CertificateInfo getCertificateInfo() {
    CertificateInfo certificateInfo = new CertificateInfo();
    certificateInfo.name = businessName;
    certificateInfo.location = shopName;
    certificateInfo.address = address;
    certificateInfo.city = city;
    certificateInfo.country = country;
    certificateInfo.serialNumber = serialNumber;
    certificateInfo.tin = tin;
    certificateInfo.taxCoreApiBaseUri = taxCoreApiBaseUri;
    certificateInfo.validFrom = validFrom;
    certificateInfo.validTo = validTo;
    return certificateInfo;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public long getAmountSum() {
    return amountSum;
  }

  /**
   * Converts ten-thousandths to a two-decimal value. For example, 1234567 becomes 1234567.0000,
   * dividing by 10000 gives 123.4567, and HALF_UP rounding gives 123.46. Unboxing throws
   * NullPointerException if no amount status has been read.
   */
  public BigDecimal getAmountSumValue() {
    return BigDecimal.valueOf(amountSum)
        .setScale(4, RoundingMode.HALF_UP)
        .divide(Multiplier, RoundingMode.HALF_UP)
        .setScale(2, RoundingMode.HALF_UP);
  }

  public long getAmountLimit() {
    return amountLimit;
  }

  /**
   * Applies the same conversion as getAmountSumValue to the limit.
   */
  public BigDecimal getAmountLimitValue() {
    return BigDecimal.valueOf(amountLimit)
        .setScale(4, RoundingMode.HALF_UP)
        .divide(Multiplier, RoundingMode.HALF_UP)
        .setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * Checks validity against the current time; only the expired and not-yet-valid cases are caught
   * and reported as false.
   */
  public boolean isCertificateValid() {
    try {
      certificate.checkValidity();
      return true;
    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
      logger.warn("Certificate is not valid: {}", e.toString());
      return false;
    }
  }

  /**
   * Rounds the remaining time up to whole days before comparing. With 89.2 days left it rounds to
   * 90 and is not soon; 88.5 rounds to 89 and is. An already expired certificate gives negative
   * days and also counts as soon.
   */
  public boolean doesCertificateExpiresSoon() {
    long diff = certificate.getNotAfter().getTime() - new Date().getTime();
    long days = (long)Math.ceil(diff/(1000.0*60*60*24));
    return days < 90;
  }

  public String getPin() {
    return pin;
  }

  /**
   * Forgets both the current and the remembered PIN, so no later insertion or reselection
   * re-verifies automatically. The configured PIN in settings is left untouched.
   */
  public void clearPin() {
    pin = null;
    lastPin = null;
    lastPinSerialNumber = null;
  }

  public boolean isPinProvided() {
    return pin != null;
  }

  public boolean isReady() {
    return state == State.Ready || state == State.Secured;
  }

  public Version getSecureElementVersion() {
    return version;
  }

  public Version getAppletVersion() {
    return appletVersion;
  }

  public String getTaxCoreApiBaseUri() { return taxCoreApiBaseUri; }

  /**
   * Exposes the card lock so callers can group several operations. Each lock call must be paired
   * with unlock.
   */
  public void lock() {
    smartCardService.getSmartCard().lock();
  }

  public void unlock() {
    smartCardService.getSmartCard().unlock();
  }

  /**
   * Returns the card's status word, where 0x9000 is treated as accepted. A user-entered PIN equal
   * to the stored one while Secured is answered with 0x9000 without contacting the card.
   */
  public int verifyPin(String pin, boolean userInput) throws SmartCardException {
    if (userInput && this.pin != null && this.pin.equals(pin) && getState() == State.Secured) {
      logger.debug("PIN already provided");
      return 0x9000;
    }

    smartCardService.getSmartCard().lock();
    try {
      logger.debug("Verifying pin");

      // Selects without verifying the stored PIN, because selectApplet(true) itself calls
      // verifyPin.
      selectApplet(false);

      // This is a short-length header whose last byte is the PIN length. The third byte is 0 for
      // applets with ASCII PINs and 4 for older ones.
      byte[] command = new byte[] { (byte) 0x88, 0x11, hasAsciiPin() ? (byte) 0 : (byte) 4, 0x00, (byte) (pin.length() & 0xff) };
      byte[] data = new byte[pin.length()];
      // For PIN 1234, ASCII-capable applets get 0x31 0x32 0x33 0x34 and older applets get the
      // digit values 0x01 0x02 0x03 0x04.
      for (int i=0; i < pin.length(); i++) {
        if (hasAsciiPin()) {
          data[i] = (byte)pin.charAt(i);
        } else {
          data[i] = (byte)(pin.charAt(i) - '0');
        }
      }
      SmartCardResponse answer = send(command, data);
      if (answer.getSW() == 0x9000) {
          logger.info("Pin verified successfully");
          // On success the PIN is stored for reselection and, tagged with this card's serial, for
          // reinsertion. amountStatus then refreshes sums and alerts before the state becomes
          // Secured.
          this.pin = pin;
          lastPin = pin;
          lastPinSerialNumber = serialNumber;

          amountStatus(); // this will send Alerts if necessary
          setState(State.Secured);
      } else {
        logger.error(String.format("Verify pin failed: %04X", answer.getSW()));
        // Only a rejected user PIN is forgotten; internal re-verifications leave the stored PINs
        // in place.
        if (userInput) clearPin();
      }
      return answer.getSW();
    } finally {
      smartCardService.getSmartCard().unlock();
    }
  }

  /**
   * Sends the audit-begin command with no data. It returns the card's reply after CRC verification
   * and stripping, and throws on any non-success status.
   */
  public byte[] beginAudit() throws Exception {
    smartCardService.getSmartCard().lock();
    try {
      logger.debug("Audit begin");

      selectApplet();

      // Extended-length header with a zero data length. Applets with CRC support get P1 0x01 and
      // P2 0x02 instead of 0x04 0x00, the same switch every CRC-aware command here applies.
      byte[] command = new byte[] { (byte) 0x88, 0x21, 0x04, 0x00, 0, 0, 0 };
      if (hasCrc()) { command[2] = 0x01; command[3] = 0x02; }
      SmartCardResponse answer = send(command, null);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Audit begin failed: %04X", answer.getSW()));
        throw new SmartCardException("Audit begin failed", answer.getSW());
      }

      // The CRC is checked first, so a mismatch throws before sums and alerts are refreshed.
      byte[] result = checkCrc(answer.getData());

      logger.info("Audit started successfully");
      amountStatus(); // this will also send appropriate alerts
      return result;
    } finally {
      smartCardService.getSmartCard().unlock();
    }
  }

  /**
   * Sends caller-supplied data to the card, with a CRC32 appended when supported, then refreshes
   * sums and alerts. A non-success status throws.
   */
  public void endAudit(byte[] data) throws Exception {
    smartCardService.getSmartCard().lock();
    try {
      logger.debug("Audit end");

      selectApplet();

      data = addCrc(data);

      // The last three bytes hold the extended length: a zero, then the data length big-endian.
      // For 300 bytes that is 0x00 0x01 0x2C, and the length, CRC included, must fit in 16 bits.
      byte[] command = new byte[] { (byte) 0x88, 0x20, 0x04, 0x00, 0, (byte)(data.length >> 8), (byte)(data.length & 0xff) };
      if (hasCrc()) { command[2] = 0x01; command[3] = 0x02; }
      SmartCardResponse answer = send(command, data);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Audit end failed: %04X", answer.getSW()));
        throw new SmartCardException("Audit end failed", answer.getSW());
      }

      amountStatus(); // this will also send appropriate alerts
      logger.info("Audit finished successfully");
    } finally {
      smartCardService.getSmartCard().unlock();
    }
  }

  /**
   * Uses the same framing as endAudit with a different instruction byte; the card's reply data is
   * not used.
   */
  public void forwardSecureElementDirective(byte[] data) throws SmartCardException {
    smartCardService.getSmartCard().lock();
    try {
      logger.debug("Forward secure element directive");

      selectApplet();

      data = addCrc(data);

      byte[] command = new byte[] { (byte) 0x88, 0x40, 0x04, 0x00, 0, (byte) (data.length >> 8), (byte)(data.length & 0xff) };
      if (hasCrc()) { command[2] = 0x01; command[3] = 0x02; }
      SmartCardResponse answer = send(command, data);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Forward secure element directive failed: %04X", answer.getSW()));
        throw new SmartCardException("Forward secure element directive failed", answer.getSW());
      }

      amountStatus(); // this will also send appropriate alerts
      logger.info("Forward secure element directive finished successfully");
    } finally {
      smartCardService.getSmartCard().unlock();
    }
  }

  /**
   * Serializes the request, adds the CRC trailer when supported, and sends it. The CRC-checked
   * reply is parsed into a response that includes its verification payload.
   */
  public SignInvoiceResponse signInvoice(SignInvoiceRequest signInvoiceRequest) throws SmartCardException {
    smartCardService.getSmartCard().lock();
    try {
      logger.debug("Sign invoice");

      selectApplet();

      byte[] data = addCrc(serializeSignInvoiceRequest(signInvoiceRequest));

      byte[] command = new byte[] { (byte) 0x88, 0x13, 0x04, 0x00, 0, (byte) (data.length >> 8), (byte) (data.length & 0xff) };
      if (hasCrc()) { command[2] = 0x01; command[3] = 0x02; }
      SmartCardResponse answer = send(command, data);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Sign invoice failed: %04X", answer.getSW()));
        throw new SmartCardException("Sign invoice failed", answer.getSW());
      }

      byte[] result = checkCrc(answer.getData());
      logger.info("Sign invoice done successfully");

      // A failure while refreshing amounts after signing is swallowed, so the signed response is
      // still returned. Parse failures log the raw reply in hex and are rethrown.
      try {
        SignInvoiceResponse signInvoiceResponse = unserializeSignInvoiceResponse(result);

        try {
          amountStatus(); // this will also send appropriate alerts
        } catch (Exception e) {
          /* ignore */
        }

        return signInvoiceResponse;
      } catch (Exception e) {
        logger.error("Sign invoice response: {}", Utils.byteArrayToHexString(answer.getData()));
        logger.error("Exception", e);
        throw e;
      }
    } finally {
      smartCardService.getSmartCard().unlock();
    }
  }

  /**
   * Retrieves the card's most recent signing result in the same layout signInvoice parses. On
   * applets older than 3.1.1 it throws before touching the card.
   */
  public SignInvoiceResponse getLastSignResponse() throws SmartCardException {
    if (!hasGetLastSignInvoice())
      throw new SmartCardException("GetLastSignResponse operation is not supported on this card (version " + appletVersion + ")");

    smartCardService.getSmartCard().lock();
    try {
      logger.debug("Get last sign response");

      selectApplet();

      byte[] command = new byte[] { (byte) 0x88, 0x15, 0x04, 0x00, 0, 0, 0 };
      if (hasCrc()) { command[2] = 0x01; command[3] = 0x02; }
      SmartCardResponse answer = send(command, null);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Get last sign response failed: %04X", answer.getSW()));
        throw new SmartCardException("Get last sign response failed", answer.getSW());
      }

      try {
        byte[] result = checkCrc(answer.getData());
        return unserializeSignInvoiceResponse(result);
      } catch (Exception e) {
        logger.error("Get last sign response: {}", Utils.byteArrayToHexString(answer.getData()));
        logger.error("Exception", e);
        throw e;
      }
    } finally {
      smartCardService.getSmartCard().unlock();
    }
  }

  /**
   * Does nothing when smartCardService already records this applet as selected. Otherwise it sends
   * SELECT by AID, optionally re-verifies the stored PIN, and only then records the selection, so
   * an exception during either step leaves nothing recorded and the next call selects again.
   */
  private void selectApplet(boolean verifyPin) throws SmartCardException {
    if (smartCardService.isSelectedApplet(AppletId)) return;

    logger.debug("Selecting applet");

    byte [] data = new byte[] { (byte)0xA0, 0x00, 0x00, 0x07, 0x48, 0x46, 0x4A, 0x49, 0x2D, 0x54, 0x61, 0x78, 0x43, 0x6F, 0x72, 0x65 };
    // Sent once, because the retry path in send calls selectApplet itself and would recurse here.
    byte [] command = new byte[] { 0x00, (byte)0xA4, 0x04, 0x00, (byte)(data.length & 0xff) };
    // no retry attempt on error responses
    SmartCardResponse answer = send(command, data, false);
    // Cleared before the status check so a failed select leaves no applet recorded as selected.
    smartCardService.clearSelectedApplet();
    if (answer.getSW() != 0x9000) {
      logger.error(String.format("Selecting applet failed: %04X", answer.getSW()));
      throw new SmartCardException("Select applet failed", answer.getSW());
    }
    logger.info("Selecting applet done successfully");

    // Skipped when called from verifyPin (verifyPin false) or when no PIN has been accepted yet,
    // as on insertion after clearState.
    if (verifyPin && pin != null) {
      verifyPin(pin, false);
    }

    smartCardService.setSelectedApplet(AppletId);
  }

  private void selectApplet() throws SmartCardException {
    selectApplet(true);
  }

  /**
   * Selects the GIDS applet the same way under its own tracking key. It clears the recorded
   * selection and then records the GIDS key in its place.
   */
  public void selectGidsApplet() throws SmartCardException {
    if (smartCardService.isSelectedApplet(GidsAppletId)) return;

    logger.debug("Selecting GIDS applet");

    byte [] data = new byte[] { (byte)0xA0, 0x00, 0x00, 0x03, (byte)0x97, 0x42, 0x54, 0x46, 0x59 };
    byte [] command = new byte[] { 0x00, (byte)0xA4, 0x04, 0x00, (byte)(data.length & 0xff) };
    SmartCardResponse answer = send(command, data);
    smartCardService.clearSelectedApplet();

    if (answer.getSW() != 0x9000) {
      logger.error(String.format("Selecting GIDS applet failed: %04X", answer.getSW()));
      throw new SmartCardException("Select GIDS applet failed", answer.getSW());
    }
    logger.info("Selecting GIDS applet done successfully");

    smartCardService.setSelectedApplet(GidsAppletId);
  }

  /**
   * Parses three consecutive big-endian 4-byte integers as major, minor and revision. A reply
   * shorter than 12 bytes makes ByteBuffer throw BufferUnderflowException.
   */
  private void readAppletVersion() throws SmartCardException {
    logger.debug("Reading applet version");

    byte [] command = new byte[] { (byte)0x88, 0x08, 0x00, 0x00, 0x00 };
    SmartCardResponse answer = send(command, null);

    if (answer.getSW() != 0x9000) {
      logger.error(String.format("Get version failed: %04X", answer.getSW()));
      throw new SmartCardException("Get version failed", answer.getSW());
    }

    ByteBuffer bb = ByteBuffer.wrap(answer.getData());
    appletVersion = new Version(bb.getInt(), bb.getInt(), bb.getInt());
    logger.info("Applet version: " + appletVersion);
  }

  /**
   * Uses the same 12-byte layout as the applet version but a different command. The result is only
   * exposed through getSecureElementVersion and the log.
   */
  private void readSecureElementVersion() throws SmartCardException {
    logger.debug("Reading secure element version");

    byte [] command = new byte[] { (byte)0x88, 0x09, 0x04, 0x00, 0x00 };
    SmartCardResponse answer = send(command, null);

    if (answer.getSW() != 0x9000) {
      logger.error(String.format("Get version failed: %04X", answer.getSW()));
      throw new SmartCardException("Get version failed", answer.getSW());
    }

    ByteBuffer bb = ByteBuffer.wrap(answer.getData());
    version = new Version(bb.getInt(), bb.getInt(), bb.getInt());
    logger.info("Secure element version: " + version);
  }

  /**
   * Parses the reply as an X.509 certificate and fills the identity fields from the subject DN and
   * the extensions. It fails unless the TIN, the API URI and SERIALNUMBER are all found.
   */
  private void exportCertificate() throws SmartCardException {
    try {
      logger.debug("Exporting certificate");

      byte [] command = new byte[] { (byte)0x88, 0x04, 0x04, 0x00, 0x00, 0x00, 0x00 };
      SmartCardResponse answer = send(command, null);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Export certificate failed: %04X", answer.getSW()));
        throw new SmartCardException("Export certificate failed", answer.getSW());
      }

      byte [] buf = answer.getData();
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      InputStream in = new ByteArrayInputStream(buf);
      certificate = (X509Certificate) certFactory.generateCertificate(in);
      logger.info("Certificate information:");
      logger.info("  Version: {}", certificate.getVersion());
      logger.info("  Issuer: {}", certificate.getIssuerDN());
      logger.info("  Subject: {}", certificate.getSubjectDN());
      logger.info("  Not Before: {}", certificate.getNotBefore());
      logger.info("  Not After: {}", certificate.getNotAfter());

      // These are reset so attributes missing from this subject read as empty strings.
      // serialNumber stays null, which triggers the check below.
      businessName = "";
      shopName = "";
      address = "";
      city = "";
      country = "";
      serialNumber = null;
      validFrom = certificate.getNotBefore();
      validTo = certificate.getNotAfter();

      String subject = certificate.getSubjectDN().toString();
      // Each comma-separated part is split at its first '=' and used only if it has at least one
      // character on each side, so 'O=' and '=x' are skipped. Keys match case-insensitively, and a
      // repeated key keeps its last value.
      String [] parts = subject.split(",");
      for (String part : parts) {
        int n = part.indexOf('=');
        if (n >= 1 && n < part.length() - 1) {
          String key = part.substring(0, n).trim();
          String value = part.substring(n + 1).trim();
          if (key.equalsIgnoreCase("O")) {
            businessName = value;
          } else if (key.equalsIgnoreCase("OU")) {
            shopName = value;
          } else if (key.equalsIgnoreCase("STREET")) {
            address = value;
          } else if (key.equalsIgnoreCase("L")) {
            city = value;
          } else if (key.equalsIgnoreCase("C")) {
            country = value;
          } else if (key.equalsIgnoreCase("SERIALNUMBER")) {
            serialNumber = value;
          }
        }
      }

      // Critical and non-critical extension OIDs are merged. For each pattern, the first matching
      // OID in the set's iteration order wins.
      Set<String> oids = new HashSet<>();
      oids.addAll(certificate.getCriticalExtensionOIDs());
      oids.addAll(certificate.getNonCriticalExtensionOIDs());

      for (String oid : oids) {
        if (oid.matches("1\\.3\\.6\\.1\\.4\\.1\\.49952\\..+\\.5")) {
          byte[] oidValue = certificate.getExtensionValue(oid);
          // getExtensionValue returns the extension wrapped in a DER OCTET STRING. getOctets
          // unwraps it, and the bytes are decoded with the platform default charset.
          taxCoreApiBaseUri = new String(ASN1OctetString.getInstance(oidValue).getOctets());
          break;
        }
      }

      for (String oid : oids) {
        if (oid.matches("1\\.3\\.6\\.1\\.4\\.1\\.49952\\..+\\.6")) {
          byte[] oidValue = certificate.getExtensionValue(oid);
          // Uses the same unwrapping for the OID ending in .6, which supplies the TIN.
          tin = new String(ASN1OctetString.getInstance(oidValue).getOctets());
          break;
        }
      }

      logger.info("  Business name: {}", businessName);
      logger.info("  Shop name: {}", shopName);
      logger.info("  Address: {}", address);
      logger.info("  City: {}", city);
      logger.info("  Country: {}", country);
      logger.info("  Serial number: {}", serialNumber != null ? serialNumber : "<not present>");
      logger.info("  TIN: {}", tin != null ? tin : "<not present>");
      logger.info("  TaxCore API: {}", taxCoreApiBaseUri != null ? taxCoreApiBaseUri : "<not present>");

      // Logs every extension's unwrapped bytes in hex.
      for (String oid : oids) {
        logger.info("  Oid {}: {}", oid, Utils.byteArrayToHexString(ASN1OctetString.getInstance(certificate.getExtensionValue(oid)).getOctets()));
      }

      if (tin == null) {
        logger.error("Unable to determine TIN from certificate");
        throw new SmartCardException("Export certificate failed (missing TIN in certificate)");
      }

      if (taxCoreApiBaseUri == null) {
        logger.error("Unable to determine TaxCore API URL from certificate");
        throw new SmartCardException("Export certificate failed (missing TaxCore API URL in certificate)");
      }

      if (serialNumber == null) {
        logger.error("Unable to determine SERIALNUMBER from certificate subject");
        throw new SmartCardException("Export certificate failed (missing SERIALNUMBER in certificate Subject DN)");
      }
    } catch (CertificateException e) {
      logger.error("Exception", e);
      throw new SmartCardException("Export certificate failed (#2)");
    }
  }

  /**
   * Reads a raw key: the first 256 bytes are the modulus and the next 3 the public exponent, both
   * unsigned big-endian, which gives a 2048-bit RSA key. A reply shorter than 259 bytes throws
   * BufferUnderflowException.
   */
  private void exportPublicKey() throws SmartCardException {
    try {
      logger.debug("Exporting public key");

      byte [] command = new byte[] { (byte)0x88, 0x07, 0x04, 0x00, 0x00, 0x00, 0x00 };
      SmartCardResponse answer = send(command, null);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Export public key failed: %04X", answer.getSW()));
        throw new SmartCardException("Export public key failed", answer.getSW());
      }

      logger.info("Public key exported successfully");

      byte [] buf = answer.getData();
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");

      ByteBuffer buff = ByteBuffer.wrap(buf);
      byte [] mod = new byte[256];
      byte [] exp = new byte[3];
      buff.position(0);
      buff.get(mod);
      buff.get(exp);

      // Signum 1 keeps a modulus whose top bit is set positive.
      BigInteger modulus = new BigInteger(1, mod);
      BigInteger exponent = new BigInteger(1, exp);

      RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
      publicKey = keyFactory.generatePublic(spec);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      logger.error("Exception", e);
      throw new SmartCardException("Export public key failed (#2)");
    }
  }

  private SmartCardResponse send(byte [] command, byte [] data) throws SmartCardException {
    return send(command, data, true);
  }
  /**
   * Sends one command. If retry is on and the reply carries one of the three listed status words,
   * it clears the recorded selection, re-selects the applet (re-verifying any stored PIN) and
   * resends once. The second reply is returned whatever its status.
   */
  private SmartCardResponse send(byte [] command, byte [] data, boolean retry) throws SmartCardException {
    SmartCardResponse response = smartCardService.getSmartCard().send(command, data);
    if (retry && (response.getSW() == 0x6700 || response.getSW() == 0x6882 || response.getSW() == 0x6E00)) {
      logger.warn(String.format("Smart card error response %04X, selecting applet and retrying...", response.getSW()));
      smartCardService.clearSelectedApplet();
      selectApplet();
      response = smartCardService.getSmartCard().send(command, data);
    }
    return response;
  }

  /**
   * Used after a failed insertion: it wipes this service's state and then asks the card service to
   * reset.
   */
  private void reset() {
    clearState();
    smartCardService.reset();
  }

  /**
   * Runs under whatever lock and applet selection the caller holds. The single reply byte is
   * returned as a signed value, so 0x03 gives 3 and 0xFF would give -1; any other reply length
   * throws.
   */
  public Integer getPinAttemptsLeft() throws SmartCardException {
      logger.debug("Get PIN attempts left");

      byte [] command = new byte[] { (byte)0x88, 0x16, 0x04, 0x00, 0x00 };
      SmartCardResponse answer = send(command, null);

      if (answer.getSW() != 0x9000) {
        logger.error(String.format("Get PIN attempts left failed: %04X", answer.getSW()));
        throw new SmartCardException("Get PIN attempts left failed", answer.getSW());
      }

      byte [] data = answer.getData();
      if (data.length != 1) {
        logger.error(String.format("Get PIN attempts left unexpected result length (%d bytes)", data.length));
        throw new SmartCardException(String.format("Get PIN tries left unexpected result length (%d bytes)", data.length));
      }

      return (int)data[0];
  }

  public void amountStatus() throws SmartCardException {
    logger.debug("Amount status");

    byte [] command = new byte[] { (byte)0x88, 0x14, 0x04, 0x00, 0x00 };
    SmartCardResponse answer = send(command, null);

    if (answer.getSW() != 0x9000) {
      logger.error(String.format("Amount status failed: %04X", answer.getSW()));
      throw new SmartCardException("Amount status failed", answer.getSW());
    }

    // The reply carries two 7-byte big-endian unsigned values, sum then limit, in ten-thousandths.
    // Each is widened to a long with a leading zero byte, so 00 00 00 00 0F 42 40 reads as
    // 1000000, which is 100.00. A reply shorter than 14 bytes throws.
    ByteBuffer bb = ByteBuffer.allocate(16);
    bb.put((byte)0);
    bb.put(answer.getData(), 0, 7);
    bb.put((byte)0);
    bb.put(answer.getData(), 7, 7);
    bb.position(0);

    long amountSum = bb.getLong();
    long amountLimit = bb.getLong();
    // Only a changed sum, or the first read, notifies sum handlers; the limit is stored without
    // notification.
    boolean amountSumChanged = this.amountSum == null || this.amountSum != amountSum;

    this.amountSum = amountSum;
    this.amountLimit = amountLimit;

    // send alerts
    alertService.setAlert(new Alert(Alert.Type.AuditRequired, Alert.Severity.Critical), isAuditMandatory());
    // Both alert levels are set on every call, each with whether its condition holds: Critical
    // when the sum has reached the limit, and Warning at 75% or more.
    alertService.setAlert(new Alert(Alert.Type.AuditRequired, Alert.Severity.Warning), isAuditRequired());

    if (amountSumChanged) {
      synchronized(callbackHandlers) {
        for (Callback callback : callbackHandlers) {
          new Thread(callback::secureElementSumChanged).start();
        }
      }
    }

    logger.info(String.format("Amounts sum: %.2f, limit: %.2f", amountSum / 10000.0, amountLimit / 10000.0));
  }

  /**
   * The fixed 58-byte head holds an 8-byte big-endian epoch-millisecond time and the taxpayer and
   * buyer IDs, each right-aligned in 20 zero-padded bytes. Then come the invoice and transaction
   * type ordinals, a 7-byte invoice amount and a category count, followed by 8 bytes per tax
   * category (a 1-byte ID and a 7-byte amount). Two categories make 74 bytes.
   */
  private byte[] serializeSignInvoiceRequest(SignInvoiceRequest signInvoiceRequest) {
    ByteBuffer bb = ByteBuffer.allocate(58 + 8*signInvoiceRequest.taxCategories.size());
    bb.put(convertLongTo8BytesBigEndianArray(signInvoiceRequest.dateTime.getTime()));
    byte [] taxpayerIdBuf = new byte[20];
    // The copy offset is 20 minus the ID length, so an ID longer than 20 characters makes it
    // negative and System.arraycopy throws.
    System.arraycopy(signInvoiceRequest.taxpayerId.getBytes(StandardCharsets.UTF_8), 0, taxpayerIdBuf, 20-signInvoiceRequest.taxpayerId.length(), signInvoiceRequest.taxpayerId.length());
    bb.put(taxpayerIdBuf);
    byte [] buyerIdBuf = new byte[20];
    System.arraycopy(signInvoiceRequest.buyerId.getBytes(StandardCharsets.UTF_8), 0, buyerIdBuf, 20-signInvoiceRequest.buyerId.length(), signInvoiceRequest.buyerId.length());
    bb.put(buyerIdBuf);
    bb.put((byte)signInvoiceRequest.invoiceType.ordinal());
    bb.put((byte)signInvoiceRequest.transactionType.ordinal());
    bb.put(convertAmountTo7BytesBigEndianArray(signInvoiceRequest.invoiceAmount));
    bb.put((byte)signInvoiceRequest.taxCategories.size());
    for (SignInvoiceRequest.TaxCategory taxCategory : signInvoiceRequest.taxCategories) {
      bb.put((byte)taxCategory.taxCategoryId);
      bb.put(convertAmountTo7BytesBigEndianArray(taxCategory.taxCategoryAmount));
    }
    return bb.array();
  }

  /**
   * Reads fixed offsets through Utils: time at 0, taxpayer ID at 8 and buyer ID at 28 (20 bytes
   * each), types at 48 and 49, the 7-byte amount at 50, the transaction counter at 57, the total
   * counter at 61, and encrypted data from 65.
   */
  public SignInvoiceResponse unserializeSignInvoiceResponse(byte[] data) {
    SignInvoiceResponse signInvoiceResponse = new SignInvoiceResponse();
    ByteBuffer bb = ByteBuffer.wrap(data);
    signInvoiceResponse.dateTime = new Date(Utils.getLongFromByteBuffer(bb, 0));
    signInvoiceResponse.taxpayerId = Utils.getStringFromByteBuffer(bb, 8, 20);
    signInvoiceResponse.buyerId = Utils.getStringFromByteBuffer(bb, 28, 20);
    // Type bytes index directly into the enum's declaration order, so 0 maps to the first constant
    // and an out-of-range byte throws ArrayIndexOutOfBoundsException.
    signInvoiceResponse.invoiceType = InvoiceType.values()[Utils.getBytesFromByteBuffer(bb, 48, 1)[0]];
    signInvoiceResponse.transactionType = TransactionType.values()[Utils.getBytesFromByteBuffer(bb, 49, 1)[0]];
    signInvoiceResponse.invoiceAmount = convert7BytesToAmount(Utils.getBytesFromByteBuffer(bb, 50, 7));
    signInvoiceResponse.transactionCounter = Utils.getIntFromByteBuffer(bb, 57);
    signInvoiceResponse.totalCounter = Utils.getIntFromByteBuffer(bb, 61);
    // Replies longer than 578 bytes carry 512 bytes of encrypted internal data, others 256. The
    // 256-byte signature follows, ending at byte 577 or 833.
    int encryptedInternalDataLength = bb.limit() > 578 ? 512 : 256;
    int digitalSignatureStart = 65 + encryptedInternalDataLength;
    signInvoiceResponse.encryptedInternalData = Utils.getBytesFromByteBuffer(bb, 65, encryptedInternalDataLength);
    signInvoiceResponse.digitalSignature = Utils.getBytesFromByteBuffer(bb, digitalSignatureStart, 256);
    signInvoiceResponse.verificationUrlPayload = generateVerificationUrlPayload(signInvoiceResponse);
    return signInvoiceResponse;
  }

  /**
   * Builds the byte payload for the verification URL from the parsed response and this card's
   * serial, then appends its MD5 digest.
   */
  private byte[] generateVerificationUrlPayload(SignInvoiceResponse signInvoiceResponse) {
    byte[] dateTime = ByteBuffer.allocate(8).putLong(signInvoiceResponse.dateTime.getTime()).array();
    byte[] requestedBy = getSerialNumber().getBytes(StandardCharsets.US_ASCII);
    byte[] signedBy = getSerialNumber().getBytes(StandardCharsets.US_ASCII);
    // The counters and the amount are little-endian, while the date written above keeps
    // ByteBuffer's default big-endian order.
    byte[] totalCounter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(signInvoiceResponse.totalCounter).array();
    byte[] transactionTypeCounter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(signInvoiceResponse.transactionCounter).array();
    // The amount times 10000 is truncated to a long, so 12.3456 becomes 123456.
    byte[] totalAmount = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(signInvoiceResponse.invoiceAmount.multiply(Multiplier).longValue()).array();
    byte[] invoiceType = new byte[] { (byte)signInvoiceResponse.invoiceType.ordinal() };
    byte[] transactionType = new byte[] { (byte)signInvoiceResponse.transactionType.ordinal() };
    byte[] buyerId = signInvoiceResponse.buyerId.getBytes(StandardCharsets.US_ASCII);

    // With an 8-character serial, an empty buyer ID and 256 bytes of encrypted data, the size is
    // 1+8+8+4+4+8+8+1+1+1+0+256+256 = 556 bytes before the 16-byte digest.
    int bufferSize =
        1 +
        requestedBy.length +
        signedBy.length +
        totalCounter.length +
        transactionTypeCounter.length +
        totalAmount.length +
        dateTime.length +
        invoiceType.length +
        transactionType.length +
        1 + buyerId.length +
        signInvoiceResponse.encryptedInternalData.length +
        signInvoiceResponse.digitalSignature.length;

    ByteBuffer buff = ByteBuffer.allocate(bufferSize);
    // Writes a leading byte 3, then the requester and signer serials, which are both this card's
    // serial here, and a one-byte buyer ID length before the ID.
    buff.put((byte)3);
    buff.put(requestedBy);
    buff.put(signedBy);
    buff.put(totalCounter);
    buff.put(transactionTypeCounter);
    buff.put(totalAmount);
    buff.put(dateTime);
    buff.put(invoiceType);
    buff.put(transactionType);
    buff.put((byte)buyerId.length);
    buff.put(buyerId);
    buff.put(signInvoiceResponse.encryptedInternalData);
    buff.put(signInvoiceResponse.digitalSignature);

    byte[] hash;
    try {
      // The MD5 digest of everything above is appended, giving bufferSize + 16 bytes.
      hash = MessageDigest.getInstance("MD5").digest(buff.array());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }

    ByteBuffer buff2 = ByteBuffer.allocate(bufferSize + hash.length);
    buff2.position(0);
    buff2.put(buff.array());
    buff2.put(hash);

    return buff2.array();
  }

  /**
   * True once the sum reaches the limit, so 1000000 against 1000000 already counts as mandatory.
   */
  public boolean isAuditMandatory() {
    return amountSum >= amountLimit;
  }

  /**
   * The ratio is compared as doubles: 750000 of 1000000 is exactly 0.75 and counts as required.
   */
  public boolean isAuditRequired() {
    return (double)amountSum / (double)amountLimit >= 0.75;
  }

  /**
   * Repeats are ignored, so handlers hear only real transitions. Each handler runs on a new
   * thread, so dispatch does not block the caller and handlers may run concurrently.
   */
  private synchronized void setState(State state) {
    if (state == this.state) return;
    this.state = state;
    for (Callback callback : callbackHandlers) {
      new Thread(callback::secureElementStateChanged).start();
    }
  }

  /**
   * Nulls every card-derived field, including the current PIN, but not lastPin or
   * lastPinSerialNumber, which smartCardStateChanged handles by slot type.
   */
  private void clearState() {
    setState(State.NotPresent);
    appletVersion = null;
    version = null;
    certificate = null;
    businessName = null;
    shopName = null;
    address = null;
    city = null;
    country = null;
    tin = null;
    serialNumber = null;
    publicKey = null;
    pin = null;
    amountSum = null;
    amountLimit = null;
    taxCoreApiBaseUri = null;
  }

  /**
   * Writes the value as 8 big-endian bytes; used for the request's epoch-millisecond time.
   */
  private static byte[] convertLongTo8BytesBigEndianArray(long n) {
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.order(ByteOrder.BIG_ENDIAN);
    bb.putLong(n);
    return bb.array();
  }

  /**
   * Rounds to four decimals HALF_UP, scales to ten-thousandths and drops the top byte of the
   * big-endian long. 12.34567 becomes 12.3457, then 123457, then 00 00 00 00 01 E2 41. Only values
   * from 0 to 2^56 - 1 ten-thousandths come back unchanged through convert7BytesToAmount.
   */
  private byte[] convertAmountTo7BytesBigEndianArray(BigDecimal amount) {
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.order(ByteOrder.BIG_ENDIAN);
    bb.putLong(roundAmount(amount).multiply(Multiplier).longValue());
    return Arrays.copyOfRange(bb.array(), 1, 8);
  }

  /**
   * The inverse: a zero byte is prepended so the seven bytes read as an unsigned long, which is
   * then divided by 10000 at scale 4, so 123457 gives 12.3457.
   */
  private BigDecimal convert7BytesToAmount(byte[] buf) {
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.put((byte)0);
    bb.put(buf);
    bb.position(0);
    return new BigDecimal(bb.getLong())
        .setScale(4, RoundingMode.HALF_UP)
        .divide(Multiplier, RoundingMode.HALF_UP);
  }

  private BigDecimal roundAmount(BigDecimal value) {
    return value.setScale(4, RoundingMode.HALF_UP);
  }

  /**
   * When the applet supports CRC, appends the CRC32 of the data as four big-endian bytes, so 10
   * bytes become 14; otherwise the same array is returned.
   */
  private byte[] addCrc(byte[] data) {
    if (!hasCrc()) return data;
    logger.debug("Adding CRC32");
    CRC32 crc32 = new CRC32();
    crc32.update(data);
    long v = crc32.getValue();
    byte [] result = new byte[data.length + 4];
    System.arraycopy(data, 0, result, 0, data.length);
    result[data.length + 0] = (byte)((v >> 24) & 0xff);
    result[data.length + 1] = (byte)((v >> 16) & 0xff);
    result[data.length + 2] = (byte)((v >> 8) & 0xff);
    result[data.length + 3] = (byte)(v & 0xff);
    return result;
  }

  /**
   * Recomputes the CRC32 over all but the last four bytes and compares it with those four bytes
   * read big-endian. A match returns a copy without them and a mismatch throws. Without CRC
   * support the data is returned as is.
   */
  private byte[] checkCrc(byte[] data) throws SmartCardException {
    if (!hasCrc()) return data;
    if (data.length < 4) {
      logger.debug(String.format("Invalid CRC32 (len=%d)", data.length));
      throw new SmartCardException("Invalid CRC3, data package length < 4");
    }
    CRC32 crc32 = new CRC32();
    crc32.update(data, 0, data.length - 4);
    long v1 = crc32.getValue();
    long v2 = (((long)data[data.length - 4] & 0xff) << 24) |
        (((long)data[data.length - 3] & 0xff) << 16) |
        (((long)data[data.length - 2] & 0xff) <<  8) |
        ((long)data[data.length - 1] & 0xff);
    if (v1 == v2) {
      logger.debug("CRC32 verified");
      return Arrays.copyOfRange(data, 0, data.length - 4);
    } else {
      logger.debug(String.format("Invalid CRC32 (expected %08X, got %08X)", v1, v2));
      throw new SmartCardException("Invalid CRC32");
    }
  }
}
