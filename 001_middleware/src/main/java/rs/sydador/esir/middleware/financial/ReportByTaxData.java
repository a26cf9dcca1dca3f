/*
 * Builds the totals behind the tax report for an inclusive date range. The constructor runs
 * calculate once. It walks each day from fromDate to toDate, reads that day's invoice summary
 * file, loads each listed invoice and folds its tax items into three levels: per receipt type and
 * tax rate, per tax rate across all receipt types, and a grand total of tax and gross amount.
 * Refund transactions enter every level negated. The getters only read and sort what calculate
 * built, so the object is a fixed snapshot that the PNG and XLSX tax reports both consume.
 */
package rs.sydador.esir.middleware.financial;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportByTaxData {

    private static final Logger logger = LoggerFactory.getLogger(Report.class);

    private final Context context;
    /**
     * Keyed by invoice type and transaction type joined with a slash; each entry holds its own
     * per-rate map.
     */
    private Map<String, DataByReceiptType> dataByReceiptTypeMap;
    /**
     * Uses the same label-plus-category key as the per-receipt maps, but each entry is summed over
     * all receipt types.
     */
    private Map<String, DataByTaxRate> totalByTaxRateMap;
    /**
     * Grand totals of gross amount and tax; the report classes derive the net base as totalAmount
     * minus totalTax.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalTax;

    /**
     * Totals for one invoice-type and transaction-type pair, split by tax rate; calculate in the
     * outer class fills the map directly.
     */
    public static class DataByReceiptType {

        private final InvoiceType invoiceType;
        private final TransactionType transactionType;
        private final Map<String, DataByTaxRate> dataByTaxRateMap = new HashMap<>();

        public DataByReceiptType(InvoiceType invoiceType, TransactionType transactionType) {
            this.invoiceType = invoiceType;
            this.transactionType = transactionType;
        }

        public InvoiceType getInvoiceType() {
            return invoiceType;
        }

        public TransactionType getTransactionType() {
            return transactionType;
        }

        /**
         * Returns a fresh sorted list. Entries with equal labels but different categories keep the
         * map's unspecified order relative to each other.
         */
        public List<DataByTaxRate> getDataByTaxRate() {
            List<DataByTaxRate> dataByTaxRates = new ArrayList<>(dataByTaxRateMap.values());
            dataByTaxRates.sort(Comparator.comparing(o -> o.label));
            return dataByTaxRates;
        }

    }

    /**
     * One report row: gross amount and tax summed for a single label and category. Both sums start
     * at zero and are written directly by calculate; refunds can make them negative.
     */
    public static class DataByTaxRate {

        private final String label;
        private final String categoryName;
        private final BigDecimal rate;
        private BigDecimal taxAmount;
        private BigDecimal totalAmount;

        public DataByTaxRate(String label, String categoryName, BigDecimal rate) {
            this.label = label;
            this.categoryName = categoryName;
            this.rate = rate;
            taxAmount = BigDecimal.ZERO;
            totalAmount = BigDecimal.ZERO;
        }

        public String getLabel() {
            return label;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public BigDecimal getRate() {
            return rate;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

    }

    /**
     * Does all the work at construction. An IOException from reading a summary file aborts the
     * constructor, while one from loading a single invoice is only logged.
     */
    public ReportByTaxData(Context context, Date fromDate, Date toDate) throws IOException {
        this.context = context;
        calculate(fromDate, toDate);
    }

    public List<DataByReceiptType> getDataByReceiptType() {
        List<DataByReceiptType> dataByReceiptTypes = new ArrayList<>(dataByReceiptTypeMap.values());
        // Orders by enum declaration order, first by invoice type and then by transaction type,
        // not alphabetically.
        dataByReceiptTypes.sort(Comparator.comparingInt((DataByReceiptType o) -> o.invoiceType.ordinal()).
                thenComparingInt(o -> o.transactionType.ordinal()));
        return dataByReceiptTypes;
    }

    public List<DataByTaxRate> getTotalByTaxRate() {
        List<DataByTaxRate> totalByTaxRates = new ArrayList<>(totalByTaxRateMap.values());
        totalByTaxRates.sort(Comparator.comparing(o -> o.label));
        return totalByTaxRates;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    private void calculate(Date fromDate, Date toDate) throws IOException {

        // The maps and totals are reset here so the result reflects only this range. If fromDate
        // is after toDate the loop never runs and every total stays zero.
        Date currentDate = fromDate;

        dataByReceiptTypeMap = new HashMap<>();
        totalByTaxRateMap = new HashMap<>();
        totalTax = BigDecimal.ZERO;
        totalAmount = BigDecimal.ZERO;

        // Both ends are inclusive: each day that compares at or before toDate is read, then the
        // date advances by one day.
        while (currentDate.compareTo(toDate) <= 0) {

            File summaryFile = context.storageService.getInvoicesByDateSummaryFile(currentDate);

            // Days with no summary file are skipped without error.
            if (summaryFile.exists()) {

                List<String> lines = Utils.readAllLines(summaryFile.getPath());

                for (String line : lines) {

                    // The first comma-separated field of a summary line is the invoice id
                    String[] parts = line.split(",");
                    final String invoiceId = parts[0];

                    // Only an IOException from loading one invoice is caught; that invoice is left
                    // out and the rest of the file is still processed.
                    try {

                        InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceId);

                        // A null result, or an invoice whose type is not Normal or Advance,
                        // contributes nothing and creates no receipt-type entry.
                        if (invoicePrintRequest != null && invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Advance)) {

                            InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
                            InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;

                            InvoiceType invoiceType = invoiceRequest.parseInvoiceType();
                            TransactionType transactionType = invoiceRequest.parseTransactionType();

                            String receiptTypeKey = invoiceType.toString() + "/" + transactionType.toString();

                            // Refunds are subtracted from the totals
                            boolean isRefund = invoiceRequest.isTransactionType(TransactionType.Refund);

                            DataByReceiptType dataByReceiptType = dataByReceiptTypeMap.get(receiptTypeKey);

                            if (dataByReceiptType == null) {
                                dataByReceiptType = new DataByReceiptType(invoiceType, transactionType);
                                dataByReceiptTypeMap.put(receiptTypeKey, dataByReceiptType);
                            }

                            for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {

                                // Label and category together identify a rate, so the same label
                                // under two categories gives two separate rows.
                                String taxRateKey = taxItem.label + " " + taxItem.categoryName;

                                DataByTaxRate dataByTaxRate = dataByReceiptType.dataByTaxRateMap.get(taxRateKey);
                                DataByTaxRate totalByTaxRate = totalByTaxRateMap.get(taxRateKey);

                                // A new rate entry takes the rate of the first tax item seen for
                                // its key.
                                if (dataByTaxRate == null) {
                                    dataByTaxRate = new DataByTaxRate(taxItem.label, taxItem.categoryName, taxItem.rate);
                                    dataByReceiptType.dataByTaxRateMap.put(taxRateKey, dataByTaxRate);
                                }

                                if (totalByTaxRate == null) {
                                    totalByTaxRate = new DataByTaxRate(taxItem.label, taxItem.categoryName, taxItem.rate);
                                    totalByTaxRateMap.put(taxRateKey, totalByTaxRate);
                                }

                                // Tax comes from the invoice response, while the gross amount
                                // below comes from the request's items.
                                BigDecimal taxAmount = isRefund ? taxItem.amount.negate() : taxItem.amount;

                                dataByTaxRate.taxAmount = dataByTaxRate.taxAmount.add(taxAmount);
                                totalByTaxRate.taxAmount = totalByTaxRate.taxAmount.add(taxAmount);
                                totalTax = totalTax.add(taxAmount);

                                // Add the gross amount of every item carrying this tax label
                                for (InvoiceRequest.Item item : invoiceRequest.items) {
                                    for (String label : item.labels) {
                                        if (label.equals(taxItem.label)) {
                                            // Example: a refund with a tax item labelled A of 20
                                            // and items labelled A worth 100 and 50 adds -20 to
                                            // tax and -150 to gross at all three levels, so the
                                            // report shows a base of -130. An item is added once
                                            // per matching label and once per tax item carrying
                                            // that label.
                                            BigDecimal amount = isRefund ? item.totalAmount.negate() : item.totalAmount;
                                            dataByTaxRate.totalAmount = dataByTaxRate.totalAmount.add(amount);
                                            totalByTaxRate.totalAmount = totalByTaxRate.totalAmount.add(amount);
                                            totalAmount = totalAmount.add(amount);
                                        }
                                    }
                                }

                            }

                        }

                    } catch (IOException e) {
                        logger.warn("Unable to read invoice {}: {}", invoiceId, e.toString());
                    }

                }

            }

            // The loop ends only once Utils.addDays has moved currentDate past toDate.
            currentDate = Utils.addDays(currentDate, 1);

        }

    }

}
