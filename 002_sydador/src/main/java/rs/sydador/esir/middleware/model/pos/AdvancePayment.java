package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * An advance amount for one tax label, e.g. label "Ђ" with amount 1200.00. Used both for the
 * advances a client pays and for the per-tax totals worked out from an advance chain.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvancePayment {
    /**
     * Holds the tax label exactly as given, including Cyrillic letters such as "Ђ".
     */
    public String label;
    public BigDecimal amount;
}
