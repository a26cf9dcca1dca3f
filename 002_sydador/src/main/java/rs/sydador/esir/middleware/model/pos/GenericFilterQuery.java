package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A search over one table, e.g.
 * {"filter":{"type":"AND","conditions":[{"property":"name","op":"~","value":"%cola%"}]},
 * "order":[{"property":"name","direction":"+"}],"limit":10,"offset":20}. Every part is optional;
 * offset counts only together with limit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericFilterQuery {

    /**
     * Conditions joined by type, "AND" or "OR"; the type may be left out for a single condition.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Filter {
        /**
         * May be null only when conditions holds a single entry.
         */
        public String type;
        public List<GenericFilterCondition> conditions;
    }

    public Filter filter;
    public List<GenericFilterOrder> order;
    /**
     * Boxed, so an absent limit stays null; offset is then not applied either.
     */
    public Integer limit;
    public Integer offset;
}
