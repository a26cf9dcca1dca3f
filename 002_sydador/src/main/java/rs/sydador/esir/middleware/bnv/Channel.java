package rs.sydador.esir.middleware.bnv;

/**
 * One banknote channel of the validator: the note value in whole currency units and its currency
 * code, as reported by the setup request.
 */
public class Channel {
    /**
     * Whole currency units, as built in getInfo.
     */
    private final int value;
    private final String currency;

    public Channel(int value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    public int getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
