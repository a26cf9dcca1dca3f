/*
 * Aggregates stored invoices over a date range into tax totals, grouped by receipt type and by tax
 * rate. getData walks day by day and reads each day's summary file. It loads every invoice listed
 * there, keeps only the Normal and Advance invoice types, and adds each tax item's tax plus the
 * matching item totals into two maps. One map holds totals per invoice/transaction type pair and
 * the other holds totals across all types. Refunds are added as negative amounts. The maps are
 * then turned into sorted lists inside a Data object, which the HTML, PNG and XLSX report classes
 * render.
 */
package rs.sydador.esir.middleware.report;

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

/**
 * Holds only the context; each getData call builds fresh maps, so repeated calls never share or
 * double totals.
 */
public class ReportByTax {
    private static final Logger logger = LoggerFactory.getLogger(ReportByTax.class);

    private final Context context;

    /**
     * Totals for one invoice type and transaction type pair; getData fills dataByTaxRateMap
     * directly, using the same label-plus-category key as its overall map.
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
         * Returns a new list on each call, sorted by label only, so two categories sharing a label
         * keep HashMap order between them.
         */
        public List<DataByTaxRate> getDataByTaxRate() {
            List<DataByTaxRate> dataByTaxRates = new ArrayList<>(dataByTaxRateMap.values());
            dataByTaxRates.sort(Comparator.comparing(dataByTaxRate -> dataByTaxRate.label));
            return dataByTaxRates;
        }
    }

    /**
     * Amounts start at zero and only getData changes them; totalAmount includes tax, so the base
     * is totalAmount minus taxAmount (a total of 120 with tax of 20 gives 100).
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
            this.taxAmount = BigDecimal.ZERO;
            this.totalAmount = BigDecimal.ZERO;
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
     * getData assigns both lists after its loop; the getters hand back those same lists.
     */
    public static class Data {
        public List<DataByReceiptType> dataByReceiptType;
        public List<DataByTaxRate> dataByTaxRate;

        public List<DataByReceiptType> getDataByReceiptType() {
            return dataByReceiptType;
        }

        public List<DataByTaxRate> getDataByTaxRate() {
            return dataByTaxRate;
        }
    }

    public ReportByTax(Context context) {
        this.context = context;
    }

    /**
     * Both bounds are inclusive, because days are visited while the current date compares no later
     * than toDate. Only an IOException from loading one invoice is caught; failures outside that
     * try block reach the caller.
     */
    public Data getData(Date fromDate, Date toDate) throws IOException {
        Data data = new Data();
        // Keyed by the invoice type and transaction type toString values joined with a slash, so
        // each pair gets one entry.
        Map<String, DataByReceiptType> dataByReceiptTypeMap = new HashMap<>();
        // Overall totals across all kept receipt types, keyed like each nested map so the two
        // levels line up.
        Map<String, DataByTaxRate> totalByTaxRateMap = new HashMap<>();

        Date currentDate = fromDate;
        while (currentDate.compareTo(toDate) <= 0) {
            File summaryFile = context.storageService.getInvoicesByDateSummaryFile(currentDate);
            // Days without a summary file add nothing, but the date must still advance here or the
            // loop would never end.
            if (!summaryFile.exists()) {
                currentDate = Utils.addDays(currentDate, 1);
                continue;
            }

            List<String> lines = Utils.readAllLines(summaryFile.getPath());
            for (String line : lines) {
                // Only the first comma-separated field, the invoice id, is used from each summary
                // line.
                String[] parts = line.split(",");
                String invoiceId = parts[0];
                try {
                    InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceId);
                    // A missing invoice or any type other than Normal or Advance adds nothing and
                    // creates no receipt-type entry.
                    if (invoicePrintRequest == null || !invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Advance)) {
                        continue;
                    }

                    InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
                    InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
                    InvoiceType invoiceType = invoiceRequest.parseInvoiceType();
                    TransactionType transactionType = invoiceRequest.parseTransactionType();
                    String receiptTypeKey = invoiceType.toString() + "/" + transactionType.toString();
                    // For a refund, both tax and item totals are negated, so refunds reduce the
                    // same tax-rate totals that sales raise.
                    boolean isRefund = invoiceRequest.isTransactionType(TransactionType.Refund);

                    DataByReceiptType dataByReceiptType = dataByReceiptTypeMap.get(receiptTypeKey);
                    if (dataByReceiptType == null) {
                        dataByReceiptType = new DataByReceiptType(invoiceType, transactionType);
                        dataByReceiptTypeMap.put(receiptTypeKey, dataByReceiptType);
                    }

                    for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
                        // The rate is not part of the key, so an entry keeps the rate of the first
                        // tax item seen for that label and category.
                        String taxRateKey = taxItem.label + " " + taxItem.categoryName;
                        DataByTaxRate dataByTaxRate = dataByReceiptType.dataByTaxRateMap.get(taxRateKey);
                        // Every tax item feeds both maps with the same amounts, so for each key
                        // the per-type entries sum to the overall entry.
                        DataByTaxRate totalByTaxRate = totalByTaxRateMap.get(taxRateKey);
                        if (dataByTaxRate == null) {
                            dataByTaxRate = new DataByTaxRate(taxItem.label, taxItem.categoryName, taxItem.rate);
                            dataByReceiptType.dataByTaxRateMap.put(taxRateKey, dataByTaxRate);
                        }
                        if (totalByTaxRate == null) {
                            totalByTaxRate = new DataByTaxRate(taxItem.label, taxItem.categoryName, taxItem.rate);
                            totalByTaxRateMap.put(taxRateKey, totalByTaxRate);
                        }

                        BigDecimal taxAmount = isRefund ? taxItem.amount.negate() : taxItem.amount;
                        dataByTaxRate.taxAmount = dataByTaxRate.taxAmount.add(taxAmount);
                        totalByTaxRate.taxAmount = totalByTaxRate.taxAmount.add(taxAmount);

                        // Totals come from the request items, not the tax item: an item adds its
                        // full totalAmount once for each of its labels that equals this tax item's
                        // label.
                        for (InvoiceRequest.Item item : invoiceRequest.items) {
                            for (String label : item.labels) {
                                if (label.equals(taxItem.label)) {
                                    BigDecimal amount = isRefund ? item.totalAmount.negate() : item.totalAmount;
                                    dataByTaxRate.totalAmount = dataByTaxRate.totalAmount.add(amount);
                                    totalByTaxRate.totalAmount = totalByTaxRate.totalAmount.add(amount);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Only this invoice is skipped; the rest of the day and the range are still
                    // read.
                    logger.warn("Unable to read invoice {}: {}", invoiceId, e.toString());
                }
            }

            currentDate = Utils.addDays(currentDate, 1);
        }

        data.dataByReceiptType = new ArrayList<>(dataByReceiptTypeMap.values());
        data.dataByTaxRate = new ArrayList<>(totalByTaxRateMap.values());

        // Sorting by the enums' declaration order, invoice type first and then transaction type,
        // gives renderers a fixed row order.
        data.dataByReceiptType.sort(Comparator.<DataByReceiptType>comparingInt(dataByReceiptType1 -> dataByReceiptType1.invoiceType.ordinal())
                .thenComparingInt(dataByReceiptType1 -> dataByReceiptType1.transactionType.ordinal()));
        data.dataByTaxRate.sort(Comparator.comparing(dataByTaxRate -> dataByTaxRate.label));

        return data;
    }
}
