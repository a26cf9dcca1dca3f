package rs.sydador.esir.middleware.model.financial;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * Cash put into or taken out of the drawer by a cashier; amount is given as a positive number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CashRequest {
    public String cashier;
    /**
     * Given as a positive number. Withdrawals are recorded as negative CashTransaction amounts.
     */
    public BigDecimal amount;
}
