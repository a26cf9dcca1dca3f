/*
 * Draws the payment-type report as a PNG through the printer. After the header and a three-column
 * heading, it prints each day's non-zero payment types and that day's total, then a grand total
 * from one query over the whole range. All drawing sits between printer.begin and printer.end, and
 * only after end is the image returned as Base64.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportByPaymentTypesPng extends ReportPng {

    public ReportByPaymentTypesPng(Context context, ReportRequest reportRequest) {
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
        printer.begin();
        printHeader(null, rb.getString("REPORT_BY_PAYMENT_TYPES"), rb.getString("REPORT_BY_PAYMENT_TYPES"),
                fromDate, toDate, cashier);

        printer.columns(
                new Printer.Column(rb.getString("DATUM"), 25f, Printer.Align.Left),
                new Printer.Column(rb.getString("TIP"), 40f, Printer.Align.Left),
                new Printer.Column(rb.getString("IZNOS"), 35f, Printer.Align.Right)
        );
        printer.textCenterLine("", "-");

        // Per-day blocks pass forceSummary as false, so when skipEmptyLines is set, a day with no
        // turnover prints nothing at all.
        for (Date date = fromDate; date.compareTo(toDate) <= 0; date = Utils.addDays(date, 1)) {
            printSummary(
                    storageService.retrieveSummaryForPeriod(date, date),
                    dateShortFormat.format(date),
                    false
            );
        }

        // The grand total queries the full range again instead of summing the daily blocks, and
        // forceSummary makes sure it is always printed.
        printSummary(
                storageService.retrieveSummaryForPeriod(fromDate, toDate),
                rb.getString("UKUPNO"),
                true
        );

        printFooter();
        printer.end();
        return printer.getImagePngBase64();
    }

    /**
     * Zero amounts are skipped. The title appears only on the first printed line and is then
     * cleared, so a day with Cash 100 and Card 0 prints "date, Cash, 100" followed by a blank
     * title, UKUPNO, 100. If no type line was printed, the total line still carries the date.
     */
    private void printSummary(Summary summary, String title, boolean forceSummary) throws PrinterException {
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.PaymentEntry paymentEntry : summary.totalByPaymentType) {
            if (paymentEntry.amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            printer.columns(
                    new Printer.Column(title, 25f, Printer.Align.Left),
                    new Printer.Column(paymentEntry.paymentType.getDisplayName(rb), 40f, Printer.Align.Left),
                    new Printer.Column(decimalFormat.format(paymentEntry.amount), 35f, Printer.Align.Right)
            );

            total = total.add(paymentEntry.amount);
            title = "";
        }
        // The total line is dropped only when skipEmptyLines is set, the call is not forced, and
        // the non-zero amounts sum to zero.
        if (!reportRequest.skipEmptyLines || forceSummary || total.compareTo(BigDecimal.ZERO) != 0) {
            printer.columns(
                    new Printer.Column(title, 25f, Printer.Align.Left),
                    new Printer.Column(rb.getString("UKUPNO"), 40f, Printer.Align.Left),
                    new Printer.Column(decimalFormat.format(total), 35f, Printer.Align.Right)
            );
            printer.textCenterLine("", "-");
        }
    }
}
