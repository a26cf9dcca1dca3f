package rs.sydador.esir.middleware.model.pos;

/**
 * Messages to be sent, received, or to be sent to Frontend.
 */
public class Message {
    /**
     * Tells the receiver how to interpret the untyped data field.
     */
    public enum Type {
        Request,
        Response,
        StatusUpdate,
        AmountSumUpdate, // Updates the sum amount on the current invoice
        AlertsUpdate,
        Error
    }

    public Type type;
    /**
     * Its runtime type depends on type; readers cast it according to that value.
     */
    public Object data;

    public Message() {
    }

    public Message(Type type, Object data) {
        this.type = type;
        this.data = data;
    }
}
