package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Sort key of a search: an API property name and a direction, "+" (ascending, also when null) or
 * "-" (descending).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericFilterOrder {
    /**
     * An API property name, named the same way as in filter conditions.
     */
    public String property;
    public String direction;
}
