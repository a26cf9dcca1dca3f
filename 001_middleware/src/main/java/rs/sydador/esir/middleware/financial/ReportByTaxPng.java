/*
 * Renders the tax report as a single PNG image returned in Base64. generate builds a
 * ReportByTaxData for the request's range. Between printer.begin and printer.end it prints the
 * header, a table broken down by receipt type and tax rate, a table of per-rate totals across all
 * receipt types, and the footer. Each table shows net base, tax and gross, with the base computed
 * as gross minus tax. The printer, resource bundle, number formats and date range come from
 * ReportPng.
 */
package rs.sydador.esir.middleware.financial;

import java.io.IOException;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByTaxPng extends ReportPng {

    public ReportByTaxPng(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        return rb.getString("REPORT_BY_TAX");
    }

    @Override
    public String generate() throws IOException, PrinterException {

        // The data is built before begin, so a failure reading summary files throws before
        // anything is drawn.
        ReportByTaxData data = new ReportByTaxData(context, fromDate, toDate);

        printer.begin();

        printHeader(null, null, rb.getString("REPORT_BY_TAX"), fromDate, toDate, cashier);

        generateTableTransactionTotal(data);

        generateTableTotal(data);

        printFooter();

        printer.end();

        // The image is read only after end, once every line has been drawn.
        return printer.getImagePngBase64();

    }

    /**
     * Each data row takes two printed lines: one with receipt type and rate description, then one
     * with base, tax and gross. Column widths on each line add up to 100.
     */
    private void generateTableTransactionTotal(ReportByTaxData data) throws PrinterException {

        printer.textLine("");
        printer.textLine(rb.getString("REPORT_BY_TAX_TRANSACTION_TOTAL"));
        printer.textCenterLine("", "=");

        printer.columns(new Printer.Column(rb.getString("INVOICE_TYPE"), 50, Printer.Align.Left), new Printer.Column(rb.getString("STOPA"), 50, Printer.Align.Right));
        printer.columns(
                new Printer.Column(rb.getString("OSNOVICA"), 35, Printer.Align.Right),
                new Printer.Column(rb.getString("POREZ"), 30, Printer.Align.Right),
                new Printer.Column(rb.getString("UKUPNO"), 35, Printer.Align.Right)
        );
        printer.textCenterLine("", "-");

        // Outer order is receipt type by enum order, inner order is rate label, as the data
        // getters sort them.
        for (ReportByTaxData.DataByReceiptType dataByReceiptType : data.getDataByReceiptType()) {
            for (ReportByTaxData.DataByTaxRate dataByTaxRate : dataByReceiptType.getDataByTaxRate()) {
                // The rate is printed as stored with a percent sign appended; unlike the
                // spreadsheet version it is not divided by 100.
                printer.columns(new Printer.Column(dataByReceiptType.getInvoiceType().getDisplayName(rb) + " " + dataByReceiptType.getTransactionType().getDisplayName(rb), 50, Printer.Align.Left), new Printer.Column(dataByTaxRate.getLabel() + " - " + dataByTaxRate.getCategoryName() + " - " + decimalFormatPercent.format(dataByTaxRate.getRate()) + "%", 50, Printer.Align.Right));
                // Example: gross 120 and tax 20 print as base 100, tax 20 and gross 120.
                printer.columns(
                        new Printer.Column(decimalFormat.format(dataByTaxRate.getTotalAmount().subtract(dataByTaxRate.getTaxAmount())), 35, Printer.Align.Right),
                        new Printer.Column(decimalFormat.format(dataByTaxRate.getTaxAmount()), 30, Printer.Align.Right),
                        new Printer.Column(decimalFormat.format(dataByTaxRate.getTotalAmount()), 35, Printer.Align.Right)
                );
            }
        }

        printer.textCenterLine("", "-");

        // The grand total uses the data object's own totals, which receive exactly the amounts
        // added to the rows above, so they match the rows' sum.
        printer.textLine(rb.getString("UKUPNO"));
        printer.columns(
                new Printer.Column(decimalFormat.format(data.getTotalAmount().subtract(data.getTotalTax())), 35, Printer.Align.Right),
                new Printer.Column(decimalFormat.format(data.getTotalTax()), 30, Printer.Align.Right),
                new Printer.Column(decimalFormat.format(data.getTotalAmount()), 35, Printer.Align.Right)
        );

        printer.textCenterLine("", "=");

    }

    /**
     * Same layout as the transaction table but with one row pair per rate summed over all receipt
     * types, so its grand total equals the first table's.
     */
    private void generateTableTotal(ReportByTaxData data) throws PrinterException {

        printer.textLine("");
        printer.textLine(rb.getString("REPORT_BY_TAX_TOTAL"));
        printer.textCenterLine("", "=");

        printer.columns(new Printer.Column(rb.getString("STOPA"), 100, Printer.Align.Left));
        printer.columns(new Printer.Column(rb.getString("OSNOVICA"), 35, Printer.Align.Right), new Printer.Column(rb.getString("POREZ"), 30, Printer.Align.Right), new Printer.Column(rb.getString("UKUPNO"), 35, Printer.Align.Right));
        printer.textCenterLine("", "-");

        for (ReportByTaxData.DataByTaxRate dataByTaxRate : data.getTotalByTaxRate()) {
            printer.columns(new Printer.Column(dataByTaxRate.getLabel() + " - " + dataByTaxRate.getCategoryName() + " - " + decimalFormatPercent.format(dataByTaxRate.getRate()) + "%", 50, Printer.Align.Left));
            printer.columns(new Printer.Column(decimalFormat.format(dataByTaxRate.getTotalAmount().subtract(dataByTaxRate.getTaxAmount())), 35, Printer.Align.Right), new Printer.Column(decimalFormat.format(dataByTaxRate.getTaxAmount()), 30, Printer.Align.Right), new Printer.Column(decimalFormat.format(dataByTaxRate.getTotalAmount()), 35, Printer.Align.Right));
        }

        printer.textCenterLine("", "-");

        printer.textLine(rb.getString("UKUPNO"));
        printer.columns(new Printer.Column(decimalFormat.format(data.getTotalAmount().subtract(data.getTotalTax())), 35, Printer.Align.Right), new Printer.Column(decimalFormat.format(data.getTotalTax()), 30, Printer.Align.Right), new Printer.Column(decimalFormat.format(data.getTotalAmount()), 35, Printer.Align.Right));

        printer.textCenterLine("", "=");

    }

}
