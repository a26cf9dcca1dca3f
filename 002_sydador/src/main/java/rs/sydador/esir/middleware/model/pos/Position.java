package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A HORECA position (table). position is its number, unique and from 1; invoice holds the open
 * bill parked on it, as the client stores it. id is boxed, so it can be absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {
    public Integer id;
    /**
     * Primitive: a missing position reads as 0, which is below the valid range that starts at 1.
     */
    public int position;
    public String name;
    public String color;
    public String invoice;
}
