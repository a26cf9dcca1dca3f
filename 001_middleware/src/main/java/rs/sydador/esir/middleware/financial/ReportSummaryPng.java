/*
 * Renders the summary report as a Base64 PNG. It loads one Summary for fromDate..toDate from
 * storage and writes the header and three total lines. A cash balance line follows only when no
 * dates are given. Three tables come next, for tax rates, cashiers and payment types, and each
 * table sums its own rows for its closing total. All output goes through the inherited printer
 * between begin and end, and the PNG is read only after end.
 */
package rs.sydador.esir.middleware.financial;

import java.io.IOException;
import java.math.BigDecimal;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportSummaryPng extends ReportPng {

    public ReportSummaryPng(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        // The title follows the same rule as printHeader: a set fromDate means the period title.
        return fromDate != null ? rb.getString("REPORT_SUMMARY_BY_DAY") : rb.getString("REPORT_SUMMARY");
    }

    @Override
    public String generate() throws IOException, PrinterException {
        // The summary and its three entry lists are used below without null checks, so storage
        // must return them populated, even if the lists are empty.
        Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);

        // begin must come before any line is written, and end must come before getImagePngBase64,
        // or the image does not reflect this report.
        printer.begin();
        printHeader(summary, rb.getString("REPORT_SUMMARY"), rb.getString("REPORT_SUMMARY_BY_DAY"), fromDate, toDate, cashier);

        final BigDecimal totalTax;
        // Total tax is the sum of the tax entry amounts. For example, entries 20.00 and 10.00 give
        // 30.00, and with summary.total at 230.00 the net line shows 200.00. An empty list gives
        // zero tax, so the net equals the total.
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.TaxEntry taxEntry : summary.totalByTax) {
            total = total.add(taxEntry.amount);
        }
        totalTax = total;
        printer.keyValueLine(rb.getString("UKUPAN_PROMET") + ":", decimalFormat.format(summary.total));
        printer.keyValueLine(rb.getString("UKUPAN_POREZ") + ":", decimalFormat.format(totalTax));
        printer.keyValueLine(rb.getString("UKUPAN_PROMET_BEZ_POREZA") + ":", decimalFormat.format(summary.total.subtract(totalTax)));
        // The cash balance is shown only when neither date is set, that is, for the current period
        // rather than a requested range.
        if (fromDate == null && toDate == null) {
            printer.keyValueLine(rb.getString("STANJE_BLAGAJNE") + ":", decimalFormat.format(summary.totalCash));
        }

        printer.textLine("");
        generateTableTaxEntries(summary);
        printer.textLine("");
        generateTableCashierEntries(summary);
        printer.textLine("");
        generateTablePaymentEntries(summary);

        printFooter();
        printer.end();

        return printer.getImagePngBase64();
    }

    private void generateTableTaxEntries(Summary summary) throws PrinterException {
        printer.textCenterLine(rb.getString("PROMET_PO_PORESKIM_STOPAMA"), "=");
        // The header row and every data row pass three columns, with the name left-aligned and the
        // rate and amount right-aligned.
        printer.columns(new Printer.Column(rb.getString("POREZ"), 35, Printer.Align.Left),
            new Printer.Column(rb.getString("STOPA"), 20, Printer.Align.Right),
            new Printer.Column(rb.getString("IZNOS"), 50, Printer.Align.Right));
        printer.textCenterLine("", "-");
        // This sum runs over the same entries as totalTax in generate, so the table total always
        // equals the tax line printed above.
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.TaxEntry taxEntry : summary.totalByTax) {
            // The first column joins category and label with " - ". The rate is formatted with
            // decimalFormatPercent and gets a literal "%" appended, so a stored rate of 20 prints
            // as a 20 figure followed by "%".
            printer.columns(new Printer.Column(taxEntry.category + " - " + taxEntry.label, 35, Printer.Align.Left),
                new Printer.Column(decimalFormatPercent.format(taxEntry.rate) + "%", 20, Printer.Align.Right),
                new Printer.Column(decimalFormat.format(taxEntry.amount), 45, Printer.Align.Right));
            total = total.add(taxEntry.amount);
        }
        printer.textCenterLine("", "-");
        // The closing total row uses two columns, the label and the summed amount.
        printer.columns(new Printer.Column(rb.getString("UKUPNO") + ":", 30, Printer.Align.Left),
            new Printer.Column(decimalFormat.format(total), 70, Printer.Align.Right));
        printer.textCenterLine("", "=");
    }

    private void generateTableCashierEntries(Summary summary) throws PrinterException {
        printer.textCenterLine(rb.getString("PROMET_PO_OPERATERIMA"), "=");
        printer.columns(new Printer.Column(rb.getString("KASIR"), 50, Printer.Align.Left),
            new Printer.Column(rb.getString("PROMET"), 50, Printer.Align.Right));
        printer.textCenterLine("", "-");
        // The cashier total is summed from the rows alone and is not compared with summary.total.
        // An empty list prints only the header, the separators and a zero total.
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.CashierEntry cashierEntry : summary.totalByCashier) {
            printer.columns(new Printer.Column(cashierEntry.name, 50, Printer.Align.Left),
                new Printer.Column(decimalFormat.format(cashierEntry.amount), 50, Printer.Align.Right));
            total = total.add(cashierEntry.amount);
        }
        printer.textCenterLine("", "-");
        printer.columns(new Printer.Column(rb.getString("UKUPNO") + ":", 30, Printer.Align.Left),
            new Printer.Column(decimalFormat.format(total), 70, Printer.Align.Right));
        printer.textCenterLine("", "=");
    }

    private void generateTablePaymentEntries(Summary summary) throws PrinterException {
        printer.textCenterLine(rb.getString("PROMET_PO_VRSTAMA_PLACANJA"), "=");
        printer.columns(new Printer.Column(rb.getString("NACIN_PLACANJA"), 50, Printer.Align.Left),
            new Printer.Column(rb.getString("PROMET"), 50, Printer.Align.Right));
        printer.textCenterLine("", "-");
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.PaymentEntry paymentEntry : summary.totalByPaymentType) {
            // The payment type's display name comes from the same resource bundle as the rest of
            // the report, so it follows the report language.
            printer.columns(new Printer.Column(paymentEntry.paymentType.getDisplayName(rb), 50, Printer.Align.Left),
                new Printer.Column(decimalFormat.format(paymentEntry.amount), 50, Printer.Align.Right));
            total = total.add(paymentEntry.amount);
        }
        printer.textCenterLine("", "-");
        printer.columns(new Printer.Column(rb.getString("UKUPNO") + ":", 30, Printer.Align.Left),
            new Printer.Column(decimalFormat.format(total), 70, Printer.Align.Right));
        printer.textCenterLine("", "=");
    }
}
