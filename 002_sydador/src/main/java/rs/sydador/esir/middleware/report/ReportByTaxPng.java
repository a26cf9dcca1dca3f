/*
 * Draws the tax report as a PNG through the base class's printer and returns it Base64-encoded.
 * generate aggregates the range once with ReportByTax. It then prints two tables: one row group
 * per receipt type and tax rate, then one per tax rate across all types. Each table ends with a
 * grand total of base, tax and total.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.Printer.Align;
import rs.sydador.esir.middleware.printer.Printer.Column;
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
    public String getReportNameLatin() {
        return rbLatin.getString("REPORT_BY_TAX");
    }

    /**
     * The printer calls must stay in this order, from begin through the header, tables and footer
     * to end, before the image is read.
     */
    @Override
    public String generate() throws IOException, PrinterException {

        ReportByTax.Data data = new ReportByTax(context).getData(fromDate, toDate);

        printer.begin();
        printHeader(null, null, rb.getString("REPORT_BY_TAX"), fromDate, toDate, cashier);
        generateTableTransactionTotal(data);
        generateTableTotal(data);
        printFooter();
        printer.end();

        return printer.getImagePngBase64();
    }

    /**
     * Each data entry takes two printed lines, the type and rate line and then the amounts line,
     * matching the two header lines. Column widths on each line add up to 100.
     */
    private void generateTableTransactionTotal(ReportByTax.Data data) throws PrinterException {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        printer.textLine("");
        printer.textLine(rb.getString("REPORT_BY_TAX_TRANSACTION_TOTAL"));
        printer.textCenterLine("", "=");
        printer.columns(new Column[]{new Column(rb.getString("INVOICE_TYPE"), 50f, Align.Left),
                new Column(rb.getString("STOPA"), 50f, Align.Right)});
        printer.columns(new Column[]{new Column(rb.getString("OSNOVICA"), 35f, Align.Right),
                new Column(rb.getString("POREZ"), 30f, Align.Right),
                new Column(rb.getString("UKUPNO"), 35f, Align.Right)});
        printer.textCenterLine("", "-");
        for (ReportByTax.DataByReceiptType dataByReceiptType : data.getDataByReceiptType()) {
            for (ReportByTax.DataByTaxRate dataByTaxRate : dataByReceiptType.getDataByTaxRate()) {
                printer.columns(new Column[]{new Column(dataByReceiptType.getInvoiceType().getDisplayName(rb) + " " + dataByReceiptType.getTransactionType().getDisplayName(rb), 50f, Align.Left),
                        new Column(dataByTaxRate.getLabel() + " - " + dataByTaxRate.getCategoryName() + " - "+ decimalFormatPercent.format(dataByTaxRate.getRate()) + "%", 50f, Align.Right)});
                // The base column is total minus tax, for example 120 and 20 print a base of 100.
                printer.columns(new Column[]{new Column(decimalFormat.format(dataByTaxRate.getTotalAmount().subtract(dataByTaxRate.getTaxAmount())), 35f, Align.Right),
                        new Column(decimalFormat.format(dataByTaxRate.getTaxAmount()), 30f, Align.Right),
                        new Column(decimalFormat.format(dataByTaxRate.getTotalAmount()), 35f, Align.Right)});
                // Grand totals are summed in BigDecimal from the same entries printed above, so
                // the footer line always matches the rows.
                totalTax = totalTax.add(dataByTaxRate.getTaxAmount());
                totalAmount = totalAmount.add(dataByTaxRate.getTotalAmount());
            }
        }
        // The footer base is again total minus tax, this time applied to the summed values.
        printer.textCenterLine("", "-");
        printer.textLine(rb.getString("UKUPNO"));
        printer.columns(new Column[]{new Column(decimalFormat.format(totalAmount.subtract(totalTax)), 35f, Align.Right),
                new Column(decimalFormat.format(totalTax), 30f, Align.Right),
                new Column(decimalFormat.format(totalAmount), 35f, Align.Right)});
        printer.textCenterLine("", "=");
    }

    /**
     * Same layout as the per-type table, but it reads the overall per-rate list, so the rate line
     * no longer carries the receipt type.
     */
    private void generateTableTotal(ReportByTax.Data data) throws PrinterException {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        printer.textLine("");
        printer.textLine(rb.getString("REPORT_BY_TAX_TOTAL"));
        printer.textCenterLine("", "=");
        printer.columns(new Column[]{new Column(rb.getString("STOPA"), 100f, Align.Left)});
        printer.columns(new Column[]{new Column(rb.getString("OSNOVICA"), 35f, Align.Right),
                new Column(rb.getString("POREZ"), 30f, Align.Right),
                new Column(rb.getString("UKUPNO"), 35f, Align.Right)});
        printer.textCenterLine("", "-");
        for (ReportByTax.DataByTaxRate dataByTaxRate : data.getDataByTaxRate()) {
            // This line is printed at width 50 even though its header column above spans 100.
            printer.columns(new Column[]{new Column(dataByTaxRate.getLabel() + " - " + dataByTaxRate.getCategoryName() + " - "+ decimalFormatPercent.format(dataByTaxRate.getRate()) + "%", 50f, Align.Left)});
            printer.columns(new Column[]{new Column(decimalFormat.format(dataByTaxRate.getTotalAmount().subtract(dataByTaxRate.getTaxAmount())), 35f, Align.Right),
                    new Column(decimalFormat.format(dataByTaxRate.getTaxAmount()), 30f, Align.Right),
                    new Column(decimalFormat.format(dataByTaxRate.getTotalAmount()), 35f, Align.Right)});
            totalTax = totalTax.add(dataByTaxRate.getTaxAmount());
            totalAmount = totalAmount.add(dataByTaxRate.getTotalAmount());
        }
        printer.textCenterLine("", "-");
        printer.textLine(rb.getString("UKUPNO"));
        printer.columns(new Column[]{new Column(decimalFormat.format(totalAmount.subtract(totalTax)), 35f, Align.Right),
                new Column(decimalFormat.format(totalTax), 30f, Align.Right),
                new Column(decimalFormat.format(totalAmount), 35f, Align.Right)});
        printer.textCenterLine("", "=");
    }
}
