/*
 * Stand-in for the LPFR's secure element smart card and its reader (not present here): a
 * javax.smartcardio provider with one reader, "Stand-in card reader", holding one card that
 * answers the TaxCore secure element applet and the GIDS applet with software keys (see
 * StandInCard). The LPFR reaches it through its own SmartCardJava when started with
 * -Djava.security.properties=stubs/standin/card/java.security (which adds this provider) and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn; -Dstandin.folder names the stand-ins'
 * folder (default "standin"), the card's lives in its "card" folder (see CardData).
 */
package standin.card;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class CardProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public CardProvider() {
        super("StandInCard", "1.0", "Stand-in smart card reader");
        put("TerminalFactory.StandIn", Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        private final CardReader reader = new CardReader();

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    boolean present = CardData.isInserted();
                    // Here CARD_INSERTION acts as CARD_PRESENT; javax.smartcardio lists only
                    // terminals whose insertion was detected during the latest waitForChange.
                    boolean wanted = state == State.ALL || (state == State.CARD_PRESENT || state == State.CARD_INSERTION) == present;
                    return wanted ? List.of(reader) : List.of();
                }

                @Override
                public boolean waitForChange(long timeout) {
                    boolean present = CardData.isInserted();
                    return timeout == 0 ? reader.waitFor(!present, Long.MAX_VALUE) : reader.waitFor(!present, timeout);
                }
            };
        }
    }
}
