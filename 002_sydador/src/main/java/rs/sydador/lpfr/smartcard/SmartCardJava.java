package rs.sydador.lpfr.smartcard;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Smart card reached through javax.smartcardio (PC/SC on a desktop). The reader is the one named
 * by the smartCardReaderName setting, or else the first reader that holds a card. The default
 * TerminalFactory is used, so the system property javax.smartcardio.TerminalFactory.DefaultType
 * (read when that class loads) can select another installed provider.
 */
public class SmartCardJava extends SmartCard {
    private static final Logger logger = LoggerFactory.getLogger(SmartCardJava.class);

    private static final long WAIT_STEP_MS = 1000;

    static {
        // Runs only when this class is loaded. Until then SmartCardFactory does not see it.
        SmartCardFactory.register(SmartCardJava.class, SmartCardFactory.PRIORITY_LOW);
    }

    /**
     * Volatile because waitForCardPresent and isCardPresent read these without the lock.
     */
    private volatile CardTerminal terminal;
    private volatile Card card;
    private volatile CardChannel channel;
    // Last reason initialize() failed, so a reader that stays missing is logged once, not every second
    private String lastInitializeProblem;

    public SmartCardJava(Context context) {
        super(context);
    }

    @Override
    public boolean initialize() {
        lock();
        try {
            List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
            String readerName = context.configService.settings.smartCardReaderName;

            CardTerminal selected = null;
            if (!Utils.isNullOrEmpty(readerName)) {
                for (CardTerminal t : terminals) {
                    // The name must match exactly, including case.
                    if (readerName.equals(t.getName())) {
                        selected = t;
                        break;
                    }
                }
                if (selected == null) {
                    return initializeFailed(String.format("Smart card reader '%s' not found (available: %s)", readerName, names(terminals)));
                }
            } else {
                // Without a configured name, a reader with no card is never chosen, so initialize
                // keeps returning false until a card is inserted.
                for (CardTerminal t : terminals) {
                    if (t.isCardPresent()) {
                        selected = t;
                        break;
                    }
                }
                if (selected == null) {
                    return initializeFailed(terminals.isEmpty() ?
                            "No smart card reader found" :
                            String.format("No card in any smart card reader (available: %s)", names(terminals)));
                }
            }

            terminal = selected;
            // Cleared so that the same problem, if it comes back later, is logged again.
            lastInitializeProblem = null;
            logger.info("Using smart card reader: {}", terminal.getName());
            return true;
        } catch (CardException | RuntimeException e) {
            return initializeFailed("Smart card readers not available: " + e.getMessage());
        } finally {
            unlock();
        }
    }

    private boolean initializeFailed(String problem) {
        // A repeated problem is logged once, and a different problem is logged again.
        if (!problem.equals(lastInitializeProblem)) {
            logger.warn(problem);
            lastInitializeProblem = problem;
        }
        return false;
    }

    private static String names(List<CardTerminal> terminals) {
        StringBuilder sb = new StringBuilder();
        for (CardTerminal t : terminals) {
            if (sb.length() > 0) sb.append(", ");
            sb.append('\'').append(t.getName()).append('\'');
        }
        return sb.toString();
    }

    @Override
    public void close() {
        lock();
        try {
            disconnect();
            // After close, waitForCardPresent throws until initialize selects a reader again.
            terminal = null;
        } finally {
            unlock();
        }
    }

    private void disconnect() {
        if (card != null) {
            try {
                // false: the card is left unreset when disconnecting.
                card.disconnect(false);
            } catch (CardException | RuntimeException e) {
                logger.debug("Disconnect failed: {}", e.toString());
            }
        }
        card = null;
        channel = null;
    }

