/*
 * Part of the stand-in for the LPFR's secure element smart card (see CardProvider): the reader.
 * The card is in it while the card's folder holds no file named "removed"; connecting opens the
 * card from its folder (made there on first use).
 */
package standin.card;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

final class CardReader extends CardTerminal {

    @Override
    public String getName() {
        return "Stand-in card reader";
    }

    @Override
    public Card connect(String protocol) throws CardException {
        if (!protocol.equals("*") && !protocol.equals("T=1")) {
            throw new CardException("Protocol " + protocol + " not supported by the card");
        }
        if (!CardData.isInserted()) {
            throw new CardException("No card present");
        }
        try {
            return new StandInCard(CardData.open());
        } catch (IOException | GeneralSecurityException e) {
            throw new CardException("Card not readable", e);
        }
    }

    @Override
    public boolean isCardPresent() {
        return CardData.isInserted();
    }

    @Override
    public boolean waitForCardPresent(long timeout) {
        // A negative timeout is not refused here and just ends the wait at once; javax.smartcardio
        // throws IllegalArgumentException.
        return waitFor(true, timeout == 0 ? Long.MAX_VALUE : timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) {
        return waitFor(false, timeout == 0 ? Long.MAX_VALUE : timeout);
    }

    /**
     * Polls the switch every 100 ms until the card is in (or out), for at most the timeout.
     */
    boolean waitFor(boolean present, long timeout) {
        long deadline = System.currentTimeMillis() + Math.min(timeout, Long.MAX_VALUE / 2);
        while (CardData.isInserted() != present) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
