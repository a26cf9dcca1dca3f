package rs.sydador.esir.middleware.model.financial;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One movement of cash in the drawer, stored in the financial scope. amount is signed: money
 * taken out (refunds, withdrawals) is negative. invoiceId is null for deposits and withdrawals.
 */
public class CashTransaction {

    public enum Type {
        Sale,
        Refund,
        Deposit,
        Withdraw
    }

    /**
     * Written as a string with milliseconds and offset in Europe/Belgrade time, so stored records
     * show local time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date date;
    public Type type;
    /**
     * Held as a string, not a number. Null for Deposit and Withdraw.
     */
    public String invoiceId;
    public String cashier;
    /**
     * The sign follows type: negative for Refund and Withdraw, positive otherwise.
     */
    public BigDecimal amount;

    public CashTransaction(Date date, Type type, String invoiceId, String cashier, BigDecimal amount) {
        this.date = date;
        this.type = type;
        this.invoiceId = invoiceId;
        this.cashier = cashier;
        this.amount = amount;
    }
}
