package rs.sydador.esir.middleware.model.pos;

import java.math.BigDecimal;
import java.util.List;

/**
 * What an advance chain has paid so far and what is still due, in total and per tax label. All
 * fields are null when the chain could not be read.
 */
public class AdvanceAmounts {
    /**
     * Check totalPaid for null to tell an unreadable chain from a zero balance.
     */
    public BigDecimal totalPaid;
    public BigDecimal totalTaxPaid;
    public List<AdvancePayment> paidByTax;
    public BigDecimal remainingAmount;
    public List<AdvancePayment> remainingAmountByTax;
}
