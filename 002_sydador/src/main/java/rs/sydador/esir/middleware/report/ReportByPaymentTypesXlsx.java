/*
 * Writes the payment-type report as an Excel sheet with one row per day of the range, one column
 * per payment type and a total column. The header gets the summary for the whole range, a heading
 * row then fixes the column order, printSummary adds a row for each day, and a final row from one
 * query over the full range closes the table.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportByPaymentTypesXlsx extends ReportXlsx {

    public ReportByPaymentTypesXlsx(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        return rb.getString("REPORT_BY_PAYMENT_TYPES");
    }

    @Override
    public String getReportNameLatin() {
        return rbLatin.getString("REPORT_BY_PAYMENT_TYPES");
    }

    @Override
    public String generate() throws IOException, PrinterException {
        // This range summary goes only to printHeader. The closing total row queries the same
        // range again.
        Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);
        printHeader(summary, rb.getString("REPORT_BY_PAYMENT_TYPES"), rb.getString("REPORT_BY_PAYMENT_TYPES"),
                fromDate, toDate, cashier);

        // The heading fixes the column order: 0 is the date, 1 to 7 are Cash, Card, Check,
        // WireTransfer, Voucher, MobileMoney and Other, and 8 is the total. printSummary must
        // write its values in this same order.
        Row row = addRow(
                rb.getString("DATUM"),
                PaymentType.Cash.getDisplayName(rb),
                PaymentType.Card.getDisplayName(rb),
                PaymentType.Check.getDisplayName(rb),
                PaymentType.WireTransfer.getDisplayName(rb),
                PaymentType.Voucher.getDisplayName(rb),
                PaymentType.MobileMoney.getDisplayName(rb),
                PaymentType.Other.getDisplayName(rb),
                rb.getString("UKUPNO")
        );

        row.getCell(0).setCellStyle(cellStyleBold);
        row.getCell(1).setCellStyle(cellStyleRightBold);
        row.getCell(2).setCellStyle(cellStyleRightBold);
        row.getCell(3).setCellStyle(cellStyleRightBold);
        row.getCell(4).setCellStyle(cellStyleRightBold);
        row.getCell(5).setCellStyle(cellStyleRightBold);
        row.getCell(6).setCellStyle(cellStyleRightBold);
        row.getCell(7).setCellStyle(cellStyleRightBold);
        row.getCell(8).setCellStyle(cellStyleRightBold);

        // Each day gets its own single-day query and is formatted with dateFormat. Because
        // forceSummary is false, a day that sums to zero can be dropped.
        for (Date date = fromDate; date.compareTo(toDate) <= 0; date = Utils.addDays(date, 1)) {
            printSummary(
                    storageService.retrieveSummaryForPeriod(date, date),
                    dateFormat.format(date),
                    false
            );
        }

        printSummary(
                storageService.retrieveSummaryForPeriod(fromDate, toDate),
                rb.getString("UKUPNO"),
                true
        );

        printFooter();
        return getResult();
    }

    /**
     * Non-zero amounts are collected per type and summed, and types that are zero or absent come
     * out as 0.00 through getOrDefault, so every row has nine cells. For Cash 100 and Voucher 20
     * the row is date, 100, 0, 0, 0, 20, 0, 0, 120. If a type appears twice, put keeps the last
     * amount while total adds both.
     */
    private void printSummary(Summary summary, String title, boolean forceSummary) {
        BigDecimal total = BigDecimal.ZERO;

        Map<PaymentType, Double> amounts = new HashMap<>();
        for (Summary.PaymentEntry paymentEntry : summary.totalByPaymentType) {
            if (paymentEntry.amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            amounts.put(paymentEntry.paymentType, paymentEntry.amount.doubleValue());
            total = total.add(paymentEntry.amount);
        }

        // The row is skipped only when skipEmptyLines is set, the call is not forced, and the
        // non-zero amounts sum to zero.
        if (!reportRequest.skipEmptyLines || forceSummary || total.compareTo(BigDecimal.ZERO) != 0) {
            Row row = addRow(title,
                    amounts.getOrDefault(PaymentType.Cash, 0.00),
                    amounts.getOrDefault(PaymentType.Card, 0.00),
                    amounts.getOrDefault(PaymentType.Check, 0.00),
                    amounts.getOrDefault(PaymentType.WireTransfer, 0.00),
                    amounts.getOrDefault(PaymentType.Voucher, 0.00),
                    amounts.getOrDefault(PaymentType.MobileMoney, 0.00),
                    amounts.getOrDefault(PaymentType.Other, 0.00),
                    total.doubleValue());

            // Column 0 keeps its default style, while columns 1 to 8 all hold amounts and share
            // the amount style.
            row.getCell(1).setCellStyle(cellStyleAmount);
            row.getCell(2).setCellStyle(cellStyleAmount);
            row.getCell(3).setCellStyle(cellStyleAmount);
            row.getCell(4).setCellStyle(cellStyleAmount);
            row.getCell(5).setCellStyle(cellStyleAmount);
            row.getCell(6).setCellStyle(cellStyleAmount);
            row.getCell(7).setCellStyle(cellStyleAmount);
            row.getCell(8).setCellStyle(cellStyleAmount);
        }
    }
}
