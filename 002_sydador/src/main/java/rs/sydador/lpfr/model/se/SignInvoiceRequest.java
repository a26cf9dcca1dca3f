package rs.sydador.lpfr.model.se;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.TransactionType;

/**
 * Data the secure element signs (command 88 13). SecureElementService serializes it as 58 + 8n
 * bytes, big-endian: dateTime as epoch milliseconds (8), taxpayerId (20) and buyerId (20)
 * right-aligned and zero-padded, invoiceType and transactionType ordinals (1 + 1), invoiceAmount
 * in ten-thousandths (7), the tax category count n (1), then per category its id (1) and amount
 * in ten-thousandths (7).
 */
public class SignInvoiceRequest {

    /**
     * One tax category total: the category's order id in the current tax rates and its tax amount.
     */
    public static class TaxCategory {
        /**
         * Written as a single byte, so only ids 0 to 255 fit.
         */
        public int taxCategoryId;
        public BigDecimal taxCategoryAmount;
    }

    public Date dateTime;
    public String taxpayerId;
    /**
     * Right-aligned and zero-padded to 20 bytes, so a longer id does not fit.
     */
    public String buyerId;
    public InvoiceType invoiceType;
    public TransactionType transactionType;
    /**
     * Sent in ten-thousandths, e.g. 123.45 becomes 1234500 in 7 bytes.
     */
    public BigDecimal invoiceAmount;
    /**
     * Each category adds 8 bytes, e.g. two categories give 58 + 16 = 74 bytes.
     */
    public List<TaxCategory> taxCategories;
}