    /**
     * Waits in one-second steps, so an interrupt ends the wait promptly. A card that is present
     * but refuses the connection is waited on again.
     */
    @Override
    public void waitForCardPresent() throws SmartCardException, InterruptedException {
        // A local copy, so a concurrent close cannot turn it null during the wait.
        CardTerminal t = terminal;
        if (t == null) {
            throw new SmartCardException("Smart card reader is not initialized");
        }
        for (;;) {
            // Thread.interrupted clears the flag before InterruptedException is thrown.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            try {
                if (t.waitForCardPresent(WAIT_STEP_MS)) {
                    if (connect()) {
                        return;
                    }
                    // With a card present, waitForCardPresent returns at once. Without this sleep,
                    // a card refusing the connection would be retried in a tight loop.
                    Thread.sleep(WAIT_STEP_MS);
                }
            } catch (CardException e) {
                throw new SmartCardException(e);
            }
        }
    }

    /**
     * Connects with T=1 when the card offers it (extended length commands need it), else T=0.
     */
    private boolean connect() {
        lock();
        try {
            disconnect();
            try {
                card = terminal.connect("T=1");
            } catch (CardException e) {
                logger.debug("T=1 connection failed ({}), trying T=0", e.toString());
                // If T=0 also fails, the exception reaches the catch below and false is returned.
                card = terminal.connect("T=0");
            }
            channel = card.getBasicChannel();
            logger.info("Connected to card, protocol {}, ATR {}", card.getProtocol(),
                    Utils.byteArrayToHexString(card.getATR().getBytes()));
            return true;
        } catch (CardException | RuntimeException e) {
            logger.warn("Connecting to card failed: {}", e.toString());
            disconnect();
            return false;
        } finally {
            unlock();
        }
    }

    /**
     * False once the card left the reader, or once its connection broke (see send), so the
     * watcher treats the card as removed and connects again from scratch.
     */
    @Override
    public boolean isCardPresent() throws SmartCardException {
        CardTerminal t = terminal;
        // card is null before the first connection and after a failed transmit.
        if (t == null || card == null) {
            return false;
        }
        try {
            return t.isCardPresent();
        } catch (CardException e) {
            throw new SmartCardException(e);
        }
    }

    /**
     * Cards in PC/SC readers can always be pulled out, and the API tells nothing about the slot,
     * so a slot here is never taken as permanent.
     */
    @Override
    public boolean isPermanentSlot() {
        return false;
    }

    @Override
    public SmartCardResponse send(byte[] header, byte[] data) throws SmartCardException {
        if (header == null || (header.length != 5 && header.length != 7)) {
            throw new SmartCardException("Invalid command header length: " + (header == null ? "null" : header.length));
        }
        boolean extended = header.length == 7;
        // The extended form needs a zero at byte 4 ahead of Lh Ll.
        if (extended && header[4] != 0) {
            throw new SmartCardException("Invalid extended command header: " + Utils.byteArrayToHexString(header));
        }

        lock();
        try {
            if (channel == null) {
                throw new SmartCardException("Smart card is not connected");
            }
            // T=0 cannot carry extended length commands.
            if (extended && "T=0".equals(card.getProtocol())) {
                throw new SmartCardException("Extended length commands are not supported with protocol T=0");
            }

            // The header goes on the wire as given, so with data its length byte(s) are Lc
            // (case 3) and without data they are Le (case 2). CommandAPDU checks that they agree.
            int dataLength = data != null ? data.length : 0;
            // Example: a 5-byte header with P3 = 0x03 and 3 data bytes gives an 8-byte case 3
            // APDU.
            byte[] apdu = new byte[header.length + dataLength];
            System.arraycopy(header, 0, apdu, 0, header.length);
            if (dataLength > 0) {
                System.arraycopy(data, 0, apdu, header.length, dataLength);
            }

            CommandAPDU command;
            try {
                // Rejects a header and data that disagree, for example P3 = 0x04 with only 3 data
                // bytes.
                command = new CommandAPDU(apdu);
            } catch (IllegalArgumentException e) {
                throw new SmartCardException("Invalid command APDU " + Utils.byteArrayToHexString(header) + ": " + e.getMessage());
            }

            if (logger.isTraceEnabled()) {
                logger.trace("> {}", Utils.byteArrayToHexString(apdu));
            }

            ResponseAPDU response;
            try {
                response = channel.transmit(command);
            } catch (CardException | IllegalStateException e) {
                // The connection is unusable (card removed or reset); dropping it makes
                // isCardPresent() false, so the card is set up again from the start.
                logger.error("Transmit failed: {}", e.toString());
                disconnect();
                throw new SmartCardException(e);
            }

            if (logger.isTraceEnabled()) {
                logger.trace("< {}", Utils.byteArrayToHexString(response.getBytes()));
            }

            // An error status word is not thrown here. The SW and data go back as received for the
            // caller to check.
            return new SmartCardResponse(response.getSW(), response.getData());
        } finally {
            unlock();
        }
    }
}
