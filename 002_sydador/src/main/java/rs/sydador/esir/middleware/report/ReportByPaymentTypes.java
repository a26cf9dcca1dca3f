/*
 * Builds per-day payment totals for a date range. For each calendar day from dateFrom to dateTo
 * inclusive, it asks StorageService for that day's Summary, copies each payment type's amount into
 * an Entry, and adds it to a running total Entry. The resulting Data holds the daily entries in
 * date order plus the totals, and ReportByPaymentTypesHtml passes it to its template. Each day
 * costs one storage call, so the number of calls grows with the length of the range.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.service.StorageService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportByPaymentTypes {

    private final StorageService storageService;

    /**
     * One row of the report: a date, an amount per payment type, and their sum. Fields start at
     * zero, so a type absent from a day's summary reads as zero rather than null. The total Entry
     * leaves date null.
     */
    public static class Entry {
        public Date date;
        public BigDecimal amountOther = BigDecimal.ZERO;
        public BigDecimal amountCash = BigDecimal.ZERO;
        public BigDecimal amountCard = BigDecimal.ZERO;
        public BigDecimal amountCheck = BigDecimal.ZERO;
        public BigDecimal amountWireTransfer = BigDecimal.ZERO;
        public BigDecimal amountVoucher = BigDecimal.ZERO;
        public BigDecimal amountMobileMoney = BigDecimal.ZERO;
        public BigDecimal amountTotal = BigDecimal.ZERO;

        /**
         * Bean-style getters mirror the public fields for code that reads properties by name
         * rather than by field.
         */
        @SuppressWarnings({"unused"})
        public Date getDate() { return date; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountOther() { return amountOther; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountCash() { return amountCash; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountCard() { return amountCard; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountCheck() { return amountCheck; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountWireTransfer() { return amountWireTransfer; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountVoucher() { return amountVoucher; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountMobileMoney() { return amountMobileMoney; }
        @SuppressWarnings({"unused"})
        public BigDecimal getAmountTotal() { return amountTotal; }
    }

    /**
     * entries has one Entry per day of the range, oldest first, and total is the sum of every
     * entry, column by column.
     */
    public static class Data {
        public List<Entry> entries;
        public Entry total;

        @SuppressWarnings({"unused"})
        public List<Entry> getEntries() { return entries; }

        @SuppressWarnings({"unused"})
        public Entry getTotal() { return total; }
    }

    public ReportByPaymentTypes(Context context) {
        this.storageService = context.storageService;
    }

    /**
     * If dateFrom is after dateTo the loop body never runs, which gives an empty list and an
     * all-zero total.
     */
    public Data getData(Date dateFrom, Date dateTo) throws IOException {
        Data data = new Data();
        data.entries = new LinkedList<>();
        data.total = new Entry();

        // Days advance with Utils.addDays and the end is inclusive. A range of the 1st to the 3rd
        // makes three entries, each from a single-day summary query.
        for (Date date = dateFrom; date.compareTo(dateTo) <= 0; date = Utils.addDays(date, 1)) {
            Entry entry = new Entry();
            entry.date = date;
            entry.amountTotal = BigDecimal.ZERO;
            Summary summary = storageService.retrieveSummaryForPeriod(date, date);
            for (Summary.PaymentEntry paymentEntry : summary.totalByPaymentType) {
                // Each case assigns the day's field but adds to the running total. If a summary
                // listed the same type twice, the day field would keep the last amount while the
                // totals would add both.
                switch (paymentEntry.paymentType) {
                    case Other: {
                        entry.amountOther = paymentEntry.amount;
                        data.total.amountOther = data.total.amountOther.add(paymentEntry.amount);
                        break;
                    }
                    case Cash: {
                        entry.amountCash = paymentEntry.amount;
                        data.total.amountCash = data.total.amountCash.add(paymentEntry.amount);
                        break;
                    }
                    case Card: {
                        entry.amountCard = paymentEntry.amount;
                        data.total.amountCard = data.total.amountCard.add(paymentEntry.amount);
                        break;
                    }
                    case Check: {
                        entry.amountCheck = paymentEntry.amount;
                        data.total.amountCheck = data.total.amountCheck.add(paymentEntry.amount);
                        break;
                    }
                    case WireTransfer: {
                        entry.amountWireTransfer = paymentEntry.amount;
                        data.total.amountWireTransfer = data.total.amountWireTransfer.add(paymentEntry.amount);
                        break;
                    }
                    case Voucher: {
                        entry.amountVoucher = paymentEntry.amount;
                        data.total.amountVoucher = data.total.amountVoucher.add(paymentEntry.amount);
                        break;
                    }
                    case MobileMoney: {
                        entry.amountMobileMoney = paymentEntry.amount;
                        data.total.amountMobileMoney = data.total.amountMobileMoney.add(paymentEntry.amount);
                        break;
                    }
                }
                // The day total and the grand total add every payment entry, including one whose
                // type matches no case. For example, Cash 100 and Card 50 give an amountTotal of
                // 150.
                entry.amountTotal = entry.amountTotal.add(paymentEntry.amount);
                data.total.amountTotal = data.total.amountTotal.add(paymentEntry.amount);
            }

            data.entries.add(entry);
        }

        return data;
    }
}
