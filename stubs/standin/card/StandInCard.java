/*
 * Part of the stand-in for the LPFR's secure element smart card (see CardProvider): the card in
 * the reader, connected with T=1. It holds two applets, the TaxCore secure element applet and
 * the GIDS applet, selected by AID; one PIN (with its tries left) serves both, and selecting an
 * applet asks for it again. Commands reach the selected applet; with none selected they are
 * refused with 6E00.
 */
package standin.card;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StandInCard extends Card {
    static final byte[] SE_AID = {(byte) 0xA0, 0x00, 0x00, 0x07, 0x48, 0x46, 0x4A, 0x49, 0x2D, 0x54, 0x61, 0x78, 0x43, 0x6F, 0x72, 0x65};
    static final byte[] GIDS_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x97, 0x42, 0x54, 0x46, 0x59};

    private final CardData data;
    private final SecureElementApplet secureElement;
    private final GidsApplet gids;
    private final Channel channel = new Channel();
    private Object selected;
    private boolean connected = true;
    boolean pinVerified;

    StandInCard(CardData data) {
        this.data = data;
        this.secureElement = new SecureElementApplet(this, data);
        this.gids = new GidsApplet(this, data);
    }

    /**
     * Checks the PIN against the card's and counts the tries: 9000, 6302 when wrong with tries
     * left, 6310 when the card is locked.
     */
    int verifyPin(String pin) throws CardException {
        CardData.State state = data.state;
        if (state.pinTriesLeft <= 0) {
            return 0x6310;
        }
        pinVerified = state.pin.equals(pin);
        state.pinTriesLeft = pinVerified ? CardData.PIN_TRIES : state.pinTriesLeft - 1;
        save();
        return pinVerified ? 0x9000 : state.pinTriesLeft > 0 ? 0x6302 : 0x6310;
    }

    void save() throws CardException {
        try {
            data.save();
        } catch (IOException e) {
            throw new CardException("Card state not saved", e);
        }
    }

    static byte[] response(byte[] body, int sw) {
        byte[] response = Arrays.copyOf(body, body.length + 2);
        response[body.length] = (byte) (sw >> 8);
        response[body.length + 1] = (byte) sw;
        return response;
    }

    static byte[] status(int sw) {
        return response(new byte[0], sw);
    }

    private byte[] process(CommandAPDU command) throws CardException {
        if (command.getCLA() == 0x00 && command.getINS() == 0xA4 && command.getP1() == 0x04) {
            byte[] aid = command.getData();
            pinVerified = false;
            selected = Arrays.equals(aid, SE_AID) ? secureElement : Arrays.equals(aid, GIDS_AID) ? gids : null;
            return status(selected != null ? 0x9000 : 0x6A82);
        }
        if (selected == secureElement) {
            return secureElement.process(command);
        }
        if (selected == gids) {
            return gids.process(command);
        }
        return status(0x6E00);
    }

    @Override
    public ATR getATR() {
        return new ATR(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("The card has no logical channels");
    }

    /**
     * Does nothing in this stub, while javax.smartcardio's beginExclusive keeps other applications
     * from the card until endExclusive.
     */
    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("The reader takes no control commands");
    }

    /**
     * The reset flag is ignored here, while javax.smartcardio resets the card when it is true.
     */
    @Override
    public void disconnect(boolean reset) {
        connected = false;
    }

    private final class Channel extends CardChannel {

        @Override
        public Card getCard() {
            return StandInCard.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            if (!connected) {
                throw new IllegalStateException("Card disconnected");
            }
            if (!CardData.isInserted()) {
                throw new CardException("Card removed");
            }
            synchronized (data) {
                return new ResponseAPDU(process(command));
            }
        }

        /**
         * Unlike javax.smartcardio, this stub does not refuse the same buffer for command and
         * response; a response too small fails in put.
         */
        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] bytes = new byte[command.remaining()];
            command.get(bytes);
            byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
            response.put(answer);
            return answer.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
