/*
 * Accumulates invoice totals into Summary objects. updateSummary folds one printed invoice into a
 * summary, adding sales and subtracting every other transaction type. updateTotalSummary merges
 * one summary into a running total by plain addition, because the summary's amounts already carry
 * their sign. Both group amounts by tax, cashier, payment type and article through updateList,
 * which adds to an equal existing entry or appends a new one. Both re-sort every list at the end.
 */
package rs.sydador.esir.middleware.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.system.Context;

public class FinancialService {
    private final StorageService storageService;

    public FinancialService(Context context) {
        this.storageService = context.storageService;
    }

    public FinancialService start() {
        return this;
    }

    public void stop() {
    }

    public void updateSummary(Summary summary, InvoicePrintRequest invoicePrintRequest) {
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;

        // The total moves by the response's totalAmount: a sale of 120 on a total of 500 gives
        // 620, and a refund of 120 gives 380.
        summary.total = updateAmount(invoiceRequest, summary.total, invoiceResponse.totalAmount);

        for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
            Summary.TaxEntry taxEntry = new Summary.TaxEntry(taxItem.categoryName, taxItem.label, taxItem.rate, taxItem.amount);
            updateList(invoiceRequest, summary.totalByTax, taxEntry);
        }

        // Invoices without a cashier are left out of the per-cashier totals but still count in all
        // the others.
        if (invoiceRequest.cashier != null) {
            Summary.CashierEntry cashierEntry = new Summary.CashierEntry(invoiceRequest.cashier, invoiceResponse.totalAmount);
            updateList(invoiceRequest, summary.totalByCashier, cashierEntry);
        }

        // Payments are skipped when isFinalRefund() holds, so such a request changes totals, taxes
        // and articles but not the per-payment-type sums.
        if (!invoicePrintRequest.isFinalRefund()) {
            for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
                Summary.PaymentEntry paymentEntry = new Summary.PaymentEntry(payment.parsePaymentType(), payment.amount);
                updateList(invoiceRequest, summary.totalByPaymentType, paymentEntry);
            }
        }

        for (InvoiceRequest.Item item : invoiceRequest.items) {
            // Normal invoices feed totalByArticle, and every other invoice type feeds
            // totalByArticleAdvance.
            List<Summary.ArticleEntry> totalByArticle = invoiceRequest.isInvoiceType(InvoiceType.Normal) ? summary.totalByArticle : summary.totalByArticleAdvance;
            String label = item.labels.size() > 0 ? item.labels.get(0) : null;
            Summary.ArticleEntry articleEntry = new Summary.ArticleEntry(item.name, item.gtin, item.plu, label, item.totalAmount);
            // Uses the returned list entry rather than the new one, so quantity is updated on the
            // entry the summary keeps. updateList has already applied the amount.
            articleEntry = updateList(invoiceRequest, totalByArticle, articleEntry);
            articleEntry.quantity = updateAmount(invoiceRequest, articleEntry.quantity, item.quantity);
        }

        sortSummary(summary);
    }

    public void updateTotalSummary(Summary totalSummary, Summary summary) {
        // No invoice request here, so every amount is added: a summary of 70 (a sale of 100 and a
        // refund of 30) moves a total of 500 to 570.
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
            // Quantity is merged on the entry held by totalSummary, whether it matched an existing
            // entry or was just appended.
            Summary.ArticleEntry articleEntryUpdated = updateList(totalSummary.totalByArticle, articleEntry.copy());
            articleEntryUpdated.quantity = updateAmount(articleEntryUpdated.quantity, articleEntry.quantity);
        }

        for (Summary.ArticleEntry articleAdvanceEntry : summary.totalByArticleAdvance) {
            Summary.ArticleEntry articleEntryUpdated = updateList(totalSummary.totalByArticleAdvance, articleAdvanceEntry.copy());
            articleEntryUpdated.quantity = updateAmount(articleEntryUpdated.quantity, articleAdvanceEntry.quantity);
        }

        sortSummary(totalSummary);
    }

    public void sortSummary(Summary summary) {
        Collections.sort(summary.totalByTax);
        Collections.sort(summary.totalByCashier);
        Collections.sort(summary.totalByPaymentType);
        Collections.sort(summary.totalByArticle);
        Collections.sort(summary.totalByArticleAdvance);
    }

    /**
     * Matches by equals as the Entry types define it. On a match only amount changes, and the
     * stored entry is returned. A new entry has its amount re-signed from zero before it is
     * appended, so a refund of 30 starts its group at -30.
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

    private <T extends Summary.Entry> T updateList(List<T> entries, T newEntry) {
        return updateList(null, entries, newEntry);
    }

    private BigDecimal updateAmount(InvoiceRequest invoiceRequest, BigDecimal currentAmount, BigDecimal value) {
        // A null request counts as a sale, which is why the two-argument overloads always add.
        return invoiceRequest == null || invoiceRequest.isTransactionType(TransactionType.Sale)
                ? currentAmount.add(value)
                : currentAmount.subtract(value);
    }

    private BigDecimal updateAmount(BigDecimal currentAmount, BigDecimal value) {
        return updateAmount(null, currentAmount, value);
    }
}
