package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One condition of a search: property is an API property name, op one of "==", "!=", "~" (LIKE,
 * the caller supplies any % or _), "<", "<=", ">", ">=". The value is always given as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericFilterCondition {
    public String property;
    public String op;
    /**
     * Text for every property type; for "~" it carries its own LIKE wildcards, and nothing is
     * added around it.
     */
    public String value;
}
