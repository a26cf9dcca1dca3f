/*
 * Builds the same summary report as a spreadsheet, using the inherited ReportXlsx helpers. It
 * loads one Summary for fromDate..toDate and writes the header, then bold-labelled total rows. A
 * cash balance row is added only when no dates are given. Tax, cashier and payment tables follow,
 * separated by empty rows. Each addRow call returns the row it added, so cell styles are set right
 * after it. Merged title regions are placed at rowNum just before the addRow that fills them, and
 * the String from getResult is returned.
 */
package rs.sydador.esir.middleware.financial;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportSummaryXlsx extends ReportXlsx {

    public ReportSummaryXlsx(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        return fromDate != null ? rb.getString("REPORT_SUMMARY_BY_DAY") : rb.getString("REPORT_SUMMARY");
    }

    @Override
    public String generate() throws IOException, PrinterException {
        // The summary and its entry lists are dereferenced without null checks, so they must be
        // present.
        Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);

        printHeader(summary, rb.getString("REPORT_SUMMARY"), rb.getString("REPORT_SUMMARY_BY_DAY"), fromDate, toDate, cashier);

        final BigDecimal totalTax;
        // Total tax is summed exactly in BigDecimal and converted to double only when written. For
        // example, tax 30.00 and total 230.00 give a net of 200.0 in the cell.
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.TaxEntry taxEntry : summary.totalByTax) {
            total = total.add(taxEntry.amount);
        }
        totalTax = total;
        // In each totals row, cell 0 is the bold label and cell 1 the amount-styled value.
        Row row = addRow(rb.getString("UKUPAN_PROMET"), summary.total.doubleValue());
        row.getCell(0).setCellStyle(cellStyleBold);
        row.getCell(1).setCellStyle(cellStyleAmount);

        row = addRow(rb.getString("UKUPAN_POREZ"), totalTax.doubleValue());
        row.getCell(0).setCellStyle(cellStyleBold);
        row.getCell(1).setCellStyle(cellStyleAmount);
        row = addRow(rb.getString("UKUPAN_PROMET_BEZ_POREZA"), summary.total.subtract(totalTax).doubleValue());
        row.getCell(0).setCellStyle(cellStyleBold);
        row.getCell(1).setCellStyle(cellStyleAmount);
        // Like the PNG report, the cash balance appears only when neither date is set.
        if (fromDate == null && toDate == null) {
            row = addRow(rb.getString("STANJE_BLAGAJNE"), summary.totalCash.doubleValue());
            row.getCell(0).setCellStyle(cellStyleBold);
            row.getCell(1).setCellStyle(cellStyleAmount);
        }
        // An empty row separates the totals from each of the following tables.
        addRow();
        generateTableTaxEntries(summary);
        addRow();
        generateTableCashierEntries(summary);
        addRow();
        generateTablePaymentEntries(summary);
        printFooter();

        return getResult();
    }

    private void generateTableTaxEntries(Summary summary) {
        // The merge spans columns 0 to 2 of row rowNum, the row the next addRow fills with the
        // title, so the title stretches over the three-column table. The merge must be registered
        // before that addRow.
        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 2);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("PROMET_PO_PORESKIM_STOPAMA")).getCell(0).setCellStyle(cellStyleBold);
        // Header cells 1 and 2 are right-aligned to sit over the numeric rate and amount columns.
        Row row = addRow(rb.getString("POREZ"), rb.getString("STOPA"), rb.getString("IZNOS"));
        row.getCell(1).setCellStyle(cellStyleRight);
        row.getCell(2).setCellStyle(cellStyleRight);
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.TaxEntry taxEntry : summary.totalByTax) {
            // The rate is written as a fraction for the percent-styled cell. For example, a rate
            // of 20 becomes 0.2. The PNG report instead prints the raw rate with "%".
            row = addRow(taxEntry.category + " - " + taxEntry.label, taxEntry.rate.doubleValue() / 100.0, taxEntry.amount.doubleValue());
            row.getCell(1).setCellStyle(cellStylePercent);
            row.getCell(2).setCellStyle(cellStyleAmount);
            total = total.add(taxEntry.amount);
        }
        // null fills the rate column, so the summed total lands under the amount column at index
        // 2.
        row = addRow(rb.getString("UKUPNO"), null, total.doubleValue());
        row.getCell(2).setCellStyle(cellStyleAmount);
    }

    private void generateTableCashierEntries(Summary summary) {
        // Same merged title layout as the tax table, even though this table has only two data
        // columns.
        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 2);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("PROMET_PO_OPERATERIMA")).getCell(0).setCellStyle(cellStyleBold);
        Row row = addRow(rb.getString("KASIR"), rb.getString("PROMET"));
        row.getCell(1).setCellStyle(cellStyleRight);
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.CashierEntry cashierEntry : summary.totalByCashier) {
            row = addRow(cashierEntry.name, cashierEntry.amount.doubleValue());
            row.getCell(1).setCellStyle(cellStyleAmount);
            total = total.add(cashierEntry.amount);
        }
        // The total is summed from the cashier rows only. With no cashiers it is 0.0.
        row = addRow(rb.getString("UKUPNO"), total.doubleValue());
        row.getCell(1).setCellStyle(cellStyleAmount);
    }

    private void generateTablePaymentEntries(Summary summary) {
        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 2);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("PROMET_PO_VRSTAMA_PLACANJA")).getCell(0).setCellStyle(cellStyleBold);
        Row row = addRow(rb.getString("NACIN_PLACANJA"), rb.getString("PROMET"));
        row.getCell(1).setCellStyle(cellStyleRight);
        BigDecimal total = BigDecimal.ZERO;
        for (Summary.PaymentEntry paymentEntry : summary.totalByPaymentType) {
            // The payment type name is resolved through rb, matching the PNG report's labels.
            row = addRow(paymentEntry.paymentType.getDisplayName(rb), paymentEntry.amount.doubleValue());
            row.getCell(1).setCellStyle(cellStyleAmount);
            total = total.add(paymentEntry.amount);
        }
        row = addRow(rb.getString("UKUPNO"), total.doubleValue());
        row.getCell(1).setCellStyle(cellStyleAmount);
    }
}
