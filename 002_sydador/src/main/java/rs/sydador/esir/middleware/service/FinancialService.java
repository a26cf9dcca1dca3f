/*
 * Builds running totals from fiscal invoices and combines them into summaries. updateSummary folds
 * one printed invoice into a Summary: grand total, per-tax, per-cashier, per-payment-type and
 * per-article entries. Sale invoices add their values and every other transaction type subtracts
 * them. updateTotalSummary adds one whole summary into another, always by addition. Both methods
 * finish by sorting every list.
 */
package rs.sydador.esir.middleware.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.system.Context;

public class FinancialService {
    private static final Logger logger = LoggerFactory.getLogger(FinancialService.class);

    public FinancialService(Context context) {

    }

    public FinancialService start() {
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    public void updateSummary(Summary summary, InvoicePrintRequest invoicePrintRequest) {
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;

        // updateAmount adds for a Sale and subtracts for anything else. A refund of 100 therefore
        // lowers a total of 500 to 400.
        summary.total = updateAmount(invoiceRequest, summary.total, invoiceResponse.totalAmount);

        for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
            Summary.TaxEntry taxEntry = new Summary.TaxEntry(taxItem.categoryName, taxItem.label, taxItem.rate, taxItem.amount);
            updateList(invoiceRequest, summary.totalByTax, taxEntry);
        }

        if (invoiceRequest.cashier != null) {
            Summary.CashierEntry cashierEntry = new Summary.CashierEntry(invoiceRequest.cashier, invoiceResponse.totalAmount);
            updateList(invoiceRequest, summary.totalByCashier, cashierEntry);
        }

        // Payments of a final refund are left out of the payment-type totals, while its tax,
        // cashier and article amounts are still subtracted.
        if (!invoicePrintRequest.isFinalRefund()) {
            for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
                Summary.PaymentEntry paymentEntry = new Summary.PaymentEntry(payment.parsePaymentType(), payment.amount);
                updateList(invoiceRequest, summary.totalByPaymentType, paymentEntry);
            }
        }

        for (InvoiceRequest.Item item : invoiceRequest.items) {
            // Normal invoices count toward the article totals, and every other invoice type counts
            // toward the separate advance list.
            List<Summary.ArticleEntry> totalByArticle = invoiceRequest.isInvoiceType(InvoiceType.Normal) ? summary.totalByArticle : summary.totalByArticleAdvance;
            String label = (item.labels.size() > 0) ? item.labels.get(0) : null;
            Summary.ArticleEntry articleEntry = new Summary.ArticleEntry(item.name, item.gtin, item.plu, label, item.totalAmount);
            // updateList returns the entry actually kept (an existing equal one or the new one),
            // so the quantity is updated on the list member.
            articleEntry = updateList(invoiceRequest, totalByArticle, articleEntry);
            articleEntry.quantity = updateAmount(invoiceRequest, articleEntry.quantity, item.quantity);
        }

        sortSummary(summary);
    }

    public void updateTotalSummary(Summary totalSummary, Summary summary) {
        totalSummary.total = updateAmount(totalSummary.total, summary.total);

        for (Summary.TaxEntry taxEntry : summary.totalByTax) {
            updateList(totalSummary.totalByTax, taxEntry.copy());
        }

        for (Summary.CashierEntry cashierEntry : summary.totalByCashier) {
            updateList(totalSummary.totalByCashier, cashierEntry.copy());
        }

        for (Summary.PaymentEntry paymentEntry : summary.totalByPaymentType) {
            updateList(totalSummary.totalByPaymentType, paymentEntry.copy());
        }

        for (Summary.ArticleEntry articleEntry : summary.totalByArticle) {
            Summary.ArticleEntry articleEntryUpdated = updateList(totalSummary.totalByArticle, articleEntry.copy());
            articleEntryUpdated.quantity = updateAmount(articleEntryUpdated.quantity, articleEntry.quantity);
        }

        for (Summary.ArticleEntry articleAdvanceEntry : summary.totalByArticleAdvance) {
            Summary.ArticleEntry articleEntryUpdated = updateList(totalSummary.totalByArticleAdvance, articleAdvanceEntry.copy());
            articleEntryUpdated.quantity = updateAmount(articleEntryUpdated.quantity, articleAdvanceEntry.quantity);
        }

        sortSummary(totalSummary);
    }

    /**
     * Sorts each list in its entries' natural order. Entry types must therefore be Comparable.
     */
    public void sortSummary(Summary summary) {
        Collections.sort(summary.totalByTax);
        Collections.sort(summary.totalByCashier);
        Collections.sort(summary.totalByPaymentType);
        Collections.sort(summary.totalByArticle);
        Collections.sort(summary.totalByArticleAdvance);
    }

    /**
     * Merges by equals(): a matching entry absorbs the amount. Otherwise the new entry is added,
     * with its amount run through the sign rule starting from zero. A refund of 100 with no match
     * therefore enters as 0 − 100 = −100.
     */
    private <T extends Summary.Entry> T updateList(InvoiceRequest invoiceRequest, List<T> entries, T newEntry) {
        for (T entry : entries) {
            if (entry.equals(newEntry)) {
                entry.amount = updateAmount(invoiceRequest, entry.amount, newEntry.amount);
                return entry;
            }
        }

        newEntry.amount = updateAmount(invoiceRequest, BigDecimal.ZERO, newEntry.amount);
        entries.add(newEntry);
        return newEntry;
    }

    /**
     * With a null request, updateAmount always adds. This is used to combine summaries whose signs
     * are already applied.
     */
    private <T extends Summary.Entry> T updateList(List<T> entries, T newEntry) {
        return updateList(null, entries, newEntry);
    }

    private BigDecimal updateAmount(InvoiceRequest invoiceRequest, BigDecimal currentAmount, BigDecimal value) {
        return (invoiceRequest == null || invoiceRequest.isTransactionType(TransactionType.Sale)) ?
                currentAmount.add(value) :
                currentAmount.subtract(value);
    }

    private BigDecimal updateAmount(BigDecimal currentAmount, BigDecimal value) {
        return updateAmount(null, currentAmount, value);
    }
}
