package rs.sydador.esir.middleware.model.pos;

/**
 * Number of records a sync brought in.
 */
public class CountResponse {
    /**
     * Always written as a number, never null.
     */
    public int count;
}
